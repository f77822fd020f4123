/*
 * Turns off a Dolby effect by binding to the service for the android.dolby.IDs action and calling
 * its methods through reflection; restore() re-enables the effect and unbinds. set() only starts
 * the bind, while the state is read and switched off later in onServiceConnected, so needRestore
 * stays false until the service answers. isBind makes a second set() a no-op while bound and makes
 * restore() a no-op when no bind was started. The public methods are synchronized on the class,
 * but the connection callbacks are not.
 */
package drarivia.key.audio.sdk.effect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import drarivia.key.audio.sdk.log.L;

import java.lang.reflect.Method;

// 小米2
public class Mi2 {
    private static Context mContext;
    private static Object objIDs;
    private static boolean needRestore;
    private static boolean isBind;

    private static Class clsIDs;
    private static Class clsStub;
    private static Method mtdAsInterface;
    private static Method mtdSetDs;
    private static Method mtdGetDs;

    public synchronized static void set(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (isBind) {
            return;
        }
        mContext = ctx;

        try {
            clsIDs = Class.forName("android.dolby.IDs");
            clsStub = Class.forName("android.dolby.IDs$Stub");
            mtdAsInterface = clsStub.getDeclaredMethod("asInterface", IBinder.class);
            mtdSetDs = clsIDs.getDeclaredMethod("setDsOn", boolean.class);
            // getDsOn takes a one-element boolean array as an out parameter and returns an int
            // status.
            mtdGetDs = clsIDs.getDeclaredMethod("getDsOn", boolean[].class);

            Intent bindIntent = new Intent("android.dolby.IDs");
            mContext.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            isBind = true;
            L.d("AudioEff", "bindService....");
        } catch (Exception e) {
            isBind = false;
        }
    }

    private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            objIDs = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            L.d("AudioEff", "onServiceConnected()");
            try {
                objIDs = mtdAsInterface.invoke(null, binder);

                setDsOff();
            } catch (Exception e) {
            }
        }
    };

    private static void setDsOff() throws Exception {
        needRestore = false;

        boolean[] out = new boolean[1];
        int ret = (Integer) mtdGetDs.invoke(objIDs, new Object[]{out});
        boolean v = out[0];

        // Both checks are needed, because out[0] is only acted on when the status is 0. For
        // example, ret 0 with out[0] true disables the effect and marks it for restore, while ret
        // 1 leaves everything as it was.
        if (ret == 0 && v) {
            needRestore = true;
            mtdSetDs.invoke(objIDs, false);
        }

    }

    public synchronized static void restore() {
        if (!isBind) {
            return;
        }
        try {
            if (needRestore && objIDs != null) {
                // Wrapping the argument in an Object array has the same effect as passing true
                // directly to the varargs invoke.
                mtdSetDs.invoke(objIDs, new Object[]{true});
            }
            // Unbinds even when nothing needed restoring; the flags below are reset whether or not
            // these calls throw.
            mContext.unbindService(mConnection);
        } catch (Exception e) {
        }
        isBind = false;
        needRestore = false;
    }
}
