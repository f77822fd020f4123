/*
 * Opens authentication for one pending request: tapping the card's authentication row hands the
 * request id and account to the main screen, which the adapter's host context must be.
 */
package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.ui.main.MainActivity;

import model.AccountEntry;

class AuthRequestClickListener implements View.OnClickListener {
    final OtpAdapter adapter;
    final RequestInfo requestInfo;
    final AccountEntry accountItem;

    AuthRequestClickListener(OtpAdapter adapter, RequestInfo requestInfo, AccountEntry accountItem) {
        this.adapter = adapter;
        this.requestInfo = requestInfo;
        this.accountItem = accountItem;
    }

    /**
     * The cast throws ClassCastException if the host context is not a MainActivity.
     */
    @Override
    public void onClick(View v) {
        ((MainActivity) adapter.hostContext).beginAuthentication(requestInfo.getRequestId(), accountItem.getAccount());
    }
}
