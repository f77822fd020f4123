/*
 * A timer task that the warning timer fires on its own background thread. It hands the dialog work
 * to the UI thread through IdleDialogRunnable.
 */
package com.calsanix.quavevia.ui.main;

import java.util.TimerTask;

class IdleDialogTask extends TimerTask {
    final MainActivity activity;
    final androidx.appcompat.app.AlertDialog dialog;

    IdleDialogTask(MainActivity activity, androidx.appcompat.app.AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    public void run() {
        activity.runOnUiThread(new IdleDialogRunnable(this));
    }
}
