/*
 * Loads the audio key's settings once into a shared static Properties, then pushes them into
 * static fields of the player and comm classes. loadProperties tries three sources in turn, and
 * each replaces the last only when it yields at least one entry. The first is the set filled by
 * native_method_2, then an encrypted file in external storage, then, only when reading that file
 * fails, the text cached in SharedPreferences by an earlier successful read. setProperties must
 * run after loadProperties, since it reads mProperties and does nothing while that is null.
 */
package drarivia.key.audio.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import drarivia.key.audio.sdk.AudioKeyDevice;
import drarivia.key.audio.sdk.comm.AudioComm;
import drarivia.key.audio.sdk.comm.AudioPlayerStatic;
import drarivia.key.audio.sdk.comm.AudioPlayerStream100Buf;
import drarivia.key.audio.sdk.comm.AudioPlayerStreamMinBuf;
import drarivia.key.audio.sdk.log.L;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class AudioKeyConfig
{
    /**
     * Stays null until some source yields a non-empty set; once it is set, later loadProperties
     * calls return at once, so the settings load only once per process.
     */
    public static Properties mProperties;

    public static void loadProperties(Context ctx)
    {
        if (ctx == null) { // 获取context后才初始化配置文件
            return;
        }
        // A null here means no earlier call found any settings, so calling again re-reads every
        // source.
        if (mProperties != null) {
            return;
        }

        Properties prop = new Properties();
        // Passed to native_method_2 together with prop, then used as the key for DESede.decrypt,
        // so the file can only be decrypted after the native call.
        byte[] key = new byte[16];// 密钥
        AudioKeyDevice.native_method_2(prop, key);
        if (prop.size() > 0) {
            mProperties = prop;
        }

        try {
            // SD 卡上的配置文件
            File file = new File(Environment.getExternalStorageDirectory(), "FTAudioKey.config");
            FileInputStream fis = new FileInputStream(file);

            byte[] buf = new byte[1024];
            // A single read into a 1024-byte buffer; num, the count actually read, is passed to
            // decrypt along with the whole buffer.
            int num = fis.read(buf);// 从SD卡读取
            fis.close();
            // 解密
            byte[] decrypt = DESede.decrypt(key, buf, num);
            ByteArrayInputStream is = new ByteArrayInputStream(decrypt);
            Properties prop2 = new Properties();
            prop2.load(is);
            is.close();
            if (prop2.size() > 0) {
                mProperties = prop2;
            }

            // Caches the decrypted text, so a later start can still load the settings when the
            // file is missing or unreadable.
            SharedPreferences sp = ctx.getSharedPreferences("FTAudioKey.config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("FTAudioKey.config", new String(decrypt));
            editor.commit();
        } catch (Exception e) {
            // Any failure above lands here, including a missing file, and falls back to the cache.
            // The cache is written only after a successful parse, so an earlier failure leaves any
            // older cached copy as it was.
            log(e.getMessage());

            try {
                SharedPreferences sp = ctx.getSharedPreferences("FTAudioKey.config", Context.MODE_PRIVATE);
                String sp_config = sp.getString("FTAudioKey.config", null);
                // No cache means no earlier call ever read the file, so mProperties keeps whatever
                // the native call produced.
                if (sp_config == null) {
                    return;
                }
                // Uses the platform default charset, the same one new String(decrypt) used when
                // the cache was written.
                byte[] b = sp_config.getBytes();

                ByteArrayInputStream is = new ByteArrayInputStream(b);
                Properties prop2 = new Properties();
                prop2.load(is);
                is.close();
                if (prop2.size() > 0) {
                    mProperties = prop2;
                }
            } catch (Exception e2) {
                log(e2.getMessage());
            }
        }
    }

    private static void log(String msg)
    {
        L.d("AudioKeyConfig", msg);
    }

    public static void setProperties()// 设置配置文件里的值
    {
        if (mProperties == null) {
            log("properties is null");
            return;
        }

        // Each value is matched as an exact string, and null or any unlisted value leaves the
        // target unchanged. For example, conf2 "2" sets all three player RATE fields to 22050,
        // while conf2 "9" changes nothing.
        String conf1 = mProperties.getProperty("conf1");// 播放器类型
        String conf2 = mProperties.getProperty("conf2");// 频率
        String conf3 = mProperties.getProperty("conf3");// 帧数据补 playDataAppend0
        String conf4 = mProperties.getProperty("conf4");
        log("properties : " + conf1 + "," + conf2 + "," + conf3 + "," + conf4);

        // conf1 "1" to "5" sets PLAYER_TYPE to the same number.
        if (conf1 != null) {
            if ("1".equals(conf1)) {
                AudioComm.PLAYER_TYPE = 1;
            } else if ("2".equals(conf1)) {
                AudioComm.PLAYER_TYPE = 2;
            } else if ("3".equals(conf1)) {
                AudioComm.PLAYER_TYPE = 3;
            } else if ("4".equals(conf1)) {
                AudioComm.PLAYER_TYPE = 4;
            } else if ("5".equals(conf1)) {
                AudioComm.PLAYER_TYPE = 5;
            }
        }

        if (conf2 != null) {
            if ("1".equals(conf2)) {
                AudioPlayerStatic.RATE = 44100;
                AudioPlayerStream100Buf.RATE = 44100;
                AudioPlayerStreamMinBuf.RATE = 44100;
            } else if ("2".equals(conf2)) {
                AudioPlayerStatic.RATE = 22050;
                AudioPlayerStream100Buf.RATE = 22050;
                AudioPlayerStreamMinBuf.RATE = 22050;
            } else if ("3".equals(conf2)) {
                AudioPlayerStatic.RATE = 16000;
                AudioPlayerStream100Buf.RATE = 16000;
                AudioPlayerStreamMinBuf.RATE = 16000;
            }
        }

        if (conf3 != null) {
            if ("1".equals(conf3)) {
                AudioComm.PLAY_DATA_APPEND_0 = false;
            } else if ("2".equals(conf3)) {
                AudioComm.PLAY_DATA_APPEND_0 = true;
            }
        }

        if (conf4 != null) {
            // Only "2" triggers the native call.
            if ("1".equals(conf4)) {
                // "1" 不做处理
            } else if ("2".equals(conf4)) {
                AudioKeyDevice.native_method_3();
            }
        }
    }

}
