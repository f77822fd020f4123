/*
 * Opens the authentication flow for a pending request when its row is tapped. The request ID and
 * the row's account are passed to MainActivity.beginAuthentication.
 */
package com.calsanix.quavevia.ui.adapter;

import android.view.View;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.RequestInfo;
import com.calsanix.quavevia.ui.main.MainActivity;

import host.HostContext;
import model.AccountEntry;

/**
 * Listener for request item clicks in account adapter.
 */
class RequestClickListener implements View.OnClickListener {
    final RequestInfo requestInfo;
    final AccountEntry accountItem;
    final OtpAdapter adapter;

    RequestClickListener(OtpAdapter adapter, RequestInfo info, AccountEntry accountItem) {
        this.adapter = adapter;
        requestInfo = info;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(View view) {
        // The cast below requires the adapter's hostContext to be a MainActivity; any other type
        // throws ClassCastException.
        HostContext context = adapter.hostContext;
        String requestId = requestInfo.getRequestId();
        Account account = accountItem.getAccount();
        ((MainActivity) context).beginAuthentication(requestId, account);
    }
}
