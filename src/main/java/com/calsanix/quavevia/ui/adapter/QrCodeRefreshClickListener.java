/*
 * Regenerates the QR image in the already open QR popup from the account id, without reopening the
 * popup. If encoding fails, the previous image stays and the error is printed.
 */
package com.calsanix.quavevia.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;

import barcode.QrCodeException;
import model.AccountEntry;
import qrcode.QrCodeGenerator;

class QrCodeRefreshClickListener implements View.OnClickListener {
    final AccountEntry accountItem;
    final OtpAdapter.OtpViewHolder holder;

    QrCodeRefreshClickListener(OtpAdapter adapter, AccountEntry accountItem, OtpAdapter.OtpViewHolder holder) {
        this.accountItem = accountItem;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        String content = QrCodeGenerator.buildContent(accountItem.getAccount().getAccountInfo().getAccountId());
        // Only QrCodeException is caught; other failures propagate to the click dispatch.
        try {
            Bitmap bitmap = QrCodeGenerator.toBitmap(content);
            holder.qrCodeImage.setImageBitmap(bitmap);
        } catch (QrCodeException qrCodeException) {
            qrCodeException.printStackTrace();
        }
    }
}
