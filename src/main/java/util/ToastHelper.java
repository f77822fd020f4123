/*
 * Shows a toast, optionally moved to a gravity with zero offsets.
 */
package util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {
    private ToastHelper() {
    }

    /** gravity -1 keeps the default position. */
    public static void show(Context context, String message, int duration, int gravity) {
        Toast toast = Toast.makeText(context, message, duration);
        // Any other value, such as Gravity.CENTER, sets the position with no x or y offset.
        if (gravity != -1) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
