/*
 * Drives the screens that follow the first start through Robolectric activities: unlock, lockout
 * after wrong PINs, a PIN change from Settings, swipe-to-delete and the idle logout. setUp gives
 * each test a new process with PIN 123456 and the intro flag cleared. Activities are built from
 * the intents their callers started, and results are handed back with receiveResult. runTimer
 * reaches into MainActivity's idle timers by reflection and runs the next task at once, instead of
 * waiting minutes.
 */
package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.main.SwipeToDeleteCallback;
import com.calsanix.quavevia.ui.settings.SettingsActivity;
import com.calsanix.quavevia.ui.splash.SplashActivity;
import com.quavevia.module.common.Utils;
import com.quavevia.module.device.CryptoUtil;
import com.quavevia.module.device.DeviceAuthentication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;

import app.account.AccountManager;
import app.auth.RegistrationViewModel;
import app.callback.ResultCallback;

/** The screens after the first start: unlock, PIN change from Settings, swipe to delete, idle logout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final String PIN = "123456";
    private QuaveviaApplication app;
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        app = (QuaveviaApplication) RuntimeEnvironment.getApplication();
        Screens.newProcessWithPin(app, PIN);
        // commit writes synchronously, so SplashActivity reads FirstTimeStartFlag as false when it
        // is created.
        app.getSharedPreferences("IntroSliderApp", 0).edit().putBoolean("FirstTimeStartFlag", false).commit();
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // A null intent lets Robolectric supply a default one.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void unlockRefusesAWrongPinWithTriesLeftThenTheRightPinOpensTheList() throws Exception {
        Activity splash = open(SplashActivity.class, null);
        // Splash asks for the PIN by starting AuthenticationDeviceActivity for a result; the
        // unlock screen is built from that intent.
        Intent unlock = shadowOf(splash).getNextStartedActivityForResult().intent;
        Activity auth = open(AuthenticationDeviceActivity.class, unlock);

        Screens.typePin(auth, "111111");
        // One wrong PIN leaves 8 tries, so nine wrong PINs in all use them up.
        assertEquals("Wrong PIN. 8 tries left.", ((TextView) auth.findViewById(R.id.warning)).getText().toString());
        assertFalse(auth.isFinishing());

        Screens.typePin(auth, PIN);
        Screens.await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Hands the unlock result back to splash, which then starts MainActivity.
        shadowOf(splash).receiveResult(unlock, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastWrongPinLocksOutToTheLauncher() throws Exception {
        Activity auth = open(AuthenticationDeviceActivity.class, new Intent());
        // Nine wrong PINs: after the first, 8 tries are left, and the ninth takes the last,
        // finishing the screen and starting SplashActivity.
        for (int i = 0; i < 9; i++) {
            Screens.typePin(auth, "111111");
        }
        assertTrue(auth.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pinChangedFromSettingsAfterAMistypedNewPinUnlocksWithTheNewPinOnly() throws Exception {
        Activity settings = open(SettingsActivity.class, null);
        settings.findViewById(R.id.settingChangePin).performClick();
        Intent change = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Settings marks the PIN change with 204 in the TYPE extra.
        assertEquals(204, change.getIntExtra("TYPE", 0));
        Activity auth = open(AuthenticationDeviceActivity.class, change);

        // The current PIN first, then a new PIN and its confirmation.
        Screens.typePin(auth, PIN);
        // A mistyped new PIN that the confirmation does not match is asked for again.
        Screens.typePin(auth, "111111");
        Screens.typePin(auth, "654321");
        // The confirmation 654321 does not match 111111, so the screen returns to the new-PIN step
        // with its setup title.
        assertEquals(auth.getString(R.string.msg_setup_pin), ((TextView) auth.findViewById(R.id.title)).getText().toString());
        Screens.typePin(auth, "654321");
        Screens.typePin(auth, "654321");
        Screens.await(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        DeviceAuthentication device = app.getSession().getAuthentication().getDeviceAuthentication();
        // The new PIN is accepted and the old one refused by the same device authentication.
        assertTrue(device.authenticate("654321"));
        assertFalse(device.authenticate(PIN));
    }

    @Test
    public void accountSwipedAwayIsDeletedOnceConfirmed() throws Exception {
        // Serial and hex seed joined by "|", AES-CBC encrypted under the hash of activation PIN
        // 4321 and hex-encoded, as createOfflineAccount takes it with that PIN.
        String code = Utils.byte2Hex(CryptoUtil.aesCbcCrypto(Cipher.ENCRYPT_MODE, 2, CryptoUtil.hash(2, "4321".getBytes()),
                ("SN100|" + Utils.byte2Hex("12345678901234567890".getBytes())).getBytes()));
        result[0] = null;
        new RegistrationViewModel(app).createOfflineAccount("alice", code, "4321", new ResultCallback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onError(Integer code, String message) { result[0] = code; }
        });
        Screens.await(() -> result[0] != null);
        assertEquals("ok", result[0]);
        MainActivity main = open(MainActivity.class, null);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Lets the list lay out its card so position 0 has a view holder.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(0);

        // Calls onSwiped directly with the card instead of simulating a drag.
        new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT, main).onSwiped(card, ItemTouchHelper.LEFT);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes on a background task, so the LiveData is awaited before both the
        // adapter and the list are checked.
        Screens.await(() -> AccountManager.getInstance(app).getAccountsLiveData().getValue().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(AccountManager.getInstance(app).getAccountsLiveData().getValue().isEmpty());
    }

    @Test
    public void idleListWarnsThenLogsOutToTheLauncher() throws Exception {
        MainActivity main = open(MainActivity.class, null);
        assertTrue(QuaveviaApplication.isActive());

        // The warning task runs on the timer's thread; idling the main looper lets the dialog it
        // leads to appear.
        runTimer(main, "warningTimer");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.title_idle_app), shadowOf(warning).getTitle());

        runTimer(main, "idleTimer");
        // The idle logout dismisses the warning, finishes the list and starts SplashActivity.
        assertFalse(warning.isShowing());
        assertTrue(main.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs now the task MainActivity scheduled minutes ahead on one of its idle timers. */
    private static void runTimer(MainActivity main, String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        Timer timer = (Timer) field.get(main);
        // Timer keeps its tasks in a private TaskQueue field named queue, whose own queue field is
        // the heap array.
        Field queue = Timer.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Object tasks = queue.get(timer);
        Field heap = tasks.getClass().getDeclaredField("queue");
        heap.setAccessible(true);
        // The heap starts at index 1, so element 1 is the task due soonest, the one scheduled on
        // this timer.
        TimerTask task = ((TimerTask[]) heap.get(tasks))[1];
        // Cancelling first discards the scheduled task and stops the timer thread, so the task
        // runs only once, here on the test thread.
        timer.cancel();
        task.run();
    }
}
