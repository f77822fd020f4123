/*
 * Takes the data typed into the OTP popup for signing, rejects only empty input, stores it as the
 * entry's challenge and shows a sign OTP. Exceptions, including generation failures from
 * showSignOtp, are printed and not rethrown.
 */
package com.calsanix.quavevia.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calsanix.centagatecloud.R;

import model.AccountEntry;

class SignSubmitClickListener implements View.OnClickListener {
    final AccountEntry accountItem;
    final OtpAdapter adapter;
    final OtpAdapter.OtpViewHolder holder;

    SignSubmitClickListener(OtpAdapter adapter, OtpAdapter.OtpViewHolder holder, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(final View v) {
        try {
            InputMethodManager imm = (InputMethodManager) holder.itemView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            // The keyboard is hidden and any earlier error cleared before validation, so a
            // rejection shows only the fresh error.
            imm.hideSoftInputFromWindow(holder.challengeInput.getWindowToken(), 0);
            holder.challengeInput.setError(null);

            // Unlike the challenge-response submit there is no minimum length, so a single
            // character passes.
            if (holder.challengeInput.getText().toString().isEmpty()) {
                holder.challengeInput.setError(holder.itemView.getResources().getString(R.string.ERR_INVALID_INPUT_DATA));
                return;
            }

            accountItem.setChallenge(holder.challengeInput.getText().toString());
            accountItem.setPending(false);
            adapter.showSignOtp(holder, accountItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
