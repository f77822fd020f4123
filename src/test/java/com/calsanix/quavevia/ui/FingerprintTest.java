/*
 * Drives the fingerprint settings through real activities in Robolectric, with
 * ShadowFingerprintManager acting as the sensor. Each test starts from PIN 123456 and one offline
 * account. It then opens the PIN screen, either from a Settings entry or directly, and answers it
 * with typed PINs and sensor results. The helpers share the app, the shadow sensor and a volatile
 * flag that background callbacks flip. Waits go through Screens.await, which pumps the main looper
 * between polls. One-time codes made at a fixed instant before and after a change show that
 * switching the unlock method keeps the account's OTP data readable.
 */
package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.settings.SettingsActivity;
import com.quavevia.module.account.Account;
import com.quavevia.module.common.AuthenticationType;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.otp.OtpOperation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.Date;

import javax.crypto.Cipher;

import app.account.AccountManager;
import app.account.OperationCallback;
import app.auth.DeviceSetupViewModel;
import app.auth.RegistrationViewModel;
import app.callback.ResultCallback;

/** Fingerprint unlock enabled from Settings, used to unlock, and disabled, through the PIN screen. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    /**
     * A fixed instant, so two totp() calls made at different wall-clock times give the same code
     * while the account's OTP data and device authentication are unchanged.
     */
    private static final Date TIME = new Date(1_700_000_000_000L);
    private QuaveviaApplication app;
    private ShadowFingerprintManager sensor;
    /**
     * Written by callbacks that may run off the test thread and polled by Screens.await, hence
     * volatile; start() sets it true on PIN setup and back to false on account creation, so each
     * wait looks for a fresh change.
     */
    private volatile boolean done;

    @Before
    public void start() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        // The permission, detected hardware and one enrolled fingerprint are all set before
        // restart(), so the session the app loads already sees a usable sensor.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Runs before the PIN is set so this test gets its own AccountManager and session rather
        // than ones left by an earlier test in the same JVM.
        restart();
        new DeviceSetupViewModel(app).setPin("123456", new OperationCallback() {
            public void onSuccess() { done = true; }
            public void onError(Integer code) { }
        });
        // Screens.await returns without failing once its 3000 polls of about 10 ms run out, and
        // onError here does nothing, so the tests' own assertions are what catch a failed setup.
        Screens.await(() -> done);
        // An offline account from an activation code (serial|seed under the activation PIN 4321).
        String code = Utils.byte2Hex(CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, CryptoUtil.hash(2, "4321".getBytes()),
                "SN100|3132333435363738393031323334353637383930".getBytes()));
        new RegistrationViewModel(app).createOfflineAccount("alice", code, "4321", new ResultCallback() {
            public void onSuccess() { done = false; }
            public void onError(Integer code, String message) { }
        });
        // Waits for false, the value only this callback's onSuccess writes after the PIN step left
        // the flag true.
        Screens.await(() -> !done);
    }

    /**
     * A new process: no AccountManager, no view model factory holding an earlier test's
     * Application, and the session loaded from the config file.
     */
    private void restart() throws Exception {
        Screens.newProcess();
        // initSession reads the session from the config file the earlier steps wrote; the
        // AccountManager created next binds to it, and idling the main looper lets whatever it
        // posted there run before the tests read its LiveData.
        app.initSession();
        AccountManager.getInstance(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AuthenticationType sessionType() {
        // Read from the live session each time, since the PIN screen changes this value when
        // fingerprint unlock is enabled or disabled.
        return app.getSession().getAuthentication().getAuthenticationType();
    }

    private String totp() throws Exception {
        // Index 0 is the one account start() creates; the device authentication goes in with its
        // OTP info, so equal codes before and after a change show the account's OTP data is still
        // read the same way.
        Account account = AccountManager.getInstance(app).getAccountsLiveData().getValue().get(0);
        return new OtpOperation().generateTOtp(account.getOtpInfo(), TIME, app.getSession().getAuthentication().getDeviceAuthentication());
    }

    /** The PIN screen as the Settings entry opens it. */
    private AuthenticationDeviceActivity fromSettings(int entry) {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(entry).performClick();
        // SettingsActivity starts the PIN screen for a result; building
        // AuthenticationDeviceActivity from that same intent carries its extras, so the screen
        // runs in the mode the Settings entry chose.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AuthenticationDeviceActivity.class, intent).setup().get();
    }

    private void enableFingerprint() throws Exception {
        AuthenticationDeviceActivity screen = fromSettings(R.id.settingEnableFingerprint);
        // Both PIN entries come before the sensor result, so the screen is already listening when
        // authenticationSucceeds is called.
        Screens.typePin(screen, "123456");
        Screens.typePin(screen, "123456");
        sensor.authenticationSucceeds();
        // The result code is checked at once, but the session type is awaited and then asserted,
        // because await itself never fails.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Screens.await(() -> sessionType() == AuthenticationType.FINGERPRINT);
        assertEquals(AuthenticationType.FINGERPRINT, sessionType());
    }

    private static void finishDelay() {
        // Advances the main looper's clock by three seconds, so work the PIN screen posted with a
        // delay up to that runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void enabledFromSettingsAfterThePinKeepsTheOtps() throws Exception {
        String before = totp();
        enableFingerprint();
        // Same fixed time, same code: enabling fingerprint left the OTP seed readable through the
        // session's device authentication.
        assertEquals(before, totp());
    }

    @Test
    public void unlockedByAnAcceptedFingerprintNotByARejectedOne() throws Exception {
        String before = totp();
        enableFingerprint();
        // Relaunch, so the unlock screen works from the fingerprint setting saved in the config
        // file rather than from in-memory state.
        restart();
        AuthenticationDeviceActivity screen = Robolectric.buildActivity(AuthenticationDeviceActivity.class).setup().get();
        // Read before the rejected finger: if tries is 9, the failure must leave 8, and the
        // warning must show message 21017 formatted with 8.
        int tries = app.getSession().getAuthentication().getDeviceAuthentication().getRemainingTry();
        sensor.authenticationFails();
        // Delayed work is flushed before checking isFinishing, so a finish posted after a delay
        // would already show here.
        finishDelay();
        assertFalse(screen.isFinishing());
        assertEquals(tries - 1, app.getSession().getAuthentication().getDeviceAuthentication().getRemainingTry());
        assertEquals(String.format(util.ErrorMessages.getMessage(21017, screen), tries - 1),
                ((TextView) screen.findViewById(R.id.warning)).getText().toString());

        sensor.authenticationSucceeds();
        // Each poll advances three seconds of looper time inside the lambda, since the screen's
        // finish after an accepted finger is not immediate.
        Screens.await(() -> { finishDelay(); return screen.isFinishing(); });
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(before, totp());
    }

    @Test
    public void disabledAgainLeavesPinUnlockWorking() throws Exception {
        enableFingerprint();
        // Disabling starts from its own Settings entry: first an accepted finger, then a new PIN
        // entered twice; 654321 differs from the setup PIN 123456, so the later unlock proves the
        // new PIN is in effect.
        AuthenticationDeviceActivity screen = fromSettings(R.id.settingDisableFingerprint);
        sensor.authenticationSucceeds();
        Screens.typePin(screen, "654321");
        Screens.typePin(screen, "654321");
        Screens.await(() -> sessionType() == AuthenticationType.PIN);
        assertEquals(AuthenticationType.PIN, sessionType());

        screen = Robolectric.buildActivity(AuthenticationDeviceActivity.class).setup().get();
        Screens.typePin(screen, "654321");
        // An effectively final copy, because screen is reassigned above and lambdas may only
        // capture effectively final locals.
        AuthenticationDeviceActivity unlock = screen;
        Screens.await(() -> { finishDelay(); return unlock.isFinishing(); });
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
    }
}
