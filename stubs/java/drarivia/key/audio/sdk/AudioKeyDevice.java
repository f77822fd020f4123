// Stand-in for the audio key SDK's device channel (the key talks over the headset jack). The
// stand-in key has no audio link: opening it applies the SDK config (AudioKeyConfig).
package drarivia.key.audio.sdk;

import android.content.Context;

import drarivia.key.audio.sdk.config.AudioKeyConfig;

import java.security.MessageDigest;
import java.util.Properties;

public class AudioKeyDevice {
    public static boolean ENABLE_TOAST = true;

    public static void openDevice(Context ctx) throws AudioKeyExcep {
        if (ctx == null) {
            throw new AudioKeyExcep(AudioKeyExcep.ERR_PARAM);
        }
        AudioKeyConfig.loadProperties(ctx);
        AudioKeyConfig.setProperties();
    }

    // the stand-in key holds no audio channel open
    public static void closeDevice() {
    }

    // built-in config: the stand-in SDK ships no default properties, only the key of FTAudioKey.config
    public static void native_method_2(Properties prop, byte[] key) {
        try {
            byte[] k = MessageDigest.getInstance("MD5").digest("FTAudioKey.config".getBytes("UTF-8"));
            System.arraycopy(k, 0, key, 0, Math.min(k.length, key.length));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // switches the native codec to its alternative framing; the stand-in key has no codec
    public static void native_method_3() {
    }
}
