package com.calsanix.quavevia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.lifecycle.ViewModelProvider;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.ui.authentication.PinEntryView;

import app.account.AccountManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the screen tests share: typing a PIN and waiting for the app's background work. */
final class Screens {
    /** A new process: no AccountManager yet, no view model factory holding an earlier test's app. */
    static void newProcess() throws Exception {
        for (Field f : new Field[]{AccountManager.class.getDeclaredField("instance"),
                ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static void typePin(Activity activity, String pin) {
        PinEntryView view = activity.findViewById(R.id.pin_entry_simple);
        for (char c : pin.toCharArray()) {
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            view.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
