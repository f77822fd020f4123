/*
 * Opens the card's QR popup and fills it with a QR image made from the account id. The popup is
 * shown before encoding, so on a QrCodeException it stays open with whatever image it already
 * held.
 */
package com.calsanix.quavevia.ui.adapter;

import android.graphics.Bitmap;
import android.view.View;

import barcode.QrCodeException;
import model.AccountEntry;
import qrcode.QrCodeGenerator;

class QrCodeShowClickListener implements View.OnClickListener {
    final AccountEntry accountItem;
    final OtpAdapter.OtpViewHolder holder;

    QrCodeShowClickListener(OtpAdapter adapter, OtpAdapter.OtpViewHolder holder, AccountEntry accountItem) {
        this.holder = holder;
        this.accountItem = accountItem;
    }

    @Override
    public void onClick(View v) {
        // on popup show
        holder.qrPopup.show();
        // Built by the same call that the refresh button uses.
        String content = QrCodeGenerator.buildContent(accountItem.getAccount().getAccountInfo().getAccountId());

        try {
            Bitmap bitmap = QrCodeGenerator.toBitmap(content);
            holder.qrCodeImage.setImageBitmap(bitmap);
        } catch (QrCodeException qrCodeException) {
            qrCodeException.printStackTrace();
        }
    }
}
