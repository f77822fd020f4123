package com.calsanix.quavevia.ui.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.onboarding.OnBoardingActivity;

import auth.ConfigManager;
import exception.InitializationException;

/**
 * Launcher. Loads the session before any screen reads it, then opens onboarding on the first
 * start, otherwise the device check (TYPE 200, which passes at once without a PIN) and the list.
 */
public class SplashActivity extends Activity {
    private static final int REQUEST_UNLOCK = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A device destroyed by push #2004 while the app was inactive starts from a fresh config.
        ConfigManager configManager = new ConfigManager(getApplicationContext());
        if (configManager.isDestroyedDevice()) {
            configManager.deleteConfigFile();
            configManager.setDestroyedDevice(false);
        }
        try {
            ((QuaveviaApplication) getApplication()).initSession();
        } catch (InitializationException | NullPointerException e) {
            Log.e("SplashActivity", "session not loaded", e);
        }
        if (savedInstanceState != null) {
            return;
        }
        boolean firstStart = getSharedPreferences("IntroSliderApp", MODE_PRIVATE)
                .getBoolean("FirstTimeStartFlag", true);
        if (firstStart) {
            startActivity(new Intent(this, OnBoardingActivity.class));
            finish();
        } else {
            startActivityForResult(new Intent(this, AuthenticationDeviceActivity.class), REQUEST_UNLOCK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UNLOCK && resultCode == RESULT_OK) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
