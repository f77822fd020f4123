/*
 * Feeds server-built push payloads straight into QuaveviaFirebaseMessageService.onMessageReceived
 * and checks what the app makes of them: notifications, the request bar on the first card, the
 * request dialog, and the server's recorded status. Before MainActivity is built, setUp resets the
 * singletons, sets PIN 123456, starts AuthServer, registers a push token, binds alice and fixes a
 * GPS location. The open, decide and push helpers share main, the service and the volatile result
 * slot. Every wait runs through Screens.await so background work can post back to the main looper.
 * Other payloads remove accounts, destroy the device or show a code.
 */
package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.notification.QuaveviaMessageService;
import com.calsanix.quavevia.push.QuaveviaFirebaseMessageService;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.splash.SplashActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.auth.RegistrationViewModel;
import app.request.AuthRequestStore;
import app.request.PendingRequest;
import auth.ConfigManager;
import iaik.pkcs.pkcs11.wrapper.PKCS11Implementation;
import stubs.server.AuthServer;

/**
 * Pushes from the stand-in server handed to the push service as delivery would, and what the account list
 * does with them: requests shown on the card, approved after the PIN check or rejected, and the code messages.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private QuaveviaApplication app;
    private AuthServer server;
    /**
     * Kept so a test can recreate or pause the activity; after recreate, main must be read from it
     * again because a new instance is made.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private QuaveviaFirebaseMessageService service;
    private String alice;
    /**
     * Set by the shared callback, possibly off the test thread: "ok" on success or the error code;
     * awaitResult clears it after each check.
     */
    private volatile Object result;
    private final OperationCallback callback = new OperationCallback() {
        public void onSuccess() { result = "ok"; }
        public void onError(Integer code) { result = code; }
    };

    @Before
    public void setUp() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        // AuthRequestStore is a static singleton; clearing its instance makes getInstance build a
        // new store, so requests from an earlier test don't appear here.
        Field store = AuthRequestStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Screens.newProcessWithPin(app, "123456");
        server = Screens.startServer();
        service = Robolectric.buildService(QuaveviaFirebaseMessageService.class).create().get();
        // Given before bind, which passes the push token read back from ConfigManager to
        // authorizeAccount.
        service.onNewToken("token-1");
        alice = bind("alice");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // Longitude 101.7 and latitude 3.1; approvals are expected to report them as "101.7,3.1",
        // longitude first.
        here.setLongitude(101.7);
        here.setLatitude(3.1);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Lets the freshly built activity draw the bound account's card before the tests look for
        // position 0.
        idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void awaitResult() throws InterruptedException {
        Screens.await(() -> result != null);
        assertEquals("ok", result);
        // Reset so the next awaitResult waits for a new callback instead of passing on this one.
        result = null;
    }

    private String bind(String user) throws Exception {
        AuthServer.Provisioning p = server.createProvisioning(user);
        new RegistrationViewModel(app).authorizeAccount(user, p.code, new ConfigManager(app).getFcmToken(), callback);
        awaitResult();
        return p.accountId;
    }

    private static void idle() {
        // 100 ms of looper time: enough for posted UI updates, unlike idle(), which runs only
        // tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private int notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    private void push(Map<String, String> data) {
        // Calls the service directly with a RemoteMessage carrying just the data map, the part
        // these payloads use; idling afterwards lets the list and notification updates it posted
        // take effect.
        service.onMessageReceived(new RemoteMessage.Builder("server").setData(data).build());
        idle();
    }

    private View card() {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The card at adapter position 0 is the first bound account, alice in every test here.
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private DialogFragment requestDialog() {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("REQUEST_DIALOG");
    }

    /** A pushed request opened as the user would: its bar on the card, or for QR the code scanned on the card's QR screen. */
    private void open(AuthServer.Request r) throws Exception {
        if (AuthServer.QR.equals(r.method)) {
            card().findViewById(R.id.buttonQr).performClick();
            // The QR screen itself is not built; its result is handed back as a scan of r.qrText
            // with result code 0 for alice's account.
            Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
            shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("QRResultCode", 0)
                    .putExtra("AccountID", alice).putExtra("QRCode", r.qrText));
        } else {
            card().findViewById(R.id.authentication_layout).performClick();
        }
        if (AuthServer.AUDIO_PASS.equals(r.method)) {
            // No headset yet: the app asks for the token, then plugging it in opens the token PIN dialog.
            Screens.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            // State 1 in ACTION_HEADSET_PLUG means plugged in.
            app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
            idle();
            AlertDialog tokenPin = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) tokenPin.findViewById(R.id.editTextInput)).setText(PKCS11Implementation.USER_PIN);
            tokenPin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Every method ends in the same request dialog, found by its fragment tag.
        Screens.await(() -> requestDialog() != null);
    }

    /** Approves (after the device PIN check) or rejects the open request; returns the status dialog's title once it tells the outcome. */
    private String decide(AuthServer.Request r, boolean approve) throws Exception {
        requestDialog().getDialog().findViewById(approve ? R.id.btn_approve : R.id.btn_reject).performClick();
        if (approve) {
            // Approving starts the device PIN check for a result; it is built from that intent,
            // answered with PIN 123456, and its code and data returned to main as the framework
            // would.
            Intent check = shadowOf(main).getNextStartedActivityForResult().intent;
            AuthenticationDeviceActivity pin = Robolectric.buildActivity(AuthenticationDeviceActivity.class, check).setup().get();
            Screens.typePin(pin, "123456");
            Screens.await(() -> { idle(); return pin.isFinishing(); });
            shadowOf(main).receiveResult(check, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        }
        if (approve && AuthServer.SOFT_CERT.equals(r.method)) {
            // The approval page opens in the browser; this test plays the browser.
            Intent[] page = new Intent[1];
            Screens.await(() -> {
                Intent i = shadowOf(app).getNextStartedActivity();
                // Intents are consumed as they are read; only an ACTION_VIEW one is kept, and the
                // loop stops at the first.
                page[0] = i != null && Intent.ACTION_VIEW.equals(i.getAction()) ? i : page[0];
                return page[0] != null;
            });
            // Loading the approval page with a plain GET is the browser's part; the status check
            // in the test then shows its effect.
            assertEquals(200, ((HttpURLConnection) new URL(page[0].getDataString()).openConnection()).getResponseCode());
        }
        String outcome = main.getString(approve ? R.string.msg_request_approved : R.string.msg_request_rejected);
        // Waits for the title rather than any dialog, since a progress or earlier dialog may be
        // the latest one meanwhile.
        Screens.await(() -> outcome.equals(statusTitle()));
        return statusTitle();
    }

    private static String statusTitle() {
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        // Null when the latest dialog has no title_text view, so the equals in decide keeps
        // polling.
        return title == null ? null : title.getText().toString();
    }

    @Test
    public void pushedRequestsOfEachMethodApprovedWithTheLocationOrRejected() throws Exception {
        // Four methods times approve and reject: eight requests in a row on the same card, each of
        // which must clear before the next.
        for (String method : new String[] {AuthServer.CR, AuthServer.SOFT_CERT, AuthServer.QR, AuthServer.AUDIO_PASS}) {
            for (boolean approve : new boolean[] {true, false}) {
                AuthServer.Request r = server.createRequest(alice, method);
                int notified = notifications();
                push(r.pushData);
                // Counting from the current total, so each push must add exactly one notification
                // to those left by earlier rounds.
                assertEquals(method, notified + 1, notifications());
                assertEquals(method, View.VISIBLE, card().findViewById(R.id.card_lay_req).getVisibility());
                open(r);
                if (approve && AuthServer.CR.equals(method)) {
                    // Turned while the request is shown: the screen and its request dialog come back.
                    controller.recreate();
                    main = controller.get();
                    idle();
                }
                String title = decide(r, approve);
                if (approve && AuthServer.AUDIO_PASS.equals(method)) {
                    // The headset plugged in again once the request is approved asks for no token PIN.
                    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
                    idle();
                    // The title is unchanged, so no token PIN dialog replaced the status dialog.
                    assertEquals(title, statusTitle());
                }
                assertEquals(method, approve ? AuthServer.APPROVED : AuthServer.REJECTED, server.status(r.id));
                assertEquals(method, main.getString(approve ? R.string.msg_request_approved : R.string.msg_request_rejected), title);
                // The location is only recorded on approval; a rejection leaves it null.
                assertEquals(method, approve ? "101.7,3.1" : null, r.location);
                // Gives the card time to hide the request bar before the next round pushes again.
                idle();
                assertEquals(method, View.GONE, card().findViewById(R.id.card_lay_req).getVisibility());
            }
        }
    }

    @Test
    public void expiredRequestsLeaveTheListAndAnUnknownAccountsOrMalformedPushIsIgnored() throws Exception {
        // Stored as the push service does, three minutes before the list is drawn.
        PendingRequest old = new PendingRequest();
        old.setAccountId(alice);
        old.setType(1);
        old.setSessionCode("0123456789abcdef");
        // 180000 ms, three minutes, older than the list keeps; after idle the bar stays hidden and
        // the store is emptied.
        old.setTimestamp(System.currentTimeMillis() - 180_000);
        AuthRequestStore.getInstance(app).add(old);
        idle();
        assertEquals(View.GONE, card().findViewById(R.id.card_lay_req).getVisibility());
        assertTrue(AuthRequestStore.getInstance(app).getRequests().getValue().isEmpty());

        Map<String, String> unknown = new HashMap<>(server.createRequest(alice, AuthServer.CR).pushData);
        // A well-formed request for an account id the app doesn't hold.
        unknown.put("accountid", "no-such-account");
        push(unknown);
        // A push without its type, or with no space before the comma, is dropped by either push service.
        Map<String, String> noType = new HashMap<>(server.createRequest(alice, AuthServer.CR).pushData);
        noType.remove("type");
        Map<String, String> noSpace = new HashMap<>(server.createRequest(alice, AuthServer.CR).pushData);
        // The normal message reads "Security alice,..." as in the last test; here the comma
        // follows "Security" directly.
        noSpace.put("message", "Security,alice sign-in request");
        push(noType);
        push(noSpace);
        // The second service gets the typeless payload too and must drop it just the same.
        Robolectric.buildService(QuaveviaMessageService.class).create().get().onMessageReceived(new RemoteMessage.Builder("server").setData(noType).build());
        assertTrue(AuthRequestStore.getInstance(app).getRequests().getValue().isEmpty());
        // Zero, since this test's pushes are all invalid and setUp posts none.
        assertEquals(0, notifications());
        assertEquals(View.GONE, card().findViewById(R.id.card_lay_req).getVisibility());
    }

    @Test
    public void removeUserRemovesTheAccountNowOrOnTheNextStart() throws Exception {
        String bob = bind("bob");
        idle();
        // With main resumed, removal is immediate.
        push(server.removeAccount(alice));
        assertNull(AccountManager.getInstance(app).findAccount(alice));

        // Paused, the removal for bob is deferred; only a new MainActivity start applies it.
        controller.pause();
        push(server.removeAccount(bob));
        assertNotNull(AccountManager.getInstance(app).findAccount(bob));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertNull(AccountManager.getInstance(app).findAccount(bob));
    }

    @Test
    public void destroyDeviceDeletesTheConfigAndRelaunches() throws Exception {
        File config = new File(app.getFilesDir(), "Quavevia.cfg");
        // Written by newProcessWithPin in setUp, so its deletion can only come from the push.
        assertTrue(config.exists());
        push(server.destroyDevice(alice));
        assertFalse(config.exists());
        Intent[] next = new Intent[1];
        Screens.await(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            // Skips other started intents until one targets SplashActivity.
            next[0] = i != null && i.getComponent() != null && SplashActivity.class.getName().equals(i.getComponent().getClassName()) ? i : next[0];
            return next[0] != null;
        });
        assertNotNull(next[0]);
        assertTrue(new ConfigManager(app).isDestroyedDevice());
    }

    @Test
    public void changeDefaultPhoneAndRegisterMultipleDeviceShowTheirCodes() throws Exception {
        // The two codes differ only in number; each must open a dialog ending in ": " and the
        // session code.
        for (String code : new String[] {"#2003", "#2006"}) {
            Map<String, String> data = new HashMap<>(server.createRequest(alice, AuthServer.CR).pushData);
            data.put("message", "Security alice,Confirm on the new device " + code);
            data.put("sessioncode", "778899");
            push(data);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(code, dialog.isShowing());
            assertTrue(code, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith(": 778899"));
            // Dismissed so the next push's dialog is the one found as latest and showing.
            dialog.dismiss();
        }
    }
}
