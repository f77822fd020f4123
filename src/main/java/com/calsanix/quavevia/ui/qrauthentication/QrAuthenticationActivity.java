/*
 * Scans a QR code through a CameraX-backed CameraController and reports the outcome to the calling
 * activity with setResult. onCreate reads the AccountID and Timeout extras; if Timeout is not -1,
 * it posts this activity as a Runnable, and run() then returns code 20035. onScanResult works on
 * the UI thread and accepts only a QR_CODE that parses as text with exactly three "|"-separated
 * fields. If the first field equals accountId, it returns code 0 with AccountID and QRCode extras;
 * otherwise it returns 20034. A new camera controller is created in each onResume and released in
 * onPause.
 */
package com.calsanix.quavevia.ui.qrauthentication;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;

import scanner.ScanListener;

import com.calsanix.quavevia.hardware.camera.ViewfinderView;
import com.calsanix.centagatecloud.R;
import com.quavevia.module.log.Logger;

import java.util.regex.Pattern;

import camera.CameraController;

import logging.AppLog;

import base.BaseActivity;

import util.ToastHelper;

import util.ErrorMessages;

import com.google.zxing.Result;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

public class QrAuthenticationActivity extends BaseActivity
        implements ScanListener, DialogInterface.OnKeyListener, Runnable {
    /**
     * Constant false, so onPause leaves the viewfinder visible.
     */
    private final Boolean hideViewfinderOnPause = false;
    /**
     * Camera and viewfinder objects.
     */
    private CameraController cameraManager;
    /**
     * Given the current controller in onResume, and refreshed on every scan callback.
     */
    private ViewfinderView viewfinderView;
    private PreviewView previewView;
    /**
     * A new future is obtained on each resume and handed to that resume's controller.
     */
    private com.google.common.util.concurrent.ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * The value the first QR field must equal. If it is null, no scan can succeed, and every
     * three-field text QR returns 20034.
     */
    private String accountId;
    /**
     * Delay in milliseconds for postDelayed; -1 disables the timeout.
     */
    private int timeout;
    private Handler handler;
    /**
     * True only between posting the timeout and removing it. It guards each removeCallbacks call.
     */
    private boolean timeoutScheduled;

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning false lets any dialog using this listener handle keys in its default way.
        return false;
    }

    /**
     * Cancels a pending timeout, then returns errorCode in QRResultCode. The result code is always
     * RESULT_OK, so callers must read the extra to tell success from failure.
     */
    private void finishWithResult(int errorCode) {

        if (timeoutScheduled && handler != null) {
            try {
                handler.removeCallbacks(this);
                timeoutScheduled = false;

            } catch (Exception e) {
                AppLog.log(Logger.ERROR, getClass(), "Exception: " + e);
            }
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("QRResultCode", errorCode);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void run() {
        // Runs when the posted timeout elapses without a matching scan.
        finishWithResult(20035);
    }

    @Override
    public void onScanText(String barcode) {

    }

    @Override
    public void onScanResult(final Result scanResult) {
        // Moved to the UI thread because the handler refreshes views and may finish the activity.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (viewfinderView != null) {
                    viewfinderView.refresh();
                }
                if (scanResult != null) {
                    // Other barcode formats are ignored and scanning goes on.
                    if (scanResult.getBarcodeFormat().toString().compareToIgnoreCase("QR_CODE") == 0) {
                        ParsedResult results = ResultParser.parseResult(scanResult);

                        // A QR that does not parse as plain text shows a toast and leaves the
                        // scanner running.
                        if (results.getType() != ParsedResultType.TEXT) {
                            ToastHelper.show(QrAuthenticationActivity.this,
                                    ErrorMessages.getMessage(20010, QrAuthenticationActivity.this),
                                    Toast.LENGTH_SHORT, -1);
                            return;
                        }

                        String myKadQrString = results.getDisplayResult();
                        // Newlines are removed before splitting, so a payload wrapped over several
                        // lines still yields its fields.
                        myKadQrString = myKadQrString.replace("\n", "");
                        // Pattern.quote is needed because "|" means alternation in a regex. A
                        // limit of -1 keeps trailing empty fields, so "A|B|" gives three fields:
                        // "A", "B" and "".
                        String[] myKadQrArrayList = myKadQrString.split(Pattern.quote("|"), -1);

                        // A payload with the wrong number of fields is ignored without a message,
                        // and scanning continues.
                        if (myKadQrArrayList.length != 3) {
                            return;
                        }

                        // For example, with accountId "abc", the payload "abc|x|y" succeeds, and
                        // "xyz|x|y" ends with 20034.
                        if (accountId != null && accountId.equals(myKadQrArrayList[0])) {
                            if (timeoutScheduled && handler != null) {
                                try {
                                    handler.removeCallbacks(QrAuthenticationActivity.this);
                                    timeoutScheduled = false;

                                } catch (Exception e) {
                                    AppLog.log(Logger.ERROR, getClass(), "Exception: " + e);
                                }
                            }
                            Intent resultIntent = new Intent();
                            resultIntent.putExtra("QRResultCode", 0);
                            resultIntent.putExtra("AccountID", accountId);
                            // Returns the full display text, including any newlines removed for
                            // the field check.
                            resultIntent.putExtra("QRCode", results.getDisplayResult());
                            setResult(Activity.RESULT_OK, resultIntent);
                            finish();
                        } else {
                            finishWithResult(20034);
                        }

                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_authentication);
        toolbarTitle.setText(getString(R.string.title_activity_qr_authentication));

        previewView = findViewById(R.id.qr_auth_scanner_previewview);
        viewfinderView = findViewById(R.id.qr_auth_scanner_viewfinder_view);

        timeoutScheduled = false;
        Intent intent = getIntent();
        if (intent != null) {
            accountId = intent.getStringExtra("AccountID");
            timeout = intent.getIntExtra("Timeout", -1);
        }
        // getIntExtra gives -1 when the extra is absent, so no timeout is scheduled in that case.
        if (timeout != -1) {
            handler = new Handler();
            timeoutScheduled = true;
            // run() fires after timeout milliseconds unless one of the finishing paths removes it
            // first.
            handler.postDelayed(this, timeout);
        }

        toolbar.setNavigationIcon(getDrawable(R.drawable.close_icon));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes without setResult, so the caller receives RESULT_CANCELED and no
                // QRResultCode. A pending timeout is then removed in onDestroy.
                finish();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.qr_authentication, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A timeout still pending when the screen is closed another way is dropped with it.
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        // cameraManager is created in onResume and released at each pause; this releases the last.
        cameraManager.release();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // The volume keys switch the torch on or off. Returning true consumes them, so the
                // volume does not change.
                cameraManager.setTorch(true);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.setTorch(false);
                return true;

            // Camera and focus keys are consumed with no action.
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }

        if (id == android.R.id.home) {

            // The home path cancels the timeout before finishing, as finishWithResult does, but
            // sets no result.
            if (timeoutScheduled && handler != null) {
                try {
                    handler.removeCallbacks(this);
                    timeoutScheduled = false;

                } catch (Exception e) {
                    AppLog.log(Logger.ERROR, getClass(), "Exception: " + e);
                }
            }
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hideViewfinderOnPause) {
            viewfinderView.setVisibility(View.INVISIBLE);
        }
        // Balances the controller created in the matching onResume.
        cameraManager.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new provider future and controller are made on each resume, replacing the one released
        // at the last pause.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        cameraManager = new CameraController(QrAuthenticationActivity.this, cameraProviderFuture, previewView);
        viewfinderView.setCameraXManager(cameraManager);

        // 250 dp is converted to pixels by multiplying by the display density, so at density 3.0
        // the value is 750 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
                getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250,
                getResources().getDisplayMetrics());
        // The arguments are passed as height, then width. Both are 250 dp here, so the order has
        // no effect.
        cameraManager.setFramingRect(height, width);

        // Started last, after the viewfinder has the controller and the framing rect is set.
        cameraManager.start(QrAuthenticationActivity.this);
    }
}
