/*
 * Creates a DiracSound audio effect instance through reflection and, when its music setting is
 * nonzero, sets it to 0. restore() later writes 1 rather than the value it read, and only when
 * set() changed it. Once any step fails, isSupport stays false and every later set() returns
 * immediately, so a device without the class is probed only once.
 */
package drarivia.key.audio.sdk.effect;

import java.lang.reflect.Method;

// 小米3
public class Mi3 {
	private static boolean needRestore;
	private static boolean isSupport = true;
	private static Object obj;
	private static Method mtdSetMusic;
	private static Method mtdGetMusic;

	public static void set() {
		if (isSupport == false) {
			return;
		}
		needRestore = false;

		try {
			Class cls = Class.forName("android.media.audiofx.DiracSound");
			obj = cls.getDeclaredConstructor(int.class, int.class).newInstance(0, 0);
			mtdSetMusic = cls.getDeclaredMethod("setMusic", int.class);
			mtdGetMusic = cls.getDeclaredMethod("getMusic");

			isSupport = true;
			if ((Integer) mtdGetMusic.invoke(obj) != 0) {
                mtdSetMusic.invoke(obj, 0);

				needRestore = true;
			}
		} catch (Exception e) {
			isSupport = false;
		}

	}

	public static void restore() {
		if (isSupport && needRestore) {
		    try {
                mtdSetMusic.invoke(obj, 1);
            } catch (Exception e) {
            }

            needRestore = false;
		}
	}
}
