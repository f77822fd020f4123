package security;

import android.content.Context;

import com.calsanix.quavevia.crypto.NativeFunc;

import auth.ConfigManager;
import exception.NativeException;

/**
 * A device is blocked when the server marked it so or when it is rooted. Without the native client
 * library the root check cannot run and counts as not rooted.
 */
public class DeviceChecker {
    private DeviceChecker() {
    }

    public static boolean isBlocked(Context context) {
        if (new ConfigManager(context).isBlockedDevice()) {
            return true;
        }
        try {
            return NativeFunc.getInstance().isRooted();
        } catch (NativeException e) {
            return false;
        }
    }

    public static boolean isDeviceSupported(Context context) {
        return !isBlocked(context);
    }
}
