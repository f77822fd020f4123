/*
 * Shows generated QR bitmaps to the app's camera through CameraStandIn.show and checks what each
 * screen does with them against AuthServer. On the add screen, a foreign QR is refused with a
 * toast. A provisioning QR then asks for its code, waits for the PIN check and adds the account
 * with the latest push token. On a card's QR screen, a timeout or another account's QR ends the
 * screen with a message, while the card's own request reaches the request dialog. bind and
 * scanOnFirstCard share the server and the one-slot result array that callbacks fill.
 */
package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.push.QuaveviaFirebaseMessageService;
import com.calsanix.quavevia.ui.add.AddAccountByQrActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.qrauthentication.QrAuthenticationActivity;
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

import java.time.Duration;
import java.util.List;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.auth.RegistrationViewModel;
import app.auth.RequestViewModel;
import camera.CameraStandIn;
import qrcode.QrCodeGenerator;
import stubs.server.AuthServer;
import util.ErrorMessages;

/** QR codes shown to the (stand-in) camera: provisioning on the add screen, sign-in on the QR screen. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    private QuaveviaApplication app;
    private AuthServer server;
    /**
     * One slot filled by callbacks with "ok" or an error code; bind clears it before each call.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        Screens.newProcessWithPin(app, "123456");
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the camera image so a later test's screen does not scan this one's last code.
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
        // Message 20010 is the refusal of a QR that is not a provisioning code.
        assertEquals(ErrorMessages.getMessage(20010, add), ShadowToast.getTextOfLatestToast());

        AuthServer.Provisioning provisioning = server.createProvisioning("alice");
        CameraStandIn.show(QrCodeGenerator.toBitmap(provisioning.qrText));
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cleared once the code dialog is up, so the camera no longer shows the provisioning code.
        CameraStandIn.show(null);
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) codeDialog.findViewById(R.id.editTextInput)).setText(provisioning.code);
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pinCheck = shadowOf(add).getNextStartedActivityForResult().intent;
        // A token arrives while the PIN check is open; the assertion below expects this newer
        // token as the registration id.
        Robolectric.buildService(QuaveviaFirebaseMessageService.class).create().get().onNewToken("push-token-2");
        // The PIN check is answered as approved without building its screen.
        shadowOf(add).receiveResult(pinCheck, Activity.RESULT_OK, new Intent());

        Screens.await(() -> !accounts().isEmpty());
        assertEquals(provisioning.accountId, accounts().get(0).getAccountInfo().getAccountId());
        assertEquals("push-token-2", AccountManager.getInstance(app).getDeviceInfoLiveData().getValue().getRegistrationId());

        // A new process, unlocked, that binds before its loaded device info has reached the main thread.
        Screens.newProcess();
        app.initSession();
        // Authenticates the device directly, as an unlocked process would be.
        app.getSession().getAuthentication().getDeviceAuthentication().authenticate("123456");
        String bob = bind("bob");
        // Index 1: alice, loaded from storage, comes first and bob is added after her.
        assertEquals(bob, accounts().get(1).getAccountInfo().getAccountId());
    }

    /** Binds a new account of the stand-in server as the add screen does; returns its id. */
    private String bind(String user) throws Exception {
        AuthServer.Provisioning p = server.createProvisioning(user);
        result[0] = null;
        // authorizeOtpAccount takes the scanned QR text and the code directly, as the add screen
        // hands them on.
        new RegistrationViewModel(app).authorizeOtpAccount(p.qrText, p.code, "", new OperationCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(Integer code) { result[0] = code; }
        });
        Screens.await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        return p.accountId;
    }

    /** Shows a QR text (null: none) to the QR screen opened from the first card and hands its result to MainActivity. */
    private void scanOnFirstCard(MainActivity main, String qrText) throws Exception {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonQr).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // Set before the QR screen is built so its first camera frame already holds the code, or
        // nothing.
        CameraStandIn.show(qrText == null ? null : QrCodeGenerator.toBitmap(qrText));
        QrAuthenticationActivity qr = Robolectric.buildActivity(QrAuthenticationActivity.class, scan).setup().get();
        if (qrText == null) {
            // With nothing to scan, two minutes of looper time let the screen's scan timeout end
            // it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        }
        Screens.await(qr::isFinishing);
        // Returns the QR screen's result to MainActivity as the framework would.
        shadowOf(main).receiveResult(scan, shadowOf(qr).getResultCode(), shadowOf(qr).getResultIntent());
    }

    @Test
    public void signInQrReachesTheApprovalForTheCardsAccountWhileTimeoutAndAnotherAccountsQrEndTheScreen() throws Exception {
        // alice is bound first, so her card is at position 0, the one scanOnFirstCard opens.
        String alice = bind("alice");
        String bob = bind("bob");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        scanOnFirstCard(main, null);
        // 20035 follows the timeout; 20034 follows bob's code scanned on alice's card.
        assertEquals(ErrorMessages.getMessage(20035, main), ShadowToast.getTextOfLatestToast());
        scanOnFirstCard(main, server.createRequest(bob, AuthServer.QR).qrText);
        assertEquals(ErrorMessages.getMessage(20034, main), ShadowToast.getTextOfLatestToast());

        AuthServer.Request request = server.createRequest(alice, AuthServer.QR);
        scanOnFirstCard(main, request.qrText);
        Screens.await(() -> main.getSupportFragmentManager().findFragmentByTag("REQUEST_DIALOG") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("REQUEST_DIALOG"));
        // A ViewModelProvider on main returns the activity's own RequestViewModel, so these values
        // are what the dialog shows.
        RequestViewModel requests = new ViewModelProvider(main).get(RequestViewModel.class);
        assertEquals(request.id, requests.getRequestInfoLiveData().getValue().getRequestId());
        assertEquals(alice, requests.getAccountLiveData().getValue().getAccountInfo().getAccountId());
    }
}
