package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

/**
 * Cancel on the audio token PIN dialog: closes it without logging in to the token.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
