package com.calsanix.quavevia.ui.add;

import android.content.DialogInterface;

/**
 * Closes the account name dialog without provisioning.
 */
class QrNegativeClickListener implements DialogInterface.OnClickListener {
    final AddAccountByQrActivity activity;

    QrNegativeClickListener(AddAccountByQrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Cancel only clears provisionDialogShown. The provisioning code and the scan are left
        // untouched.
        activity.provisionDialogShown = false;
        dialogInterface.dismiss();
    }
}
