/*
 * Same approach as HM1, but for the parameter named dirac. set() forces dirac=0 when the current
 * reply is non-null and different, and keeps that reply so that restore() can write it back once.
 */
package drarivia.key.audio.sdk.effect;

import android.media.AudioManager;

// Mi 2A
public class Mi2A {
    private static final String NAME = "dirac";
    private static final String VALUE = NAME + "=0";

    private static String restoreValue;
    private static boolean needRestore;
    private static AudioManager audioMgr;

    public static void set(AudioManager am) {
        audioMgr = am;
        needRestore = false;

        restoreValue = audioMgr.getParameters(NAME);
        if (restoreValue != null && !restoreValue.equals(VALUE)) {
            needRestore = true;

            audioMgr.setParameters(VALUE);
        }
    }

    public static void restore() {
        if (audioMgr != null && needRestore == true) {
            audioMgr.setParameters(restoreValue);
            needRestore = false;
        }
    }
}
