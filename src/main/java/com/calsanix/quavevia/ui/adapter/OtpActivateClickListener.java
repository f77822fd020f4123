/*
 * Provisions OTP for one account row when its activate button is tapped. The button is swapped for
 * a progress bar and loading text, and pinSetupViewModel.activateOtp is called with the account
 * and the adapter's deviceAuthentication. The result comes back through an OperationCallback.
 * Failure restores the activate button and shows a red snackbar. Success reveals the sync button,
 * rebinds the row and shows a green snackbar.
 */
package com.calsanix.quavevia.ui.adapter;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import app.account.OperationCallback;

import com.google.android.material.snackbar.Snackbar;
import com.calsanix.quavevia.ui.adapter.OtpAdapter.OtpViewHolder;
import com.calsanix.centagatecloud.R;

import model.AccountEntry;

/**
 * Listener for OTP activation click in account adapter.
 */
class OtpActivateClickListener implements View.OnClickListener {
    final OtpViewHolder holder;
    final AccountEntry accountItem;
    final int position;
    final OtpAdapter adapter;

    OtpActivateClickListener(OtpAdapter adapter, OtpViewHolder holder, AccountEntry accountItem, int position) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // The activate button is hidden before the call starts, so it cannot be tapped again while
        // a request is in flight.
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.activateOtpButton.setVisibility(View.GONE);
        holder.loadingMessage.setText(holder.itemView.getResources().getString(R.string.msg_activating_otp));
        adapter.pinSetupViewModel.activateOtp(accountItem.getAccount(), adapter.deviceAuthentication, new OperationCallback() {
            @Override
            public void onError(Integer errorCode) {
                // The progress bar goes away and the activate button comes back, so the user can
                // retry. The errorCode is not used for the message.
                holder.progressBar.setVisibility(View.GONE);
                holder.activateOtpButton.setVisibility(View.VISIBLE);
                String message = holder.itemView.getResources().getString(R.string.msg_failed_otp_provision);
                Snackbar snackbar = Snackbar.make(holder.itemView, message, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.RED);
                snackbar.show();
            }

            @Override
            public void onSuccess() {
                // The sync button is shown here rather than the activate button, because the
                // account now has OTP provisioned.
                holder.progressBar.setVisibility(View.GONE);
                holder.syncButton.setVisibility(View.VISIBLE);
                // Rebinds using the position captured when this listener was built, not the
                // holder's current adapter position.
                adapter.notifyItemChanged(position);
                String message = holder.itemView.getResources().getString(R.string.msg_success_otp_provision);
                Snackbar snackbar = Snackbar.make(holder.itemView, message, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.GREEN);
                snackbar.show();
            }
        });
    }
}
