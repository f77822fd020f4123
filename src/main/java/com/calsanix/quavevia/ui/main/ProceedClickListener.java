package com.calsanix.quavevia.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.calsanix.centagatecloud.R;

import app.account.OperationCallback;
import util.ErrorMessages;
import util.ToastHelper;

/**
 * Proceed on the audio token PIN dialog: logs in to the token with the PIN and loads its
 * certificates, then shows the approval dialog; a failure is shown as a toast.
 */
class ProceedClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ProceedClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText input = ((AlertDialog) dialog).findViewById(R.id.editTextInput);
        String pin = input.getText().toString();
        activity.requestViewModel.loadCertificates(pin, new OperationCallback() {
            @Override
            public void onSuccess() {
                MainActivity.showRequestDialog(activity);
            }

            @Override
            public void onError(Integer errorCode) {
                ToastHelper.show(activity, ErrorMessages.getMessage(errorCode, activity), Toast.LENGTH_LONG, -1);
            }
        });
    }
}
