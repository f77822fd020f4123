/*
 * Drives a first launch of the app under Robolectric against a local AuthServer. Each step takes
 * the intent the previous activity started and builds the next activity from it: splash,
 * onboarding, PIN entry, then the main screen. The show helper builds each activity, drains the
 * main looper, prints the window's visible texts and writes a PNG of the decor view. The screen
 * counter numbers these captures, so the file names keep the order in which screens were reached.
 * The server field is kept so the After method can stop it even when an assertion fails midway.
 */
package com.calsanix.quavevia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.onboarding.OnBoardingActivity;
import com.calsanix.quavevia.ui.splash.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.AuthServer;

/**
 * The start command (README): starts the stand-in server, launches the launcher activity as the
 * host would and follows the app's own navigation of a first start (onboarding, PIN set, account
 * list), printing each screen reached with its visible texts and saving it to target/screens/
 * (drawn for real with -Drobolectric.graphicsMode=NATIVE, as the README's start command does).
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {
    /**
     * Set before start is called, so stop() can shut it down whatever step later fails.
     */
    private AuthServer server;
    /**
     * Pre-incremented in show, so the first screen is numbered 1 and its file name begins with
     * "1-".
     */
    private int screen;

    @After
    public void stop() {
        // Stays null only if Screens.newProcess throws before the server is built.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void firstStartReachesOnboardingThenPinThenAccountList() throws Exception {
        Screens.newProcess();
        server = new AuthServer();
        // Nothing here passes the server's URL to the app's configuration, unlike start(0)
        // elsewhere, so the fixed default port is used.
        server.start(AuthServer.DEFAULT_PORT);
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent gives the splash the same action and category a
        // launcher would send.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // getNextStartedActivity pops the first intent started during setup() and returns null if
        // there is none, so a missing step fails here with a null pointer.
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());

        Activity onboarding = show(OnBoardingActivity.class, next);
        onboarding.findViewById(R.id.pinButton).performClick();
        next = shadowOf(onboarding).getNextStartedActivity();
        // The default of 0 makes a missing TYPE extra fail the comparison as well.
        assertEquals(208, next.getIntExtra("TYPE", 0));

        Activity pin = show(AuthenticationDeviceActivity.class, next);
        // The same six digits are entered twice before the PIN screen is expected to start another
        // activity.
        Screens.typePin(pin, "246810");
        Screens.typePin(pin, "246810");
        // Waits through Screens.awaitStarted rather than reading the next started intent directly
        // as the earlier steps do.
        next = Screens.awaitStarted(pin);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With a default of true, the check fails both when the flag is still true and when it was
        // never written.
        assertFalse(context.getSharedPreferences("IntroSliderApp", 0).getBoolean("FirstTimeStartFlag", true));

        Activity main = show(MainActivity.class, next);
        // No account has been added, and the main screen is expected to show its first-account
        // layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.firstAccountConstraintLayout).getVisibility());
    }

    private <T extends Activity> T show(Class<T> type, Intent intent) throws Exception {
        // idle() runs whatever setup posted to the main looper, so texts and drawing reflect the
        // settled screen.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + (++screen) + ": " + type.getSimpleName() + " " + texts);
        // Bitmap.createBitmap throws when either size is zero, so this depends on setup having
        // laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; a real failure shows up when the stream below cannot open.
        dir.mkdirs();
        // Gives names like "2-OnBoardingActivity.png"; the counter prefix keeps visiting order and
        // keeps two captures of one type from overwriting each other.
        try (FileOutputStream out = new FileOutputStream(new File(dir, screen + "-" + type.getSimpleName() + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped along with
     * all its children, and empty texts are left out. Buttons and edit fields are TextView
     * subclasses, so they are listed too.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
