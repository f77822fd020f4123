package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.calsanix.quavevia.ui.adapter.OtpAdapter.OtpViewHolder;
import com.calsanix.centagatecloud.R;

import model.AccountEntry;

/**
 * Listener for Sign In OTP click in account adapter.
 */
class SignInOtpClickListener implements View.OnClickListener {
    final OtpViewHolder holder;
    final AccountEntry accountItem;
    final OtpAdapter adapter;

    SignInOtpClickListener(OtpAdapter adapter, OtpViewHolder holder, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
    }

    /**
     * Mirrors GenerateCrOtpClickListener. Only the header text and the visible button (sign-in
     * instead of generate) differ.
     */
    @Override
    public void onClick(View view) {
        holder.otpPopup.show();
        holder.countDownLayout.setVisibility(View.GONE);
        holder.messageText.setText(R.string.signInOTP);
        holder.challengeInput.setVisibility(View.VISIBLE);
        holder.otpText.setVisibility(View.GONE);
        holder.countDownLayout.setVisibility(View.GONE);
        holder.generateCrOtpButton.setVisibility(View.GONE);
        holder.generateSignButton.setVisibility(View.VISIBLE);
        holder.challengeInput.requestFocus();
        holder.challengeInput.setText("");
        // Stops the running countdown so the countdown runnable stops firing while the row is in
        // input mode.
        if (accountItem.getHandler() != null && accountItem.isTimerRunning()) {
            accountItem.getHandler().removeCallbacks(adapter.expiryStarter);
        }
    }
}
