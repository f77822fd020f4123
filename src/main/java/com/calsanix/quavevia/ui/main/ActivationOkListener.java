package com.calsanix.quavevia.ui.main;

import android.content.DialogInterface;

/**
 * OK on the code dialog MainActivity shows for a push: closes it.
 */
class ActivationOkListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ActivationOkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
