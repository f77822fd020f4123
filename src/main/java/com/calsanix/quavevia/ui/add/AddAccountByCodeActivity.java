/*
 * Adds an account from a typed username and activation code. Tapping the add button validates both
 * fields, then starts the inherited requestAuthentication flow. Its RESULT_OK, under
 * REQUEST_AUTHENTICATION, arrives in onActivityResult. That step finds a registration ID and calls
 * RegistrationViewModel.authorizeAccount. A loading dialog covers the request. It is replaced by a
 * failure dialog, or by a success dialog that returns to the main screen after
 * AppConstants.DELAY_MS.
 */
package com.calsanix.quavevia.ui.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;
import app.account.OperationCallback;
import auth.ConfigManager;
import ui.approval.StatusDialog;
import util.ErrorMessages;
import listener.StringCallback;
import token.TokenFetcher;
import util.AppConstants;
import app.auth.RegistrationViewModel;

import com.quavevia.module.device.DeviceInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.calsanix.centagatecloud.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Activity for adding an account with a username and activation code.
 */
public class AddAccountByCodeActivity extends BaseActivity
{
    /**
     * Scoped to this activity through ViewModelProvider; it supplies the device info and performs
     * the authorization.
     */
    private RegistrationViewModel viewModel;
    /**
     * Used only to read a stored FCM token when the device info has no registration ID.
     */
    private ConfigManager tokenStore;

    private Button addCodeButton = null;
    private TextInputLayout usernameLayout;
    private TextInputLayout activationCodeLayout;

    /**
     * Fields are checked in order and only the first failure is flagged. An empty username with an
     * empty code shows only the username error. A filled username with an empty code clears the
     * username error and flags the code.
     */
    public Boolean validateInputs() {
        String username = usernameLayout.getEditText().getText().toString();
        String activationCode = activationCodeLayout.getEditText().getText().toString();

        if (username.isEmpty()) {
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getResources().getString(R.string.ERR_INVALID_USERNAME));
            return false;
        } else if (activationCode.isEmpty()) {
            usernameLayout.setErrorEnabled(false);
            activationCodeLayout.setErrorEnabled(true);
            activationCodeLayout.setError(getResources().getString(R.string.ERR_INVALID_ACTIVATION_CODE));
            return false;
        } else {
            usernameLayout.setErrorEnabled(false);
            activationCodeLayout.setErrorEnabled(false);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the inherited authentication request with RESULT_OK continues; cancelled or other
        // results leave the screen as it is.
        if (requestCode == REQUEST_AUTHENTICATION && resultCode == RESULT_OK) {
            WeakReference<Activity> weakActivity = new WeakReference<>(this);
            Activity activity = weakActivity.get();

            if (activity != null) {
                StatusDialog loadingDialog = new StatusDialog(this, "LOADING_DIALOG", 0);
                loadingDialog.showLoading(getString(R.string.msg_processing),getString(R.string.msg_process_provisioning));
                loadingDialog.show();

                // The fields are read again here, so the values sent are whatever the inputs hold
                // when the result arrives.
                String username = usernameLayout.getEditText().getText().toString();
                String provisioningCode = activationCodeLayout.getEditText().getText().toString();
                // Replaced below, in order, by the device info's registration ID if it is
                // non-empty, else the stored FCM token, else a freshly fetched one.
                String registrationID = "";

                DeviceInfo deviceInfo = null;

                if (viewModel.getDeviceInfo().getValue() != null) {
                    deviceInfo = viewModel.getDeviceInfo().getValue();
                }

                if (deviceInfo != null && deviceInfo.getRegistrationId() != null && !deviceInfo.getRegistrationId().isEmpty()) {
                    registrationID = viewModel.getDeviceInfo().getValue().getRegistrationId();
                } else {
                    try {
                        // fetchToken blocks this thread until the token callback fires. Any
                        // exception it throws ends the flow with the token-registration failure
                        // dialog instead of calling authorizeAccount.
                        registrationID = tokenStore.getFcmToken().isEmpty() ? fetchToken() : tokenStore.getFcmToken();
                    } catch (Exception e) {
                        loadingDialog.dismiss();
                        StatusDialog failedDialog = new StatusDialog(this, "PROVISIONING_FAILED", 0);
                        failedDialog.showFailure(getString(com.quavevia.module.R.string.ERR_TOKEN_REGISTER_FAILED));
                        failedDialog.show();

                        return;
                    }
                }

                viewModel.authorizeAccount(username, provisioningCode, registrationID, new OperationCallback() {
                    @Override
                    public void onError(Integer errorCode) {
                        loadingDialog.dismiss();
                        StatusDialog failedDialog = new StatusDialog(AddAccountByCodeActivity.this, "PROVISIONING_FAILED", 0);
                        // ErrorMessages maps the returned code to the text shown in the failure
                        // dialog.
                        failedDialog.showFailure(ErrorMessages.getMessage(errorCode, AddAccountByCodeActivity.this));
                        failedDialog.show();
                    }

                    @Override
                    public void onSuccess() {
                        loadingDialog.dismiss();
                        StatusDialog statusDialog = new StatusDialog(AddAccountByCodeActivity.this,
                                "LOADING_DIALOG", 0);
                        statusDialog.showApproveButton(getResources().getString(R.string.msg_add_account_success));
                        statusDialog.show();

                        // A one-shot Timer closes the success dialog after AppConstants.DELAY_MS
                        // and navigates to the main screen. Cancelling it inside run ends the
                        // timer's thread after that single execution.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                statusDialog.dismiss();
                                navigateToMain(AddAccountByCodeActivity.this);
                                timer.cancel();
                            }
                        }, AppConstants.DELAY_MS.intValue());
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_code);

        usernameLayout = findViewById(R.id.usernameWrapper);
        activationCodeLayout = findViewById(R.id.activationCodeWrapper);
        addCodeButton = findViewById(R.id.btn_add_code);

        viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);
        tokenStore = new ConfigManager(getApplicationContext());

        // Authentication is requested only when validateInputs passes; the provisioning itself
        // continues in onActivityResult.
        addCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                    requestAuthentication(AddAccountByCodeActivity.this);
                }
            }
        });

        toolbarTitle.setText(getString(R.string.title_sms_add));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }

    /**
     * Exceptions from TokenFetcher are logged and rethrown so onActivityResult can show the
     * token-registration failure dialog. The semaphore is released when the token arrives (from
     * TokenFetcher's own thread), so this waits for it.
     */
    private String fetchToken() throws Exception {
        String fcmToken = null;

        // The semaphore starts with zero permits, so acquire waits until onResult releases one.
        Semaphore tokenSemaphore = new Semaphore(0);
        // An AtomicReference carries the token across threads. It starts as "", and it holds null
        // if the callback delivers null.
        final AtomicReference<String> fcmTokenRef = new AtomicReference<>("");

        try {
            TokenFetcher tokenFetcher = new TokenFetcher(AddAccountByCodeActivity.this);
            tokenFetcher.fetch(new StringCallback() {
                @Override
                public void onResult(String token) {
                    fcmTokenRef.set(token);
                    tokenSemaphore.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        tokenSemaphore.acquire();
        fcmToken = fcmTokenRef.get();

        return fcmToken;
    }
}
