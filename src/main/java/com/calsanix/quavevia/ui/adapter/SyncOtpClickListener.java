/*
 * Resynchronises OTP for one account row when its sync button is tapped. A progress bar and
 * loading text replace the button, and pinSetupViewModel.syncOtp is called with the account and
 * the adapter's deviceAuthentication. Both outcomes hide the progress bar and bring the sync
 * button back. Failure shows a red snackbar and success a green one. Unlike activation, the row is
 * not rebound afterward.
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
 * Listener for sync button click in account adapter.
 */
class SyncOtpClickListener implements View.OnClickListener {
    final OtpViewHolder holder;
    final AccountEntry accountItem;
    final OtpAdapter adapter;

    SyncOtpClickListener(OtpAdapter adapter, OtpViewHolder holder, AccountEntry accountItem) {
        this.adapter = adapter;
        this.holder = holder;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(View view) {
        holder.progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the button's layout space, so the row does not reflow while the progress
        // bar shows.
        holder.syncButton.setVisibility(View.INVISIBLE);
        holder.loadingMessage.setText(holder.itemView.getResources().getString(R.string.msg_processing_sync_otp));
        adapter.pinSetupViewModel.syncOtp(accountItem.getAccount(), adapter.deviceAuthentication, new OperationCallback() {
            @Override
            public void onError(Integer errorCode) {
                // The errorCode is ignored; every failure shows the same message.
                holder.progressBar.setVisibility(View.GONE);
                holder.syncButton.setVisibility(View.VISIBLE);
                String message = holder.itemView.getResources().getString(R.string.msg_failed_sync_otp);
                Snackbar snackbar = Snackbar.make(holder.itemView, message, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.RED);
                snackbar.show();
            }

            @Override
            public void onSuccess() {
                // Visibility is restored in place; no adapter notification follows, because the
                // row's state does not change.
                holder.progressBar.setVisibility(View.GONE);
                holder.syncButton.setVisibility(View.VISIBLE);
                String message = holder.itemView.getResources().getString(R.string.msg_success_sync_otp);
                Snackbar snackbar = Snackbar.make(holder.itemView, message, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.GREEN);
                snackbar.show();
            }
        });
    }
}
