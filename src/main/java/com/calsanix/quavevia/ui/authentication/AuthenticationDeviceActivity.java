/*
 * Checks, sets, changes or removes the device PIN or fingerprint held in the application session's
 * AuthState, then reports through setResult and finishes. onCreate reads the flow code and
 * buildSerial, then shows the PIN pad or prepares the fingerprint reader according to the current
 * AuthenticationType. handlePin moves a flow through its steps on each entered PIN. Saves go
 * through DeviceSetupViewModel with this activity as the OperationCallback, so onSuccess and
 * onError show a status and close after delaySeconds. FingerprintConnector results arrive at
 * onAuthentication and onError(int, CharSequence), and onPause and onResume stop and restart
 * listening.
 */
package com.calsanix.quavevia.ui.authentication;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.Configuration;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.device.FingerprintAuthentication;
import com.quavevia.module.device.PinAuthentication;
import com.quavevia.module.fingerprint.FingerprintConnector;
import com.quavevia.module.log.Logger;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.onboarding.OnBoardingActivity;
import com.calsanix.centagatecloud.R;
import base.BaseActivity;
import app.account.OperationCallback;
import util.AppConstants;
import logging.AppLog;
import auth.AuthState;
import util.ErrorMessages;
import androidx.core.content.ContextCompat;
import app.auth.DeviceSetupViewModel;

/**
 * One screen serves several PIN and fingerprint flows, chosen by the "TYPE" extra (default 200).
 * requestType drives PIN handling and changes as a flow moves between steps. operationType is set
 * only in onCreate and picks the result handling in onSuccess and onError.
 */
public class AuthenticationDeviceActivity extends BaseActivity  implements PinEntryView.OnPinEnteredListener, OperationCallback, FingerprintConnector.Callback {
    /**
     * Steps rewrite it: 204 or 207 become 201 after a correct old PIN, 205 becomes 206 after the
     * PIN check, 207 becomes 201 after a fingerprint match and 204 on lockout.
     */
    private int requestType = 200;
    /**
     * Stays 0 when TYPE is 206 or any code without a case in onCreate. Then onSuccess and onError
     * reach their default branch and only apply the delayed finish.
     */
    private int operationType = 0;
    private AuthState authManager;
    private TextView warningView;
    private TextView descriptionView;
    private TextView titleView;
    /**
     * Holds the first of the two entries in the 201 and 208 setup flows; null means the next entry
     * is treated as a first entry.
     */
    private String firstPin;
    private FingerprintConnector fingerprintConnector;
    /**
     * Read from preferences in onCreate. When present it is passed to every authenticate, setPin
     * and FingerprintConnector call; when null the shorter overloads are used.
     */
    private String buildSerial;
    private DeviceSetupViewModel authViewModel;
    private PinEntryView pinEntryView;
    private ImageView statusIcon;
    /**
     * Becomes true only when initFingerprint built a connector and init returned true. onPause and
     * onResume touch fingerprintConnector only when it is true, so the connector exists whenever
     * they use it.
     */
    private Boolean fingerprintAvailable = false;
    /**
     * Seconds to wait before the delayed finish in onSuccess and onError: 3 by default, cut to 1
     * for flow 200. Example: operationType 204 waits 3 * 1000 = 3000 ms, while 200 waits 1000 ms.
     */
    private int delaySeconds = 3;

    /**
     * Without USE_FINGERPRINT permission it returns false at once and leaves the UI and
     * fingerprintAvailable unchanged. With the permission it switches the UI to fingerprint mode
     * before init runs, so a caller that gets false must bring back the PIN pad itself, as
     * onCreate does. An exception from init is logged and counted as unavailable.
     */
    private Boolean initFingerprint(){
        //Check if the right permission is available
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
            pinEntryView.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            titleView.setText(getString(R.string.fingerprint_hint));

            pinEntryView.closeKeyboard();
            if (buildSerial != null) {
                fingerprintConnector = new FingerprintConnector(this, this, authManager.getAuthentication().getFingerprintAuthentication(), buildSerial);
            } else {
                fingerprintConnector = new FingerprintConnector(this, this, authManager.getAuthentication().getFingerprintAuthentication());
            }

            //Should check if the device has fingerprint capability and it has been paired with a fingerprint
            try {
                fingerprintAvailable = fingerprintConnector.init();
            } catch (Exception e) {
                fingerprintAvailable = false;
                AppLog.log(Logger.ERROR, this.getClass(), e.getMessage());
            }
        } else {
            return false;
        }
        return fingerprintAvailable;
    }

    /**
     * Replaces the title and PIN pad with the failed icon; the caller puts the message in
     * warningView.
     */
    private void showFailedStatus() {
        titleView.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.failed_status_icon);
        pinEntryView.setVisibility(View.GONE);
    }

    /**
     * Same swap as showFailedStatus but with the success icon; the caller puts the message in
     * warningView.
     */
    private void showSuccessStatus() {
        titleView.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.success_status_icon);
        pinEntryView.setVisibility(View.GONE);
    }

    /**
     * Ignores initFingerprint's return value and checks the field it sets. The PIN is handed to
     * the connector before listening starts, and listening starts only if the hardware is
     * supported. The result comes back through onAuthentication or onError(int, CharSequence).
     */
    private void beginFingerprintAuth(String pin) {
        initFingerprint();
        //check if device support fingerprint
        if (fingerprintAvailable) {
            warningView.setText(getString(R.string.msg_enable_fingerprint_description));
            fingerprintConnector.setPin(pin);
            if (fingerprintConnector.fingerprintSupported()) {
                fingerprintConnector.startListening();
            }
        }
    }

    /**
     * Shared by the wrong-PIN and rejected-fingerprint paths. It clears the pad, reads the
     * remaining tries, saves the device authentication without waiting for the result, and shows a
     * message that includes the count. For FINGERPRINT with the PIN pad visible, the PIN-fallback
     * template replaces the fingerprint one.
     */
    private void onAuthFailed() {
        pinEntryView.clearText();
        int retryTime = authManager.getAuthentication().getDeviceAuthentication().getRemainingTry();
        authViewModel.registerDevice(authManager.getAuthentication().getDeviceAuthentication(), new OperationCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Integer code) {

            }
        }); // save the updated number of remaining tries
        // Stays empty when the type is neither PIN nor FINGERPRINT, so the warning is blanked.
        String message = "";
        //update error message shown to user
        if (authManager.getAuthentication().getAuthenticationType() == AuthenticationType.PIN) {
            // String.format puts retryTime into the template that ErrorMessages returns for the
            // code.
            message = String.format(ErrorMessages.getMessage(20003, this), retryTime);
        } else if (authManager.getAuthentication().getAuthenticationType() == AuthenticationType.FINGERPRINT) {
            message = String.format(ErrorMessages.getMessage(21017, this), retryTime);
            if (pinEntryView.getVisibility() == View.VISIBLE) {
                message = String.format(ErrorMessages.getMessage(21021, this), retryTime);
            }
        }
        warningView.setText(message);
        // At zero or fewer tries left, the server URLs are reset to the Configuration defaults and
        // the app is relaunched from its launch activity.
        if (retryTime <= 0) {
            //reset to the default server urls
            authViewModel.setServerUrlsAndPair(Configuration.getInstance().getWebServiceUrl(),
                    Configuration.getInstance().getApprovalUrl(), Configuration.getInstance().getAuthenticationUrl(), new OperationCallback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Integer code) {

                        }
                    });

            //Restart the app from its launch activity
            Context context = getBaseContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // finishAffinity closes this activity and the ones below it in the task that share its
            // affinity, so the relaunched activity does not sit on top of old screens.
            finishAffinity();
        }
    }

    /**
     * Called by PinEntryView when a PIN is complete. The branch is chosen by requestType, not
     * operationType, so after a flow has moved on, the next PIN is handled as the later step.
     */
    @Override
    public void handlePin(String pin) { //AUTH WITH PIN
        switch (requestType) {
            case 200: //AUTHENTICATE ONLY
                // A correct PIN leads to registerDevice with this activity as the callback, so
                // flow 200 closes through onSuccess with RESULT_OK after one second.
                boolean authOK = buildSerial != null ? authManager.getAuthentication().getDeviceAuthentication().authenticate(pin, buildSerial) : authManager.getAuthentication().getDeviceAuthentication().authenticate(pin);
                if (!authOK) {
                    onAuthFailed();
                } else {
                    warningView.setError(null);
                    // On success the tries are reset to the try limit and saved. Completion
                    // arrives through this activity's onSuccess or onError.
                    authManager.getAuthentication().getDeviceAuthentication().setTryLeft(authManager.getAuthentication().getDeviceAuthentication().getTryLimit());
                    authViewModel.registerDevice(authManager.getAuthentication().getDeviceAuthentication(), this);
                }
                break;
            case 201: //SETUP NEW PIN
            case 208: //Setup PIN during first time login
                // After a mismatch firstPin is cleared, so the next entry is a new first PIN.
                if (firstPin == null) { //PIN IS ENTERED FOR THE FIRST TIME
                    firstPin = pin;
                    pinEntryView.clearText();
                    titleView.setText(getString(R.string.msg_confirm_setup_pin));
                } else { //PIN IS ENTERED FOR THE SECOND TIME
                    if (firstPin.equals(pin)) { //SAVE THE PIN
                        // When the flow began as change PIN or remove fingerprint, a new
                        // PinAuthentication with 9 tries left and a limit of 9 replaces the
                        // current authentication through updateKeys. A plain setup (201 or 208)
                        // stores the PIN through setPin instead.
                        if (operationType == 204 || operationType == 207) {
                            DeviceAuthentication authentication = new PinAuthentication();
                            if (buildSerial != null) {
                                authentication.setPin(pin, buildSerial);
                            } else {
                                authentication.setPin(pin);
                            }
                            authentication.setTryLeft(9);
                            authentication.setTryLimit(9);
                            authViewModel.updateKeys(authentication, this);
                        } else {
                            authViewModel.setPin(pin, this);
                        }
                    } else {
                        warningView.setText(getString(com.quavevia.module.R.string.ERR_CONFIRM_PIN_NOT_SAME));
                        pinEntryView.clearText();
                        firstPin = null;
                        titleView.setText(getString(R.string.msg_setup_pin));
                    }
                }
                break;
            case 204: //CHANGE PIN - USER ENTER PREVIOUS PIN
            case 207: //REMOVE FINGERPRINT - USER ENTER PIN
                authOK = buildSerial != null ? authManager.getAuthentication().getDeviceAuthentication().authenticate(pin, buildSerial) : authManager.getAuthentication().getDeviceAuthentication().authenticate(pin);
                if (!authOK) {
                    onAuthFailed();
                } else {
                    titleView.setText(getString(R.string.msg_setup_pin));
                    pinEntryView.clearText();
                    // Moving to 201 sends the next entries through the two-entry setup branch,
                    // while operationType keeps 204 or 207 so the save uses updateKeys.
                    requestType = 201;
                    //clear the previous warning message when retry authentication for change pin
                    warningView.setText("");
                    warningView.setError(null);
                }
                break;
            case 205: //USER ENTER PIN TO SETUP FINGERPRINT
                // With type PIN, a correct PIN only moves to step 206, and the fingerprint scan
                // starts on the next PIN entered. With type NONE no check is made and the scan
                // starts with this PIN at once. For any other type the entry is ignored.
                if (authManager.getAuthentication().getAuthenticationType() == AuthenticationType.PIN) {//if user uses pin authentication
                    authOK = buildSerial != null ? authManager.getAuthentication().getDeviceAuthentication().authenticate(pin, buildSerial) : authManager.getAuthentication().getDeviceAuthentication().authenticate(pin);
                    if (!authOK) {
                        onAuthFailed();
                    } else { //PIN IS CORRECT
                        requestType = 206;
                        pinEntryView.clearText();
                        titleView.setText(getString(R.string.title_fingerprint_pin));
                        warningView.setText(getString(R.string.title_fingerprint_pin_description));
                    }
                }
                if (authManager.getAuthentication().getAuthenticationType() == AuthenticationType.NONE) { //user choose not to use authentication earlier
                    requestType = 206;
                    titleView.setText(getString(R.string.title_fingerprint_pin));
                    warningView.setText(getString(R.string.title_fingerprint_pin_description));
                    beginFingerprintAuth(pin);
                }
                break;
            case 206: //PIN ENTERED TO SETUP FINGERPRINT
                // The PIN passed to the connector is this entry, not the one checked at step 205.
                beginFingerprintAuth(pin);
                break;
            default:
                break;
        }
    }


    @Override
    public void onError(Integer code) {
        // Called by the view model after a failed save or register, and by the lockout path with
        // that code. The code is not read; the message depends only on operationType. Every call
        // ends with RESULT_FAILED after delaySeconds.
        pinEntryView.closeKeyboard();
        switch (operationType) {
            case 200: //DEFAULT START
                // Plain verification shows no status and only shortens the wait.
                delaySeconds = 1;
                break;
            case 201: //SETUP NEW PIN
            case 208: {
                showFailedStatus();
                warningView.setText(getString(R.string.msg_update_pin_failed));
            } break;
            case 204: //CHANGE PIN
                showFailedStatus();
                warningView.setText(getString(R.string.msg_change_pin_failed));
                break;
            case 205: //SETUP FINGERPRINT
                showFailedStatus();
                warningView.setText(getString(R.string.msg_enable_fingerprint_failed));
                break;
            case 206:
                showFailedStatus();
                warningView.setText(getString(R.string.msg_update_fingerprint_success));
                break;
            case 207: //REMOVE FINGERPRINT
                showFailedStatus();
                warningView.setText(getString(R.string.msg_disable_fingerprint_failed));
                break;
            default:
                break;
        }

        // The wait keeps the status icon and message on screen before the result is set and the
        // screen closes.
        new Handler().postDelayed(new Runnable() { // delay before closing the page
            @Override
            public void run() {
                Intent data = new Intent();
                setResult(AppConstants.RESULT_FAILED.intValue(), data);
                finish();
            }
        }, delaySeconds * 1000);
    }

    /**
     * Same delayed finish as onError, but with RESULT_OK.
     */
    @Override
    public void onSuccess() {
        // Runs after a successful save, register or key update; the shown message depends only on
        // operationType.
        pinEntryView.closeKeyboard();
        switch (operationType) {
            case 200: //DEFAULT START
                delaySeconds = 1;
                break;
            case 201: //SETUP NEW PIN
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_update_pin_success));
                break;
            case 204: //CHANGE PIN
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_change_pin_success));
                break;
            case 205: //SETUP FINGERPRINT
            case 206:
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_update_fingerprint_success));
                break;
            case 207: //REMOVE FINGERPRINT
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_disable_fingerprint_success));
                break;
            // First-time setup stores FirstTimeStartFlag false in the IntroSliderApp preferences
            // and opens MainActivity; the delayed block below still runs afterwards.
            case 208: {
                showSuccessStatus();
                warningView.setText(getString(R.string.msg_update_pin_success));

                //Save instruction page show flag
                final Context context = getApplicationContext();
                SharedPreferences sharedPref = context.getSharedPreferences(
                        "IntroSliderApp", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean("FirstTimeStartFlag", false);
                editor.apply();

                Intent i = new Intent(this, MainActivity.class);
                startActivity(i);
                finish();
            } break;
            default:
                break;
        }

        new Handler().postDelayed(new Runnable() { // delay before closing the page
            @Override
            public void run() {
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
            }
        }, delaySeconds * 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_module);
        // Turns off BaseActivity's authentication requirement for this screen.
        setAuthenticationRequired(Boolean.FALSE);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        // Null when no serial was saved; every credential call then uses the overload without a
        // serial.
        buildSerial = preferences.getString("BUILDSERIAL_UNIQUE_ID", null);

        toolbarTitle.setText(getString(R.string.title_authenticate));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving first-time setup (208) opens onboarding before closing; other flows
                // close without setting a result, so the caller gets RESULT_CANCELED.
                if(requestType == 208) {

                    Intent i = new Intent(AuthenticationDeviceActivity.this, OnBoardingActivity.class);
                    startActivity(i);
                }
                finish();
            }
        });

        // The session from the Application object; every authentication read and write on this
        // screen goes through it.
        authManager = ((QuaveviaApplication) getApplicationContext()).getSession();

        pinEntryView = findViewById(R.id.pin_entry_simple);
        statusIcon = findViewById(R.id.middle_icon);
        pinEntryView.setOnPinEnteredListener(this);
        // Stays hidden until the type check at the end of onCreate picks between the PIN pad and
        // the fingerprint reader.
        pinEntryView.setVisibility(View.GONE); //HIDE PIN ENTRY

        titleView = findViewById(R.id.title);
        warningView = findViewById(R.id.warning);
        descriptionView = findViewById(R.id.description_action);
        requestType = getIntent().getIntExtra("TYPE", 200);

        String title = getIntent().getStringExtra("TITLE");
        if (title == null) {
            title = getString(R.string.title_authenticate);
        }
        // Read once for the setup below; later callbacks read the type from authManager again.
        AuthenticationType authType = authManager.getAuthentication().getAuthenticationType();
        toolbarTitle.setText(title);

        // Each case fixes operationType for the screen's lifetime and sets the titles; only 200,
        // 201, 204 and 208 open the keyboard.
        switch (requestType) {
            case 200: {
                operationType = 200;
                pinEntryView.openKeyboard();
                titleView.setText(getString(R.string.msg_input_pin));
            } break;
            case 201: { //ENABLE PIN
                operationType = 201;
                pinEntryView.openKeyboard();
                toolbarTitle.setText(getString(R.string.title_activity_setting_setup_pin));
                getSupportActionBar().setTitle(getString(R.string.title_activity_setting_setup_pin)); // set custom ActionBar (change header title)
                titleView.setText(getString(R.string.msg_setup_pin));
                toolbar.setNavigationIcon(R.drawable.close_icon);
            } break;
            case 204: { //CHANGE PIN
                operationType = 204;
                pinEntryView.openKeyboard();
                toolbarTitle.setText(getString(R.string.title_activity_setting_change_pin));
                titleView.setText(getString(R.string.msg_input_pin));
                toolbar.setNavigationIcon(R.drawable.close_icon);
            } break;
            case 205: { //ENABLE FINGERPRINT
                operationType = 205;
                if (authType == AuthenticationType.PIN) {
                    titleView.setText(getString(R.string.msg_input_pin));
                } else {
                    titleView.setText(getString(R.string.title_fingerprint_pin));
                    warningView.setText(getString(R.string.title_fingerprint_pin_description));
                }
                toolbar.setNavigationIcon(R.drawable.close_icon);
                toolbarTitle.setText(getString(R.string.title_fingerprint_enable));
                toolbar.setNavigationIcon(R.drawable.close_icon);
                break;
            }
            // No prompt is set here; with a fingerprint type, initFingerprint below sets the
            // reader prompt.
            case 207: //REMOVE FINGERPRINT
                operationType = 207;
                toolbarTitle.setText(getString(R.string.title_fingerprint_disable));
                toolbar.setNavigationIcon(R.drawable.close_icon);
                break;
            case 208: {
                operationType = 208;
                pinEntryView.openKeyboard();
                toolbarTitle.setText(getString(R.string.title_activity_setting_setup_pin));
                getSupportActionBar().setTitle(getString(R.string.title_activity_setting_setup_pin)); // set custom ActionBar (change header title)
                titleView.setText(getString(R.string.msg_setup_pin));
                toolbar.setNavigationIcon(R.drawable.close_icon);
            } break;
            default:
                break;
        }
        authViewModel = new ViewModelProvider(this).get(DeviceSetupViewModel.class);

        // No authentication plus plain verification succeeds at once. PIN shows the pad, and
        // FINGERPRINT tries the reader with the pad as fallback. NONE with 201, 205 or 208 shows
        // the pad. NONE with 204, 207 or an unlisted code matches no branch, and the pad stays
        // hidden.
        if (authType == AuthenticationType.NONE && requestType == 200) { //IF DEFAULT PIN NOT SET
            setResult(RESULT_OK, new Intent());
            finish();
        } else if (authType == AuthenticationType.PIN) {
            pinEntryView.setVisibility(View.VISIBLE);
        } else if (authType == AuthenticationType.FINGERPRINT){
            if (authManager.getAuthentication().isFingerprintAvailable(this)) {
                // If init fails after initFingerprint has switched the UI, the PIN pad comes back
                // with the fallback title and the library error. The else branch gives the same
                // fallback when no fingerprint is available.
                Boolean result = initFingerprint();
                System.out.println("FINGERPRINT: " + result);

                if (!result) {
                    pinEntryView.setVisibility(View.VISIBLE);
                    titleView.setText(getResources().getString(R.string.title_fingerprint_input_pin));
                    statusIcon.setVisibility(View.GONE);
                    warningView.setText(getResources().getString(R.string.ERR_FINGERPRINT_LIBRARY));
                }
            } else {
                pinEntryView.setVisibility(View.VISIBLE);
                titleView.setText(getResources().getString(R.string.title_fingerprint_input_pin));
                statusIcon.setVisibility(View.GONE);
                warningView.setText(getResources().getString(R.string.ERR_FINGERPRINT_LIBRARY));
            }
        } else if (authType == AuthenticationType.NONE && requestType == 201) { //FIRST TIME ENABLE PIN
            pinEntryView.setVisibility(View.VISIBLE);
        } else if (authType == AuthenticationType.NONE && requestType == 205) { //FIRST TIME ENABLE Fingerprint
            pinEntryView.setVisibility(View.VISIBLE);
        } else if (authType == AuthenticationType.NONE && requestType == 208) { //FIRST TIME SETUP DEVICE
            pinEntryView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles FingerprintConnector errors. A rejected fingerprint while the device authentication
     * is of type FINGERPRINT takes one try off before onAuthFailed reads and saves it. For
     * example, 3 tries become 2, and at zero the app restarts.
     */
    @Override
    public void onError(int errorCode, CharSequence errString) {
        // Only flow 205 gets the not-recognized text, and onAuthFailed below may overwrite it.
        if (operationType == 205 && errorCode == FingerprintAuthentication.FINGERPRINT_ERROR_SET_FINGERPRINT) {
            warningView.setText(getString(R.string.fingerprint_not_recognized));
        }
        if (authManager.getAuthentication().getDeviceAuthentication() != null && errorCode == FingerprintAuthentication.FINGERPRINT_ERROR_SET_FINGERPRINT
                && authManager.getAuthentication().getDeviceAuthentication().getAuthenticationType() == AuthenticationType.FINGERPRINT) { //While in Fingerprint authentication
            authManager.getAuthentication().getDeviceAuthentication().setTryLeft(authManager.getAuthentication().getDeviceAuthentication().getRemainingTry()-1);
            onAuthFailed();
        }
        if (authManager.getAuthentication().getDeviceAuthentication() != null && errorCode == FingerprintAuthentication.FINGERPRINT_ERROR_LOCKOUT) { //TOO MANY ATTEMPTS

            // Code 7 (too many attempts): plain authentication (200) and removal (207) fall back
            // to PIN entry. Among the other operations only 205 reports failure through onError.
            if (operationType != 200 && operationType != 207) {
                if (operationType == 205) {
                    onError(FingerprintAuthentication.FINGERPRINT_ERROR_LOCKOUT);
                }
            } else {
                int retryTime = authManager.getAuthentication().getDeviceAuthentication().getRemainingTry();
                String errorMessage = String.format(ErrorMessages.getMessage(21020, this), retryTime);
                AppLog.log(Logger.ERROR, this.getClass(), errorMessage);

                // Removing before posting keeps a single pending locked message even when lockout
                // is reported again. The message appears 1.6 s later, after the PIN fallback is on
                // screen.
                warningView.removeCallbacks(fingerprintLockedRunnable);
                warningView.postDelayed(fingerprintLockedRunnable, 1600L);
                titleView.setText(getResources().getString(R.string.title_fingerprint_input_pin));
                statusIcon.setVisibility(View.GONE);
                pinEntryView.setVisibility(View.VISIBLE);
                pinEntryView.clearText();
                pinEntryView.openKeyboard();
                if (operationType == 207) {
                    // Turning removal into request 204 means a correct PIN next leads to the
                    // new-PIN setup with requestType 201, as in the PIN-based removal path.
                    requestType = 204;
                }
            }

        } else if (errorCode != FingerprintAuthentication.FINGERPRINT_ERROR_CANCELED) {
            // Cancel errors are ignored; other codes show the connector's text as an error on
            // warningView.
            warningView.setError(errString);
        }
    }

    @Override
    public void onPause() { //Turn off the listener while the app is in background
        super.onPause();
        // The check ensures fingerprintConnector exists before stopListening is called.
        if (fingerprintAvailable) {
            fingerprintConnector.stopListening();
        }
    }

    /**
     * Posted with a delay on lockout and removed on a fingerprint match, so a late locked message
     * cannot replace the success text.
     */
    Runnable fingerprintLockedRunnable = new Runnable() {
        @Override
        public void run() {
            warningView.setText(warningView.getResources().getString(R.string.fingerprint_locked));
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onResume() { //Resume the activity
        super.onResume();
        // For the FINGERPRINT path, onCreate only initialises the connector; the first onResume
        // after it starts listening.
        if (fingerprintAvailable) {
            if (fingerprintConnector.fingerprintSupported()) {
                fingerprintConnector.startListening();
            }
        }
    }

    /**
     * Resets both try counters to default_max_retries_time on every match. Flow 205 with type PIN
     * saves through updateKeys and finishes at once with RESULT_OK. Flow 207 with type FINGERPRINT
     * switches to the two-entry new-PIN setup. Otherwise the fingerprint authentication is
     * registered and ends through onSuccess or onError. With no device authentication, only step
     * 206 under type NONE registers.
     */
    @Override
    public void onAuthentication(FingerprintAuthentication fingerprintAuthentication) { //When Fingerprint authenticated successfully
        if (authManager.getAuthentication().getDeviceAuthentication() != null) {
            fingerprintAuthentication.setRemainingTry(getResources().getInteger(R.integer.default_max_retries_time));
            fingerprintAuthentication.setTryLeft(getResources().getInteger(R.integer.default_max_retries_time));
            warningView.setText(getString(R.string.fingerprint_success));
            descriptionView.setText("");
            warningView.removeCallbacks(fingerprintLockedRunnable);
            if (operationType == 205 && authManager.getAuthentication().getAuthenticationType() == AuthenticationType.PIN) {
                authViewModel.updateKeys(fingerprintAuthentication, this);
                setResult(RESULT_OK, new Intent());
                finish();
            } else if (operationType == 207 && authManager.getAuthentication().getAuthenticationType() == AuthenticationType.FINGERPRINT) {
                requestType = 201;
                pinEntryView.setVisibility(View.VISIBLE);
                pinEntryView.clearText();
                pinEntryView.openKeyboard();
                titleView.setText(getString(R.string.msg_setup_pin));
                statusIcon.setVisibility(View.GONE);
                warningView.setText("");
            } else {
                authViewModel.registerDevice(fingerprintAuthentication, this); //SAVE THE AUTHENTICATION AND SETUP DONE
            }
        } else if (requestType == 206 && authManager.getAuthentication().getAuthenticationType() == AuthenticationType.NONE) {
            fingerprintAuthentication.setRemainingTry(getResources().getInteger(R.integer.default_max_retries_time));
            fingerprintAuthentication.setTryLeft(getResources().getInteger(R.integer.default_max_retries_time));
            authViewModel.registerDevice(fingerprintAuthentication,this); //SAVE THE FINGERPRINT AND SETUP DONE
        }
    }
}
