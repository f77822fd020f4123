/*
 * Starts the OTP countdown for one card once the entry reports how much of the current OTP period
 * has passed, and stores the timer on the adapter.
 */
package com.calsanix.quavevia.ui.adapter;

import model.AccountEntry;

class OtpExpiryStarter implements Runnable {
    final OtpAdapter adapter;
    final AccountEntry accountItem;
    final OtpAdapter.OtpViewHolder holder;

    OtpExpiryStarter(OtpAdapter adapter, AccountEntry accountItem, OtpAdapter.OtpViewHolder holder) {
        this.adapter = adapter;
        this.accountItem = accountItem;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Start the countdown only when an elapsed time is known
        long elapsedTime = accountItem.getElapsedTime();
        if (elapsedTime == 0) return;
        // Converts the period from seconds to milliseconds: a 30 s gap with 12000 ms elapsed
        // leaves 18000 ms to count down.
        long otpDuration = accountItem.getAccount().getOtpInfo().getOtpTimeGap() * 1000;
        long remainingTime = otpDuration - elapsedTime;
        adapter.expiryTimer = new OtpExpiryTimer(this, remainingTime, 1000);
        adapter.expiryTimer.start();
    }
}
