/*
 * Shows the remaining OTP lifetime in the popup once a second. At zero it either closes the popup
 * when a signature is awaited, or greys the code, shows the expired message and offers the
 * generate button.
 */
package com.calsanix.quavevia.ui.adapter;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;

import com.calsanix.centagatecloud.R;

import java.util.concurrent.TimeUnit;

class OtpExpiryTimer extends CountDownTimer {
    final OtpExpiryStarter starter;

    OtpExpiryTimer(OtpExpiryStarter starter, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.starter = starter;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Shows minutes and seconds within the hour: 75000 ms gives 1 minute and 75 - 60 = 15
        // seconds, displayed as 01:15.
        starter.holder.timeText.setText(String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
        // The circle counts seconds used out of 60: with 45000 ms left, progress is 15.
        starter.holder.progressCircle.setProgress(60 - (int) (millisUntilFinished / 1000));

    }

    @Override
    public void onFinish() {
        if (starter.accountItem.isAwaitingSign()) {
            starter.holder.otpPopup.dismiss();
        } else {
            starter.holder.countDownLayout.setVisibility(View.GONE);
            starter.holder.generateButton.setVisibility(View.VISIBLE);
            starter.holder.messageText.setText(R.string.otpExpiredMessage);
            starter.holder.otpText.setTextColor(Color.GRAY);
        }
    }
}
