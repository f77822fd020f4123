/*
 * Builds and shows an AlertDialog that back presses and outside taps cannot dismiss, so the user
 * must press a button.
 */
package util;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * A message dialog whose buttons report to one listener. Mode 1 adds the negative button.
 */
public class DialogHelper {

    public static void showDialog(int mode, Activity activity, String title, String message,
                                  String positive, String negative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positive, listener);
        if (title != null) {
            builder.setTitle(title);
        }
        // Any other mode shows only the positive button. The single listener tells the buttons
        // apart by its which argument.
        if (mode == 1) {
            builder.setNegativeButton(negative, listener);
        }
        builder.show();
    }
}
