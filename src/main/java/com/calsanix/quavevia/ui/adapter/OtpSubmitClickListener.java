package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.calsanix.quavevia.ui.adapter.OtpAdapter.OtpViewHolder;

import model.AccountEntry;

/**
 * Listener for OTP submit click in account adapter.
 */
class OtpSubmitClickListener implements View.OnClickListener {
    final OtpViewHolder holder;
    final AccountEntry accountItem;
    final OtpAdapter adapter;

    OtpSubmitClickListener(OtpAdapter adapter, OtpViewHolder holder, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
    }

    /**
     * Pending is cleared before showTotp runs, so it stays false even if showTotp throws.
     * Exceptions are only logged.
     */
    @Override
    public void onClick(View view) {
        holder.otpPopup.show();
        try {
            accountItem.setPending(false);
            adapter.showTotp(holder, accountItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
