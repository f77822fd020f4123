/*
 * Settings screen whose three rows each start AuthenticationDeviceActivity with a TYPE extra. The
 * chosen TYPE is also the request code, so a returning result can be matched to the action that
 * started it.
 */
package com.calsanix.quavevia.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;

import base.BaseActivity;

/**
 * Settings: change the PIN (TYPE 204), enable (205) or disable (207) fingerprint unlock, each run
 * by AuthenticationDeviceActivity.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lines, since BaseActivity.setContentView is what finds
        // toolbar and toolbarTitle.
        setContentView(R.layout.activity_settings);
        toolbarTitle.setText(getString(R.string.title_activity_settings));
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> finish());
        findViewById(R.id.settingChangePin).setOnClickListener(this);
        findViewById(R.id.settingEnableFingerprint).setOnClickListener(this);
        findViewById(R.id.settingDisableFingerprint).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int type;
        if (v.getId() == R.id.settingChangePin) {
            type = 204;
        } else if (v.getId() == R.id.settingEnableFingerprint) {
            type = 205;
        } else {
            // Any other clicked view maps here; only the three rows register this listener.
            type = 207;
        }
        Intent intent = new Intent(this, AuthenticationDeviceActivity.class);
        intent.putExtra("TYPE", type);
        startActivityForResult(intent, type);
    }
}
