package com.calsanix.quavevia.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.calsanix.centagatecloud.R;

class QrPositiveClickListener implements DialogInterface.OnClickListener {
    final AddAccountByQrActivity activity;

    QrPositiveClickListener(AddAccountByQrActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Get the EditText from the Dialog
        EditText input = ((AlertDialog) dialogInterface).findViewById(R.id.editTextInput);
        // The code is stored and the flag cleared before the empty check. Both branches therefore
        // leave provisionDialogShown false before re-showing or requesting authentication.
        activity.provisioningCode = input.getText().toString();
        activity.provisionDialogShown = false;
        if (input.getText().toString().isEmpty()) {
            //if input is Empty, show the dialog again.
            dialogInterface.dismiss();
            AddAccountByQrActivity.showProvisionDialog(activity);
        } else {
            activity.requestAuthentication(activity);
        }
    }
}
