/*
 * Closes the card's QR popup dialog when its close text is tapped; only the holder is kept.
 */
package com.calsanix.quavevia.ui.adapter;

import android.view.View;

class DismissQrPopupClickListener implements View.OnClickListener {
    final OtpAdapter.OtpViewHolder holder;

    DismissQrPopupClickListener(OtpAdapter adapter, OtpAdapter.OtpViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // on popup close
        holder.qrPopup.dismiss();
    }
}
