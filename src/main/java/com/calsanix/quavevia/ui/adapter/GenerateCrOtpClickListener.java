package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.calsanix.quavevia.ui.adapter.OtpAdapter.OtpViewHolder;
import com.calsanix.centagatecloud.R;

import model.AccountEntry;

/**
 * Listener for Generate CR button click in account adapter.
 */
class GenerateCrOtpClickListener implements View.OnClickListener {
    final OtpViewHolder holder;
    final AccountEntry accountItem;
    final OtpAdapter adapter;

    GenerateCrOtpClickListener(OtpAdapter adapter, OtpViewHolder holder, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
    }

    /**
     * Switches the row into input mode: options, OTP and CR info are hidden, and the input is
     * cleared and focused. Only the generate button stays visible.
     */
    @Override
    public void onClick(View view) {
        holder.otpPopup.show();
        holder.countDownLayout.setVisibility(View.GONE);
        holder.messageText.setText(R.string.generateNewCrOTP);
        holder.challengeInput.setVisibility(View.VISIBLE);
        holder.otpText.setVisibility(View.GONE);
        holder.countDownLayout.setVisibility(View.GONE);
        holder.generateCrOtpButton.setVisibility(View.VISIBLE);
        holder.generateSignButton.setVisibility(View.GONE);
        holder.challengeInput.requestFocus();
        holder.challengeInput.setText("");
        // Stops the running countdown so the countdown runnable stops firing while the row is in
        // input mode.
        if (accountItem.getHandler() != null && accountItem.isTimerRunning()) {
            accountItem.getHandler().removeCallbacks(adapter.expiryStarter);
        }
    }
}
