/*
 * Robolectric UI tests, with native graphics, for the add-account screens and the account cards in
 * the main list, run against a local auth server. setUp gives each test fresh app state with the
 * device PIN set and starts a server, and tearDown stops it. The helpers type into fields, pass
 * the PIN check (request 200), wait for the account list to reopen and read the first card. Work
 * finishes on other threads, so the tests poll with Screens.await and idle the main looper before
 * reading views. The view-model calls report through the shared one-slot result.
 */
package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.add.AddAccountByCodeActivity;
import com.calsanix.quavevia.ui.add.AddAccountOfflineActivity;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.push.QuaveviaFirebaseMessageService;
import com.calsanix.quavevia.ui.adapter.OtpAdapter;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.auth.RegistrationViewModel;
import model.AccountEntry;
import stubs.server.AuthServer;

/** The add-account screens and the account card, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountCardTest {
    /**
     * PIN is the device PIN set in setUp and typed at the PIN check. ACTIVATION_PIN protects
     * offline activation codes, and a hash of it keys the seed decryption in the TOTP test.
     */
    private static final String PIN = "123456", ACTIVATION_PIN = "4321";
    private QuaveviaApplication app;
    private AuthServer server;
    /**
     * A one-slot holder written from callback threads: "ok" on success, or the Integer error code.
     * Callers reset it to null and then poll until it is non-null.
     */
    private final Object[] result = new Object[1];
    private final OperationCallback callback = new OperationCallback() {
        // The callback stores only the outcome; the caller asserts on it.
        public void onSuccess() { result[0] = "ok"; }
        public void onError(Integer code) { result[0] = code; }
    };

    @Before
    public void setUp() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        Screens.newProcessWithPin(app, PIN);
        server = Screens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }


    private static void type(Activity screen, int field, String text) {
        ((TextInputLayout) screen.findViewById(field)).getEditText().setText(text);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A dialog's views sit under its window's decor view.
     */
    private static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** The PIN check an add screen asks for (request 200), passed. */
    private static ShadowActivity.IntentForResult pinCheck(Activity screen) throws Exception {
        // The add screen must have started the PIN screen for result with request code 200. That
        // screen is run with the request intent, the PIN is typed, and the helper waits for it to
        // finish with RESULT_OK. The request is returned so the caller chooses when to deliver the
        // result.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(200, request.requestCode);
        Activity pin = Robolectric.buildActivity(AuthenticationDeviceActivity.class, request.intent).setup().get();
        Screens.typePin(pin, PIN);
        Screens.await(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        return request;
    }

    private static void passPinCheck(Activity screen) throws Exception {
        shadowOf(screen).receiveResult(pinCheck(screen).intent, Activity.RESULT_OK, null);
    }

    /** Waits until the screen, the account added, brings back the account list (from its timer thread). */
    private static void awaitList(Activity screen) throws Exception {
        // The one-element array lets the lambda keep the intent it found.
        Intent[] list = new Intent[1];
        Screens.await(() -> {
            // getNextStartedActivity consumes started intents one at a time, so intents for other
            // screens are passed over while polling.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                list[0] = next;
            }
            return list[0] != null;
        });
        assertNotNull(list[0]);
    }

    private static View card(MainActivity main) {
        // Idling first lets the adapter lay out. Otherwise there may be no holder for position 0,
        // and findViewHolderForAdapterPosition returns null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    /** The offline screen: code typed key by key, activation PIN, PIN check, account name. */
    private AddAccountOfflineActivity addOffline(String code) throws Exception {
        AddAccountOfflineActivity screen = Robolectric.setupActivity(AddAccountOfflineActivity.class);
        // Appending one character at a time runs the field's formatting on each key. The assertion
        // expects a dash after the fourth character, so "0a1b2c3d…" must show "0a1b-2c3d" first.
        EditText codeField = ((TextInputLayout) screen.findViewById(R.id.activationCodeOfflineWrapper)).getEditText();
        for (char c : code.toCharArray()) {
            codeField.append(String.valueOf(c));
        }
        assertEquals(code.substring(0, 4) + "-" + code.substring(4, 8), codeField.getText().toString().substring(0, 9));
        type(screen, R.id.activationPinOfflineWrapper, ACTIVATION_PIN);
        screen.findViewById(R.id.btn_add_code).performClick();
        passPinCheck(screen);
        // After the PIN check the account-name dialog is the latest dialog; its positive button
        // saves the name "alice".
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.editTextInput)).setText("alice");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Accounts for the card tests, added as the add screens do. */
    private MainActivity withAccountByCode() throws Exception {
        result[0] = null;
        // The account is authorized directly through the view model, as the add screen does, with
        // a fresh provisioning code from the server.
        new RegistrationViewModel(app).authorizeAccount("bob", server.createProvisioning("bob").code, "push-token", callback);
        Screens.await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        return Robolectric.setupActivity(MainActivity.class);
    }

    private MainActivity withOfflineAccount(String code) throws Exception {
        result[0] = null;
        // ResultCallback's onError takes a message as well, so the shared callback cannot be
        // reused here.
        new RegistrationViewModel(app).createOfflineAccount("alice", code, ACTIVATION_PIN, new app.callback.ResultCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(Integer code, String message) { result[0] = code; }
        });
        Screens.await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Clicks at least 2 s before the next minute, so an OTP and the value expected for it share a time step. */
    private static void clickInStep(View button) throws InterruptedException {
        // From 58.5 s into a minute, this sleeps in 100 ms steps until the clock passes 0 s of the
        // next minute. Only then is the button clicked.
        while (System.currentTimeMillis() % 60_000 > 58_000) {
            Thread.sleep(100);
        }
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** RFC 6238: HMAC-SHA1, 6 digits, 60 s steps. */
    private static String totp(byte[] seed, long time) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(seed, "HmacSHA1"));
        // The counter is the number of 60 s steps as a big-endian 8-byte value; time 120000 gives
        // counter 2.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 60_000).array());
        // Dynamic truncation takes an offset from the low 4 bits of the last byte (0 to 15). A
        // SHA-1 MAC is 20 bytes, so h[o + 3] stays in range. Masking the first byte with 0x7f
        // keeps the 31-bit value positive.
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // Reduced to six digits and zero-padded, so a value of 1234 gives "001234".
        return String.format("%06d", bin % 1_000_000);
    }

    @Test
    public void accountAddedByCodeWaitsForThePushTokenAndIsListed() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AddAccountByCodeActivity screen = Robolectric.setupActivity(AddAccountByCodeActivity.class);
        type(screen, R.id.usernameWrapper, "carol");
        type(screen, R.id.activationCodeWrapper, server.createProvisioning("carol").code);
        screen.findViewById(R.id.btn_add_code).performClick();
        // The request is kept instead of using passPinCheck, so the token thread can start before
        // the screen gets its result.
        ShadowActivity.IntentForResult request = pinCheck(screen);
        // Push delivery hands the service its first token only after the PIN check.
        QuaveviaFirebaseMessageService push = Robolectric.buildService(QuaveviaFirebaseMessageService.class).create().get();
        // The token arrives 300 ms after the screen has its PIN result. If the thread is
        // interrupted it returns without delivering any token.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            push.onNewToken("push-token-1");
        }).start();
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        awaitList(screen);

        // The device registration id must be the token that came in late, which shows the screen
        // waited for it.
        assertEquals("push-token-1", AccountManager.getInstance(app).getDeviceInfoLiveData().getValue().getRegistrationId());
        assertEquals("carol", text(card(main), R.id.textFullName));
    }

    @Test
    public void offlineAccountShowsTheRfc6238TotpOfItsSeedWithItsCountdownAndADuplicateIsRefused() throws Exception {
        String code = server.createOfflineActivationCode(ACTIVATION_PIN);
        // Decrypting the hex activation code with a key hashed from the activation PIN gives
        // "|"-separated text. Its second field is the hex seed the card's TOTP must use.
        String seedHex = new String(CryptoUtil.aesCbcCrypto(Cipher.DECRYPT_MODE, 2,
                CryptoUtil.hash(2, ACTIVATION_PIN.getBytes()), Utils.hex2Bytes(code))).split("\\|")[1];
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        awaitList(addOffline(code));

        clickInStep(card(main).findViewById(R.id.buttonTime));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(totp(Utils.hex2Bytes(seedHex), System.currentTimeMillis()), text(popup, R.id.otpText));
        // At 23.4 s into a minute, 23400 / 1000 is 23, so 37 seconds are left. The countdown text
        // drops a three-character prefix, and the tolerance of 1 covers a second ticking over in
        // between.
        long left = 60 - System.currentTimeMillis() % 60_000 / 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(left, Integer.parseInt(text(popup, R.id.textViewTime).substring(3)), 1);

        // The same activation code is added a second time. A duplicate error dialog must appear,
        // and the account count must stay at one.
        addOffline(code);
        String duplicate = main.getString(R.string.ERR_DUPLICATE_NAME_OTP);
        Screens.await(() -> duplicate.equals(text(ShadowDialog.getLatestDialog(), R.id.description_text)));
        assertEquals(duplicate, text(ShadowDialog.getLatestDialog(), R.id.description_text));
        assertEquals(1, AccountManager.getInstance(app).getAccountsLiveData().getValue().size());
    }

    @Test
    public void crOtpOfATypedChallengeIsTheServersOcraAndAShortChallengeIsRefused() throws Exception {
        View card = card(withOfflineAccount(server.createOfflineActivationCode(ACTIVATION_PIN)));
        card.findViewById(R.id.buttonTime).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        // Idling 61 s on the main looper runs past one 60 s step, so the TOTP popup switches to
        // its expired message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(card.getContext().getString(R.string.otpExpiredMessage), text(popup, R.id.messageText));
        // The challenge input replaces the expired TOTP's "generate" button.
        card.findViewById(R.id.buttonCr).performClick();
        assertEquals(View.GONE, popup.findViewById(R.id.generateButton).getVisibility());
        EditText challenge = popup.findViewById(R.id.editOtpChallenge);

        // A five-digit challenge is refused with an error on the field, and no OTP is shown.
        challenge.setText("12345");
        popup.findViewById(R.id.generateCrOtpButton).performClick();
        assertEquals(card.getContext().getString(R.string.ERR_INVALID_CHALLENGE_CODE), challenge.getError().toString());
        assertEquals(View.GONE, popup.findViewById(R.id.otpText).getVisibility());

        challenge.setText("204863");
        // The six-digit challenge is accepted. It is clicked away from the minute boundary, as in
        // the TOTP check, before the value is compared with the server's OCRA for the card's
        // company and the same challenge.
        clickInStep(popup.findViewById(R.id.generateCrOtpButton));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.otpText).getVisibility());
        assertEquals(server.crOtp(text(card, R.id.textCompany), "204863"), text(popup, R.id.otpText));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSignRequestOpensItsAccountsOwnCardAndARecycledOfflineCardShowsAnOnlineAccountsSync() throws Exception {
        MainActivity main = withOfflineAccount(server.createOfflineActivationCode(ACTIVATION_PIN));
        // Six online accounts join the offline one, so the list is long enough to scroll and
        // recycle holders. Their results are not checked.
        for (int i = 0; i < 6; i++) {
            result[0] = null;
            new RegistrationViewModel(app).authorizeAccount("bob" + i, server.createProvisioning("bob" + i).code, "push-token", callback);
            Screens.await(() -> result[0] != null);
        }
        card(main).findViewById(R.id.buttonSign).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.editOtpChallenge)).setText("204863");
        popup.findViewById(R.id.generateSignButton).performClick();
        popup.findViewById(R.id.closeText).performClick();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The adapter's private accounts list is read by reflection so beginSigning can be called
        // for its first entry. The sign popup must then be showing, and it is dismissed before
        // scrolling.
        Field accounts = OtpAdapter.class.getDeclaredField("accounts");
        accounts.setAccessible(true);
        ((OtpAdapter) list.getAdapter()).beginSigning(((List<AccountEntry>) accounts.get(list.getAdapter())).get(0));
        assertTrue(popup.isShowing());
        popup.dismiss();

        // Scrolled down, the offline card's holder comes back for an online account.
        for (int i = 0; i < 10; i++) {
            // Ten scrolls of 300 px move the first card off screen so its holder gets reused.
            // Binding an online account into a holder last used by the offline card must make the
            // sync button and the bottom row visible again.
            list.scrollBy(0, 300);
            shadowOf(Looper.getMainLooper()).idle();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.buttonSync).getVisibility());
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.card_bottom_row_layout).getVisibility());
        }
    }

    /** The snackbar shown over the screen ("" when none). */
    private static String snackbar(Activity screen) {
        // Returning "" when no snackbar is shown lets the await lambdas compare text without a
        // null check.
        TextView text = screen.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void otpActivatedThenSyncedFromTheCardAgainstTheServer() throws Exception {
        MainActivity main = withAccountByCode();
        // The OTP is activated and then synced, each waited on through its success snackbar. After
        // syncing, the card's loading message must no longer be shown.
        card(main).findViewById(R.id.activate_otp_button).performClick();
        String activated = main.getString(R.string.msg_success_otp_provision), synced = main.getString(R.string.msg_success_sync_otp);
        Screens.await(() -> activated.equals(snackbar(main)));
        assertEquals(activated, snackbar(main));

        card(main).findViewById(R.id.buttonSync).performClick();
        Screens.await(() -> synced.equals(snackbar(main)));
        assertEquals(synced, snackbar(main));
        assertFalse(card(main).findViewById(R.id.loading_message).isShown());
    }

    @Test
    public void osLogonQrPopupShowsABitmapDecodingToItsContent() throws Exception {
        View card = card(withAccountByCode());
        card.findViewById(R.id.buttonOsLogon).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        // The popup's bitmap is read back into ARGB pixels and decoded with the QR reader. The
        // text must equal the content built from the account's id.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) popup.findViewById(R.id.qrCodeImageView)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // withAccountByCode adds exactly one account, so index 0 is that account.
        String accountId = AccountManager.getInstance(app).getAccountsLiveData().getValue().get(0).getAccountInfo().getAccountId();
        assertEquals(qrcode.QrCodeGenerator.buildContent(accountId), decoded);
    }
}
