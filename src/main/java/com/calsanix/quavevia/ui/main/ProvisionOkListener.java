package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

/**
 * OK on the code dialog MainActivity shows for a push: closes it.
 */
class ProvisionOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ProvisionOkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
