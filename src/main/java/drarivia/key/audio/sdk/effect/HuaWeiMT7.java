/*
 * Uses reflection on a vendor settings class to read the dts_mode system setting. When set() finds
 * it is 3, it writes 0 and marks it for restore, and restore() later writes 3 back and clears the
 * mark. Any failure in set(), including the class being absent, clears both isSupport and
 * needRestore, so restore() then does nothing.
 */
package drarivia.key.audio.sdk.effect;

import android.content.ContentResolver;
import android.content.Context;

import java.lang.reflect.Method;

public class HuaWeiMT7 {
    private static Context mContext;
    private static Class clsSystemex;
    private static Method mtdPutInt;
    private static Method mtdGetInt;

    private static boolean isSupport = true;
    private static boolean needRestore;

    public static void set(Context ctx) {
        mContext = ctx;
        needRestore = false;

        try {
            clsSystemex = Class.forName("com.huawei.android.provider.SettingsEx$Systemex");
            mtdPutInt = clsSystemex.getDeclaredMethod("putInt", new Class[]{ContentResolver.class, String.class, int.class});
            mtdGetInt = clsSystemex.getDeclaredMethod("getInt", new Class[]{ContentResolver.class, String.class, int.class});

            if (((Integer) mtdGetInt.invoke(null, mContext.getContentResolver(), "dts_mode", 0)).intValue() == 3) {
                needRestore = true;
                mtdPutInt.invoke(null, mContext.getContentResolver(), "dts_mode", 0);
            }

            isSupport = true;
        } catch (Exception e) {
            isSupport = false;
            needRestore = false;
        }

    }

    public static void restore() {
        if (isSupport && needRestore) {
            try {
                // Errors while writing back are ignored, and the mark is still cleared below, so
                // the value is written back at most once per set().
                mtdPutInt.invoke(null, mContext.getContentResolver(), "dts_mode", 3);
            } catch (Exception e) { }

            needRestore = false;
        }

    }
}
