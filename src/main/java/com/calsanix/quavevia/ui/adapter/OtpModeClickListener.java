/*
 * Handles the popup's generate button. It branches on the adapter-wide mode, meaning the mode of
 * the last OTP shown on any card, not this entry's own mode. For challenge-response and sign it
 * reopens the challenge input with the matching submit button, and for time-based it generates a
 * fresh code at once. Modes other than 1, 2 and 3 do nothing.
 */
package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.calsanix.centagatecloud.R;

import model.AccountEntry;

class OtpModeClickListener implements View.OnClickListener {
    final AccountEntry accountItem;
    final OtpAdapter adapter;
    final OtpAdapter.OtpViewHolder holder;

    OtpModeClickListener(OtpAdapter adapter, OtpAdapter.OtpViewHolder holder, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(View v) {
        if (adapter.mode == 1) {
            holder.countDownLayout.setVisibility(View.GONE);
            holder.messageText.setText(R.string.generateNewCrOTP);
            holder.challengeInput.setVisibility(View.VISIBLE);
            holder.otpText.setVisibility(View.GONE);
            holder.challengeInput.requestFocus();
            holder.generateButton.setVisibility(View.GONE);
            holder.generateCrOtpButton.setVisibility(View.VISIBLE);
            holder.generateSignButton.setVisibility(View.GONE);
            // The input is emptied so the previous challenge is not submitted again by default.
            holder.challengeInput.setText("");
            // Clearing pending and removing the posted expiry start stop a queued countdown from
            // starting over the input form; only the adapter's latest posted starter can be
            // removed this way.
            accountItem.setPending(false);
            if (accountItem.getHandler() != null && accountItem.isTimerRunning())
                accountItem.getHandler().removeCallbacks(adapter.expiryStarter);
        } else if (adapter.mode == 2) {
            holder.countDownLayout.setVisibility(View.GONE);
            holder.messageText.setText(R.string.signInOTP);
            holder.challengeInput.setVisibility(View.VISIBLE);
            holder.otpText.setVisibility(View.GONE);
            holder.challengeInput.requestFocus();
            holder.generateButton.setVisibility(View.GONE);
            holder.generateCrOtpButton.setVisibility(View.GONE);
            holder.generateSignButton.setVisibility(View.VISIBLE);
            holder.challengeInput.setText("");
            accountItem.setPending(false);
            if (accountItem.getHandler() != null && accountItem.isTimerRunning())
                accountItem.getHandler().removeCallbacks(adapter.expiryStarter);
        } else if (adapter.mode == 3) {
            // A time-based code needs no input, so it is regenerated directly and any failure is
            // printed.
            try {
                accountItem.setPending(false);
                adapter.showTotp(holder, accountItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
