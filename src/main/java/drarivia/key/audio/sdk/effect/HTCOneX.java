/*
 * Uses reflection to reach AudioManager's getGlobalEffect and setGlobalEffect. set() switches the
 * global effect from 800 to 900, and restore() switches it back to 800, but only when set()
 * actually saw 800.
 */
package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

import drarivia.key.audio.sdk.log.L;

import java.lang.reflect.Method;

// HTC OneX
public class HTCOneX {
    private static AudioManager mAudioMgr;
    private static Method methodGetEff;
    private static Method methodSetEff;

    private static boolean isSupport = true;
    private static boolean needRestore;

    public static void set(AudioManager audioMgr) {
        mAudioMgr = audioMgr;
        needRestore = false;

        try {
            methodGetEff = AudioManager.class.getMethod("getGlobalEffect");
            methodSetEff = AudioManager.class.getMethod("setGlobalEffect", int.class, String.class);
            isSupport = true;
        } catch (Exception e) {
            L.d("Exception", e.getMessage());
            isSupport = false;
        }

        // Any error in this block is swallowed, including one raised when the lookups above
        // failed, so restore() then depends only on needRestore.
        try {
            int v = (Integer) methodGetEff.invoke(mAudioMgr);
            if (800 == v) {
                needRestore = true;
                methodSetEff.invoke(mAudioMgr, 900, "com.android.settings");
            }
        } catch (Exception e) {
        }

    }

    public static void restore() {
        if (isSupport && needRestore == true) {
            try {
                methodSetEff.invoke(mAudioMgr, 800, "com.android.settings");
            } catch (Exception e) {
            }
            // Cleared even when the call fails, so restore() acts at most once per set().
            needRestore = false;
        }
    }
}
