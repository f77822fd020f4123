package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.add.AddAccountByQrActivity;
import com.quavevia.module.account.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.auth.DeviceSetupViewModel;
import camera.CameraStandIn;
import qrcode.QrCodeGenerator;
import stubs.server.AuthServer;
import util.ErrorMessages;

/** QR codes shown to the (stand-in) camera: provisioning on the add screen, sign-in on the QR screen. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private QuaveviaApplication app;
    private AuthServer server;
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        for (Field f : new Field[]{AccountManager.class.getDeclaredField("instance"),
                ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
        app.initSession();
        new DeviceSetupViewModel(app).setPin("123456", new OperationCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError2(Integer code) { result[0] = code; }
        });
        Screens.await(() -> result[0] != null);
        server = new AuthServer();
        server.start(AuthServer.DEFAULT_PORT);
    }

    @After
    public void tearDown() {
        server.stop();
        CameraStandIn.show(null);
    }

    private List<Account> accounts() {
        return AccountManager.getInstance(app).getAccountsLiveData().getValue();
    }

    @Test
    public void provisioningQrScannedAddsTheAccountAfterAnotherQrIsRefused() throws Exception {
        CameraStandIn.show(QrCodeGenerator.toBitmap("Other|abc"));
        AddAccountByQrActivity add = Robolectric.buildActivity(AddAccountByQrActivity.class).setup().get();
        Screens.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(ErrorMessages.getMessage(20010, add), ShadowToast.getTextOfLatestToast());

        AuthServer.Provisioning provisioning = server.createProvisioning("alice");
        CameraStandIn.show(QrCodeGenerator.toBitmap(provisioning.qrText));
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        CameraStandIn.show(null);
        AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nameDialog.findViewById(R.id.editTextInput)).setText(provisioning.code);
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pinCheck = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pinCheck, Activity.RESULT_OK, new Intent());

        Screens.await(() -> !accounts().isEmpty());
        assertEquals(provisioning.accountId, accounts().get(0).getAccountInfo().getAccountId());
    }
}
