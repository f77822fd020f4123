/*
 * Checks the challenge typed into the OTP popup and, if it is long enough, stores it on the entry
 * and has the adapter show a challenge-response OTP. Any exception, including one from OTP
 * generation, is printed and not rethrown.
 */
package com.calsanix.quavevia.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.calsanix.centagatecloud.R;

import model.AccountEntry;

class ChallengeSubmitClickListener implements View.OnClickListener {
    final AccountEntry accountItem;
    final OtpAdapter adapter;
    final OtpAdapter.OtpViewHolder holder;
    final int position;

    ChallengeSubmitClickListener(OtpAdapter adapter, OtpAdapter.OtpViewHolder holder, int position, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.position = position;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(final View v) {
        try {
            InputMethodManager imm = (InputMethodManager) holder.itemView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(holder.challengeInput.getWindowToken(), 0);
            // Clears an earlier error so that a now-valid entry shows none.
            holder.challengeInput.setError(null);

            // The required length comes from the account at the position captured at bind time.
            // With a required length of 6, "1234" is rejected and anything of 6 or more characters
            // passes.
            if (holder.challengeInput.getText().toString().length() < adapter.accounts.get(position).getChallengeLength()) {
                holder.challengeInput.setError(holder.itemView.getResources().getString(R.string.ERR_INVALID_CHALLENGE_CODE));
                return;
            }

            accountItem.setChallenge(holder.challengeInput.getText().toString());
            adapter.showCrOtp(holder, accountItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
