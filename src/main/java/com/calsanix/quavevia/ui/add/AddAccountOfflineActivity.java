/*
 * Collects an activation code and PIN, checks both are non-empty, and asks the user to
 * authenticate through requestAuthentication. A RESULT_OK for REQUEST_AUTHENTICATION opens a
 * dialog asking for an account name. The name, the code with dashes removed and the trimmed PIN
 * then go to RegistrationViewModel.createOfflineAccount. Its callback is moved onto the UI thread
 * to replace a loading dialog with a failure or success dialog, and success ends with a timer that
 * notifies listeners and finishes the screen. codeLayout, pinLayout and viewModel are set in
 * onCreate and read by later clicks, so onCreate must run first.
 */
package com.calsanix.quavevia.ui.add;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.calsanix.centagatecloud.R;
import base.BaseActivity;
import util.AppConstants;
import ui.approval.StatusDialog;
import formatter.CodeFormatter;
import app.callback.ResultCallback;
import util.ErrorMessages;
import app.auth.RegistrationViewModel;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for adding an offline account with an activation code and PIN.
 */
public class AddAccountOfflineActivity extends BaseActivity {
    /**
     * Wraps the activation-code field. Its text is formatted by CodeFormatter while typing, it
     * shows the error for an empty code, and its dashes are stripped before provisioning.
     */
    private TextInputLayout codeLayout;
    /**
     * Wraps the PIN field, shown as plain text because onCreate clears its transformation method;
     * its text is trimmed before provisioning.
     */
    private TextInputLayout pinLayout;
    private Button addButton = null;

    /**
     * Obtained through ViewModelProvider in onCreate, so it is scoped to this activity and
     * performs the offline account creation.
     */
    private RegistrationViewModel viewModel;

    /**
     * Shows a window for user to enter the account name
     *
     */
    private void showAddAccountDialog() {
        // Closes the keyboard left open by the code and PIN fields before the dialog opens and
        // asks for its own soft input.
        hideKeyboard();

        String addString = getResources().getString(R.string.action_add);
        String cancelString = getResources().getString(R.string.cancel);

        // When add button is clicked, check if entered text is empty & display an
        // error accordingly
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Get the EditText from the Dialog
                EditText input = ((AlertDialog) dialogInterface).findViewById(R.id.editTextInput);
                // The name is used as typed, without trimming, so only a truly empty field fails
                // the check below.
                String username = input.getText().toString();

                //if input is Empty, show the dialog again.
                if (username.isEmpty()) {
                    //re-show the dialog. do not make any changes;
                    dialogInterface.dismiss();
                    // Builds a fresh dialog instead of keeping this one, because the builder's
                    // positive button closes the dialog after the click; the code and PIN are
                    // still read from the screen fields later.
                    showAddAccountDialog();
                } else {
                    // Final so both callbacks can dismiss it before showing their own result
                    // dialog.
                    final StatusDialog loadingDialog = new StatusDialog(AddAccountOfflineActivity.this, "LOADING_DIALOG", 0);
                    loadingDialog.showLoading(getString(R.string.msg_processing),
                            getString(R.string.msg_process_provisioning));
                    loadingDialog.show();

                    // Example: a field showing 1234-5678 yields 12345678. The code is not trimmed,
                    // while the PIN is trimmed but keeps inner characters.
                    String activationCode = codeLayout.getEditText().getText().toString().replace("-", "");
                    String activationPin = pinLayout.getEditText().getText().toString().trim();
                    // Both callback methods wrap their dialog work in runOnUiThread, so the
                    // callback may come from any thread without touching views off the main
                    // thread.
                    viewModel.createOfflineAccount(username, activationCode, activationPin, new ResultCallback() {
                        @Override
                        public void onError(final Integer code, String debugMessage) {
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    // A duplicate account gets its own message; every other code
                                    // is turned into text by ErrorMessages.getMessage.
                                    if (code == AppConstants.ACCOUNT_ALREADY_EXISTS) {
                                        StatusDialog errorDialog = new StatusDialog(AddAccountOfflineActivity.this, "PROVISIONING_FAILED", 0);
                                        errorDialog.showFailure(getString(R.string.ERR_DUPLICATE_NAME_OTP));
                                        errorDialog.show();
                                    } else {
                                        StatusDialog errorDialog = new StatusDialog(AddAccountOfflineActivity.this, "PROVISIONING_FAILED", 0);
                                        errorDialog.showFailure(ErrorMessages.getMessage(code, AddAccountOfflineActivity.this));
                                        errorDialog.show();
                                    }
                                }
                            }));
                        }

                        @Override
                        public void onSuccess() {
                            runOnUiThread(new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingDialog.dismiss();
                                    final StatusDialog successDialog = new StatusDialog(AddAccountOfflineActivity.this, "LOADING_DIALOG", 0);
                                    successDialog.showApproveButton(getResources().getString(R.string.msg_add_account_success));
                                    successDialog.show();
                                    // After DELAY_MS the success dialog closes, listeners are
                                    // told an account was added, and the screen finishes.
                                    Timer waitTimer = new Timer();
                                    waitTimer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            successDialog.dismiss();
                                            notifyAccountAdded(AddAccountOfflineActivity.this);
                                            finish();
                                            // The task runs on the Timer's own thread; cancelling
                                            // the Timer after the task ends lets that thread stop.
                                            waitTimer.cancel();
                                        }
                                    }, AppConstants.DELAY_MS.intValue());
                                }
                            }));
                        }
                    });
                }
            }
        };

        // When cancel button is clicked, close the dialog
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        };

        //create the layout
        LayoutInflater layoutInflater = LayoutInflater.from(AddAccountOfflineActivity.this);
        // Inflated without a parent because setView hands the view to the dialog, which attaches
        // it.
        View dialogLayout = layoutInflater.inflate(R.layout.layout_alert_sms, null, false);
        TextView lblTitle = dialogLayout.findViewById(R.id.lbltitle);
        TextView lblMessage = dialogLayout.findViewById(R.id.lblmessage);
        TextInputLayout newTextInputLayout = dialogLayout.findViewById(R.id.textInputLayout);
        newTextInputLayout.setHint(getResources().getString(R.string.msg_setup_name_account));
        EditText newTextInput = dialogLayout.findViewById(R.id.editTextInput);
        // The counter and the LengthFilter share the 50-character limit, so typing stops at 50
        // while the counter reads 50/50.
        newTextInputLayout.setCounterMaxLength(50);
        newTextInputLayout.setCounterEnabled(true);
        int maxLength = 50;
        newTextInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        newTextInput.setInputType(InputType.TYPE_CLASS_TEXT);

        //set dialog title and message
        lblTitle.setText(getResources().getString(R.string.title_input_new_offline_account));
        lblMessage.setText(getResources().getString(R.string.msg_setup_offline_account));

        //Create the AlertDialog with the dialog layout
        AlertDialog alertDialog = new AlertDialog.Builder(AddAccountOfflineActivity.this, R.style.AlertDialogTheme).setView(dialogLayout)
                .setPositiveButton(addString, ok).setNegativeButton(cancelString, cancel).setCancelable(false).create();

        //show the keyboard
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
        // only Add or Cancel end it.
        alertDialog.show();
    }

    /**
     * Checks the code first and returns at once if it is empty, so the PIN error is not updated in
     * that pass. Each field's error is cleared once it has text. Only emptiness is checked, not
     * format or length. Returns true only when both fields are non-empty.
     */
    public Boolean validateInputs(){
        String input = codeLayout.getEditText().getText().toString();
        if (input.isEmpty()) {
            codeLayout.setErrorEnabled(true);
            codeLayout.setError(getResources().getString(R.string.ERR_INVALID_ACTIVATION_CODE));
            return false;
        } else {
            codeLayout.setErrorEnabled(false);
        }
        String pinInput = pinLayout.getEditText().getText().toString();
        if (pinInput.isEmpty()) {
            pinLayout.setErrorEnabled(true);
            pinLayout.setError(getResources().getString(R.string.ERR_INVALID_ACTIVATION_PIN));
            return false;
        } else {
            pinLayout.setErrorEnabled(false);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful authentication opens the name dialog; any other result leaves the
        // screen and its inputs as they were.
        if(requestCode==REQUEST_AUTHENTICATION){
            if(resultCode==RESULT_OK){
                showAddAccountDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_offline);
        codeLayout = findViewById(R.id.activationCodeOfflineWrapper);
        pinLayout = findViewById(R.id.activationPinOfflineWrapper);
        addButton = findViewById(R.id.btn_add_code);

        viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbarTitle.setText(getString(R.string.title_offline_add));

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Authentication is requested only after both fields pass; the name dialog opens
                // later from onActivityResult.
                if(validateInputs()) {
                    requestAuthentication(AddAccountOfflineActivity.this);
                }
            }
        });

        // A null transformation method shows both fields as plain text, overriding any masking set
        // in the layout.
        codeLayout.getEditText().setTransformationMethod(null);
        pinLayout.getEditText().setTransformationMethod(null);

        // Formats the code while it is typed; any dashes in the field are removed again before
        // provisioning.
        codeLayout.getEditText().addTextChangedListener(CodeFormatter.watcher(codeLayout.getEditText()));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like back and returns true to mark the event handled.
        onBackPressed();
        return true;
    }

}
