/*
 * Static helpers used across the app. It builds device name and platform strings and formats
 * throwables. File checks and random strings are delegated to the module's Utils. It also posts
 * notifications that open a given activity.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quavevia.module.common.Utils;

/**
 * Device, file and text helpers used across the app.
 */
public class ContextUtil {
    /** Directories where an "su" binary is looked for; each ends with a separator. */
    public static final String[] suDirectories = Utils.suPaths;

    /**
     * Every notification posted here shares this single channel id.
     */
    private static final String CHANNEL_ID = "quavevia_requests";

    private ContextUtil() {
    }

    /** The device's platform: maker and model. */
    public static String getPlatformId(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The name the user gave the device, else its model. */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        // The device-name setting may be unset, hence the fallback to the model.
        return name != null ? name : Build.MODEL;
    }

    public static String randomString(int length) {
        return Utils.randomString(length);
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    public static String getExceptionMessage(Throwable throwable) {
        // String.valueOf gives "null" for a null throwable, and otherwise its toString: the class
        // name, then the message if there is one.
        return String.valueOf(throwable);
    }

    public static boolean fileExists(String path, boolean isDirectory) {
        return Utils.isFileExist(path, isDirectory);
    }

    /** Shows a notification that opens the target activity. */
    public static void sendNotification(Context context, Class<?> target, String title, String message, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O on. The channel takes its user-visible name from
            // this notification's title.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH));
        }
        // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP brings an
        // existing instance of the target to the front instead of stacking another.
        Intent intent = new Intent(context, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is also the request code, so each id gets its own PendingIntent, and
        // UPDATE_CURRENT refreshes its extras when the same id is posted again.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build());
    }
}
