/*
 * Runs on the UI thread when the idle warning is due. If the activity is in the foreground and the
 * application is active, it shows the idle dialog and starts a one-minute countdown on it.
 */
package com.calsanix.quavevia.ui.main;

import android.util.Log;

import com.calsanix.quavevia.QuaveviaApplication;

import java.util.concurrent.TimeUnit;

class IdleDialogRunnable implements Runnable {
    final IdleDialogTask task;

    IdleDialogRunnable(IdleDialogTask task) {
        this.task = task;
    }

    public void run() {
        if (task.activity.isInForeground() && QuaveviaApplication.isActive()) {
            try {
                task.dialog.show();
            } catch (Exception e) {
                Log.d(task.activity.TAG, "Time counting show cannot show");
                // If the dialog cannot be shown, both idle timers are cancelled and no countdown
                // starts.
                task.activity.cancelIdleTimers();
                return;
            }
            //Timer counting
            IdleCountdownTimer timer = new IdleCountdownTimer(this, TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1));
            timer.start();
        }
    }
}
