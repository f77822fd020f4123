package com.calsanix.quavevia.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.ui.authentication.PinEntryView;

import java.util.function.BooleanSupplier;

/** What the screen tests share: typing a PIN and waiting for the app's background work. */
final class Screens {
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
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
