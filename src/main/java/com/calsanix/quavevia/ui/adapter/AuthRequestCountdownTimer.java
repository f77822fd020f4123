/*
 * Counts down one authentication request's remaining lifetime and fills the card's authentication
 * bar as time passes. When the time runs out it drops the request from the entry and from the
 * persisted request store. The adapter starts one of these per request on each bind.
 */
package com.calsanix.quavevia.ui.adapter;

import android.os.CountDownTimer;

import com.quavevia.module.authentication.RequestInfo;

import model.AccountEntry;
import app.request.AuthRequestStore;

class AuthRequestCountdownTimer extends CountDownTimer {
    final OtpAdapter.OtpViewHolder holder;
    final AccountEntry accountItem;
    final long timeoutMillis;
    final RequestInfo requestInfo;

    AuthRequestCountdownTimer(OtpAdapter adapter, long millisInFuture, long countDownInterval,  long timeoutMillis, OtpAdapter.OtpViewHolder holder, AccountEntry accountItem, RequestInfo requestInfo) {
        super(millisInFuture, countDownInterval);
        this.timeoutMillis = timeoutMillis;
        this.holder = holder;
        this.accountItem = accountItem;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Progress is the time used out of the full timeout: with a 120000 ms timeout and 90000 ms
        // left, the bar shows 30000 of its 120000 maximum.
        int elapsedMillis = (int) timeoutMillis - (int) millisUntilFinished;
        holder.authenticationBar.setProgress(elapsedMillis);
    }

    @Override
    public void onFinish() {
        //the request has expired.
        accountItem.getRequests().remove(requestInfo);
        // The store is reached through the transaction bar's context, even for authentication
        // requests.
        AuthRequestStore.getInstance(holder.transactionBar.getContext()).removeRequest(requestInfo.getRequestId());
    }
}
