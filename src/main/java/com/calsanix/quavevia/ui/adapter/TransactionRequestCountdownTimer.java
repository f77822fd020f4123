/*
 * Counts down one transaction request's two-minute lifetime on the card's transaction bar. When it
 * ends, it removes the request from the entry and from the persisted request store. The adapter
 * starts one per request on each bind.
 */
package com.calsanix.quavevia.ui.adapter;

import android.os.CountDownTimer;

import com.quavevia.module.authentication.RequestInfo;

import model.AccountEntry;
import app.request.AuthRequestStore;

class TransactionRequestCountdownTimer extends CountDownTimer {
    final long timeoutMillis;
    final OtpAdapter.OtpViewHolder holder;
    final AccountEntry accountItem;
    final RequestInfo requestInfo;

    TransactionRequestCountdownTimer(OtpAdapter adapter, long millisInFuture, long countDownInterval, long timeoutMillis, OtpAdapter.OtpViewHolder holder, AccountEntry accountItem, RequestInfo requestInfo) {
        // millisInFuture is the time left for the request and may already be zero or less, in
        // which case CountDownTimer finishes at once.
        super(millisInFuture, countDownInterval);
        this.timeoutMillis = timeoutMillis;
        this.holder = holder;
        this.accountItem = accountItem;
        this.requestInfo = requestInfo;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Shows elapsed time as bar progress: a 120000 ms timeout with 45000 ms left gives 75000.
        int elapsedMillis = (int) timeoutMillis - (int) millisUntilFinished;
        holder.transactionBar.setProgress(elapsedMillis);
    }

    @Override
    public void onFinish() {
        //the request has expired.
        accountItem.getRequests().remove(requestInfo);
        AuthRequestStore.getInstance(holder.transactionBar.getContext()).removeRequest(requestInfo.getRequestId());
    }
}
