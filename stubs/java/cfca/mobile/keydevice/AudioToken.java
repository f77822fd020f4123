// Stand-in for the token vendor's audio key entry point: starts and finishes the key module
// through AudioKeyApi before the PKCS#11 module is used.
package cfca.mobile.keydevice;

import android.content.Context;

import com.ft.key.audio.AudioKeyApi;

import drarivia.key.audio.sdk.AudioKeyExcep;

public class AudioToken {
    // load the key library by name instead of from the app's ftlib folder
    public static boolean TEST_AS_LOCAL_APP = false;
    private static AudioKeyApi api;

    public static synchronized void initAudioToken(Context ctx) throws AudioKeyExcep {
        if (api == null) {
            AudioKeyApi a = new AudioKeyApi(ctx);
            int rv = a.init();
            if (rv != 0) {
                a.release();
                throw new AudioKeyExcep(rv);
            }
            api = a;
        }
        api.moduelStart();
    }

    public static synchronized void moduelFinish() {
        if (api != null) {
            api.moduelFinish();
            api.release();
            api = null;
        }
    }
}
