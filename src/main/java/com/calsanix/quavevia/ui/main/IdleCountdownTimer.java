/*
 * Counts down the idle warning and rewrites the idle dialog's message on each tick with the whole
 * seconds left. It gets the dialog and activity from the runnable's task.
 */
package com.calsanix.quavevia.ui.main;

import android.os.CountDownTimer;

import com.calsanix.centagatecloud.R;

class IdleCountdownTimer extends CountDownTimer {
    final IdleDialogRunnable runnable;

    IdleCountdownTimer(IdleDialogRunnable runnable, long millisUntilfinish, long countDownInterval) {
        super(millisUntilfinish, countDownInterval);
        this.runnable = runnable;
    }

    public void onTick(long millisUntilFinished) {
        // Whole seconds left, so 59000 ms gives 59.
        int seconds = (int) millisUntilFinished / 1000;
        IdleDialogTask task = runnable.task;
        task.dialog.setMessage(String.format(task.activity.getString(R.string.msg_idle_app), seconds));
    }

    public void onFinish() {
    }
}
