/*
 * Starts QR-based authentication for the card's account by handing the entry to the adapter's
 * callback, which must be a MainActivity or the cast fails.
 */
package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.calsanix.quavevia.ui.main.MainActivity;

import model.AccountEntry;

class RequestOpenClickListener implements View.OnClickListener {
    final AccountEntry accountItem;
    final OtpAdapter adapter;

    RequestOpenClickListener(OtpAdapter adapter, AccountEntry accountItem) {
        this.adapter = adapter;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(View v) {
        ((MainActivity) adapter.callback).requestQrAuthentication(accountItem);
    }
}
