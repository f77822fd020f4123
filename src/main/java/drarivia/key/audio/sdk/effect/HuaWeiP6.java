/*
 * Turns off a Dolby effect by binding to the service for the IDolbyMobileSystemInterface action
 * and calling its methods through reflection; restore() turns the effect back on and unbinds.
 * set() only starts the bind, while the effect is read and switched off later in
 * onServiceConnected, so needRestore stays false until the service answers. isBind guards both
 * sides: set() returns while already bound, and restore() does nothing unless a bind was started.
 * Both public methods are synchronized on the class, but the connection callbacks are not.
 */
package drarivia.key.audio.sdk.effect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import drarivia.key.audio.sdk.log.L;

import java.lang.reflect.Method;

public class HuaWeiP6 {
    private static Context mContext;
    /**
     * The proxy returned by asInterface. It is null until connected and again after a disconnect,
     * and restore() skips re-enabling the effect while it is null.
     */
    private static Object objDs;
    private static boolean needRestore;
    private static boolean isBind;

    private static Class clsDs;
    private static Class clsStub;
    private static Method mtdAsInterface;
    private static Method mtdSetEffectOn;
    private static Method mtdGetEffectOn;

    public synchronized static void set(Context ctx) {
        if (ctx == null) {
            return;
        }
        if (isBind) {
            return;
        }
        mContext = ctx;

        try {
            clsDs = Class.forName("android.media.dolby.IDolbyMobileSystemInterface");
            clsStub = Class.forName("android.media.dolby.IDolbyMobileSystemInterface$Stub");
            mtdAsInterface = clsStub.getDeclaredMethod("asInterface", IBinder.class);
            mtdSetEffectOn = clsDs.getDeclaredMethod("setEffectOn", boolean.class);
            mtdGetEffectOn = clsDs.getDeclaredMethod("getEffectOn");

            Intent bindIntent = new Intent("android.media.dolby.IDolbyMobileSystemInterface");
            mContext.bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
            // Set as soon as bindService returns without throwing, before the service has
            // connected.
            isBind = true;
            L.d("AudioEff", "bindService....");
        } catch (Exception e) {
            isBind = false;
        }
    }

    private static ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            objDs = null;
        }

        public void onServiceConnected(ComponentName name, IBinder binder) {
            L.d("AudioEff", "onServiceConnected()");
            try {
                objDs = mtdAsInterface.invoke(null, binder);

                setEffectOff();
            } catch (Exception e) {
            }
        }
    };

    private static void setEffectOff() throws Exception {
        // needRestore becomes true only when the effect was on. For example, getEffectOn returns
        // true, so setEffectOn(false) runs, and a later restore() calls setEffectOn(true).
        needRestore = false;
        boolean v = (Boolean) mtdGetEffectOn.invoke(objDs);
        if (v) {
            needRestore = true;
            mtdSetEffectOn.invoke(objDs, false);
        }

    }

    public synchronized static void restore() {
        if (!isBind) {
            return;
        }
        try {
            if (needRestore && objDs != null) {
                mtdSetEffectOn.invoke(objDs, true);
            }
            // Unbinds even when nothing needed restoring; if either call throws, the flags below
            // are still reset.
            mContext.unbindService(mConnection);
        } catch (Exception e) {
        }
        isBind = false;
        needRestore = false;
    }
}
