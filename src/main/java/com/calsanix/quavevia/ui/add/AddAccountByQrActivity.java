/*
 * Adds an account by scanning a provisioning QR code with the camera. Each resume builds a
 * CameraController with a 250dp framing square, and pause or destroy releases it. Scan results
 * reach onScanResult, which accepts only text QR payloads of the form prefix|value with the prefix
 * matching "Quavevia". An accepted scan stores the payload and opens a dialog for the provisioning
 * code. From there, the inherited authentication flow leads to onActivityResult. That step finds a
 * registration ID and calls authorizeOtpAccount with the payload, the code and the ID. Success
 * shows a dialog that returns to the main screen after AppConstants.DELAY_MS.
 */
package com.calsanix.quavevia.ui.add;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.ViewModelProvider;

import base.BaseActivity;
import app.account.OperationCallback;
import camera.CameraController;
import auth.ConfigManager;
import ui.approval.StatusDialog;
import util.ErrorMessages;
import listener.StringCallback;
import scanner.ScanListener;
import token.TokenFetcher;
import com.google.zxing.Result;
import util.AppConstants;
import util.ToastHelper;
import app.auth.RegistrationViewModel;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

import com.quavevia.module.device.DeviceInfo;
import com.google.android.material.textfield.TextInputLayout;
import com.calsanix.quavevia.hardware.camera.ViewfinderView;
import com.calsanix.centagatecloud.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Activity for adding an account by scanning a provisioning QR code.
 */
public class AddAccountByQrActivity extends BaseActivity implements DialogInterface.OnKeyListener, ScanListener {
    /**
     * Replaced with a fresh ProcessCameraProvider future on each onResume.
     */
    private com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Created in onResume and released in both onPause and onDestroy. Methods that use it
     * therefore assume onResume has already run.
     */
    private CameraController cameraController;
    private RegistrationViewModel viewModel;
    private ConfigManager tokenStore;

    /**
     * Holds the whole display text of the accepted QR code, set in onScanResult and read in
     * onActivityResult.
     */
    private String scannedPayload;
    /**
     * Package-private and never assigned in this class. onActivityResult sends whatever value it
     * holds as the provisioning code.
     */
    String provisioningCode;

    private PreviewView previewView;
    private ViewfinderView viewfinderView;
    /**
     * Fixed at FALSE, so the viewfinder-hiding branch in onPause does not run.
     */
    private final Boolean hideViewfinderOnPause = Boolean.FALSE;

    /**
     * Set once a valid code has been accepted. From then on, onScanResult returns early, so later
     * scans cannot replace the payload or open a second dialog; nothing in this class sets it back
     * to false.
     */
    boolean provisionDialogShown = false;

    private EditText descriptionField;

    /**
     * Static, taking the activity explicitly; the positive and negative listeners also receive it,
     * so they can act on its state. The dialog view comes from layout_alert_sms, with the
     * provisioning-code title used as both the heading and the input hint.
     */
    static void showProvisionDialog(final AddAccountByQrActivity activity) {
        String buttonPositive = activity.getResources().getString(R.string.action_add);
        DialogInterface.OnClickListener onClickListener = new QrPositiveClickListener(activity);

        String buttonNegative = activity.getResources().getString(R.string.cancel);
        DialogInterface.OnClickListener onNegativeClickListener = new QrNegativeClickListener(activity);

        View textInput = LayoutInflater.from(activity).inflate(R.layout.layout_alert_sms, null, false);
        TextView lblTitle = textInput.findViewById(R.id.lbltitle);
        TextView lblMessage = textInput.findViewById(R.id.lblmessage);
        TextInputLayout textInputLayout = textInput.findViewById(R.id.textInputLayout);

        lblTitle.setText(activity.getResources().getString(R.string.title_provision_code));
        lblMessage.setText(activity.getResources().getString(R.string.sms_code));
        textInputLayout.setHint(activity.getResources().getString(R.string.title_provision_code));

        // setCancelable(false) means back or an outside tap cannot close the dialog; the user has
        // to choose add or cancel.
        android.app.AlertDialog.Builder builder = (new android.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme))
                .setView(textInput)
                .setPositiveButton(buttonPositive, onClickListener)
                .setNegativeButton(buttonNegative, onNegativeClickListener)
                .setCancelable(false);
        android.app.AlertDialog alertDialog = builder.create();
        // The window exists once create has run, so the soft input mode is set before show. This
        // brings up the keyboard for the code field as the dialog appears.
        alertDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK for the inherited authentication request continues. By then,
        // scannedPayload must already hold the accepted scan.
        if (requestCode == REQUEST_AUTHENTICATION && resultCode == RESULT_OK) {
            WeakReference<AddAccountByQrActivity> weakActivity = new WeakReference<>(this);
            Activity activity = weakActivity.get();

            if (activity != null) {
                StatusDialog loadingDialog = new StatusDialog(this, "LOADING_DIALOG", 0);
                loadingDialog.showLoading(getString(R.string.msg_processing), getString(R.string.msg_process_provisioning));
                loadingDialog.show();

                // The full scanned text, prefix included, is sent with the provisioning code typed
                // in the dialog.
                String registrationID = "";

                DeviceInfo deviceInfo = null;

                if (viewModel.getDeviceInfo().getValue() != null) {
                    deviceInfo = viewModel.getDeviceInfo().getValue();
                }

                // The registration ID comes from the device info if it is non-empty, then from the
                // stored FCM token, then from a blocking fetchToken call.
                if (deviceInfo != null && deviceInfo.getRegistrationId() != null && !deviceInfo.getRegistrationId().isEmpty()) {
                    registrationID = viewModel.getDeviceInfo().getValue().getRegistrationId();
                } else {
                    try {
                        registrationID = tokenStore.getFcmToken().isEmpty() ? fetchToken() : tokenStore.getFcmToken();
                    } catch (Exception e) {
                        // If fetching the token throws, the loading dialog is replaced by the
                        // token-registration failure and authorization is never attempted.
                        loadingDialog.dismiss();
                        StatusDialog failedDialog = new StatusDialog(this, "PROVISIONING_FAILED", 0);
                        failedDialog.showFailure(getString(com.quavevia.module.R.string.ERR_TOKEN_REGISTER_FAILED));
                        failedDialog.show();

                        return;
                    }
                }

                viewModel.authorizeOtpAccount(scannedPayload, provisioningCode, registrationID, new OperationCallback() {
                    @Override
                    public void onError(Integer errorCode) {
                        loadingDialog.dismiss();
                        StatusDialog failedDialog = new StatusDialog(AddAccountByQrActivity.this, "PROVISIONING_FAILED", 0);
                        // ErrorMessages turns the returned code into the text shown in the failure
                        // dialog.
                        failedDialog.showFailure(ErrorMessages.getMessage(errorCode, AddAccountByQrActivity.this));
                        failedDialog.show();
                    }

                    @Override
                    public void onSuccess() {
                        loadingDialog.dismiss();
                        StatusDialog statusDialog = new StatusDialog(AddAccountByQrActivity.this, "LOADING_DIALOG", 0);
                        statusDialog.showApproveButton(getResources().getString(R.string.msg_add_account_success));
                        statusDialog.show();

                        // This single-run Timer closes the success dialog and navigates to the
                        // main screen after AppConstants.DELAY_MS. It then cancels itself so its
                        // thread ends.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                statusDialog.dismiss();
                                navigateToMain(AddAccountByQrActivity.this);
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
        setContentView(R.layout.activity_add_account_qr);

        toolbarTitle.setText(getString(R.string.title_qr_add));

        previewView = findViewById(R.id.activity_main_previewView);
        viewfinderView = findViewById(R.id.viewfinder_view);
        tokenStore = new ConfigManager(getApplicationContext());

        // Disabled, with no cursor and no key listener, so the description field can only display
        // text and cannot be edited.
        descriptionField = findViewById(R.id.editTextDescription);
        descriptionField.setEnabled(false);
        descriptionField.setCursorVisible(false);
        descriptionField.setKeyListener(null);
        descriptionField.setBackgroundColor(Color.TRANSPARENT);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The view model is scoped to this activity, so it supplies the device info read later in
        // onActivityResult.
        viewModel = new ViewModelProvider(this).get(RegistrationViewModel.class);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        cameraController.release();
    }

    /**
     * Lets a dialog that uses this listener close on back or menu. The key is consumed so the
     * activity does not also handle it.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Focus and camera keys are swallowed. The volume keys zoom the camera in (up) or out
        // (down) instead of changing volume. Any other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraController.zoom(true);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraController.zoom(false);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onPause() {
        if (hideViewfinderOnPause) {
            viewfinderView.setVisibility(View.INVISIBLE);
        }
        // The camera is released on every pause; onResume builds a new controller, so the camera
        // is only held while the activity is in the foreground.
        cameraController.release();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new provider future and controller are made on each resume, replacing the ones
        // released in onPause.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraController = new CameraController(this, cameraProviderFuture, previewView);
        viewfinderView.setCameraXManager(cameraController);

        int widthDp = 250;
        int heightDp = 250;

        // applyDimension multiplies dp by the screen density. For example, at density 2.0 both
        // sides become 500 px, giving a 500 by 500 framing square.
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDp, getResources().getDisplayMetrics());
        int heightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, getResources().getDisplayMetrics());

        // setFramingRect takes height before width. Both are equal here, so swapping them changes nothing
        // yet.
        cameraController.setFramingRect(heightPx, widthPx);
        // This activity is passed as the ScanListener, so decoded results arrive in onScanResult.
        cameraController.start(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();

        return true;
    }

    @Override
    public void onScanResult(final Result scanResult) {
        // The handling is posted to the UI thread because it touches views and shows dialogs and
        // toasts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The viewfinder is refreshed for every result, even one that is then ignored
                // because the dialog was already shown.
                if (viewfinderView != null) {
                    viewfinderView.refresh();
                }

                if (provisionDialogShown) { return; }

                final ParsedResult[] barcode = new ParsedResult[1];

                // Only results whose format name equals QR_CODE, ignoring case, are handled; any
                // other format or a null result is dropped with no toast.
                if (scanResult != null && scanResult.getBarcodeFormat().toString().compareToIgnoreCase("QR_CODE") == 0) {
                    barcode[0] = ResultParser.parseResult(scanResult);

                    // Only plain-text QR payloads are accepted
                    if (barcode[0].getType() == ParsedResultType.TEXT)
                    {
                        // Newlines are stripped, then the text is split on a literal "|" with
                        // limit -1 so trailing empty fields count. "Quavevia|abc123" gives 2
                        // parts and passes. "Quavevia|abc123|" gives 3 and is rejected. The
                        // prefix match ignores case.
                        String[] sourceStrArray = barcode[0].getDisplayResult().replace("\n", "").split(Pattern.quote("|"), -1);

                        if (sourceStrArray.length == 2 && sourceStrArray[0].compareToIgnoreCase("Quavevia") == 0) {
                            // The whole display text is stored, newlines and prefix included, not
                            // just the field after the separator.
                            AddAccountByQrActivity.this.scannedPayload = barcode[0].getDisplayResult();
                            // The flag is set before the dialog is shown, so a scan that arrives
                            // meanwhile hits the early return above.
                            AddAccountByQrActivity.this.provisionDialogShown = true;
                            AddAccountByQrActivity.showProvisionDialog(AddAccountByQrActivity.this);
                        } else {
                            // A text payload with the wrong prefix or field count gets the same
                            // error message as a non-text QR code.
                            ToastHelper.show(AddAccountByQrActivity.this,
                                    ErrorMessages.getMessage(20010, AddAccountByQrActivity.this),
                                    Toast.LENGTH_SHORT, -1);
                        }
                    } else {
                        ToastHelper.show(AddAccountByQrActivity.this,
                                ErrorMessages.getMessage(20010,  AddAccountByQrActivity.this),
                                Toast.LENGTH_SHORT, -1);
                    }
                }
            }
        });
    }

    @Override
    public void onScanError(String errorMessage) {
    }

    /**
     * Exceptions from TokenFetcher are logged and rethrown so onActivityResult can show the
     * token-registration failure dialog. The semaphore is released when the token arrives (from
     * TokenFetcher's own thread), so this waits for it.
     */
    private String fetchToken() throws Exception {
        String fcmToken = null;

        // With zero initial permits, acquire below waits until onResult releases one.
        Semaphore tokenSemaphore = new Semaphore(0);
        // The token is passed between threads through an AtomicReference that starts as "". The
        // value returned is whatever onResult stored, null included.
        final AtomicReference<String> fcmTokenRef = new AtomicReference<>("");

        try {
            TokenFetcher tokenFetcher = new TokenFetcher(AddAccountByQrActivity.this);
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
