package com.calsanix.quavevia.ui.onboarding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.calsanix.centagatecloud.R;

import r0.b_2;
import r0.c_2;

public class OnBoardingActivity_ViewBinding implements Unbinder {
    public OnBoardingActivity_ViewBinding(OnBoardingActivity target, View source) {
        target.pushNotificationServiceConstraint = c_2.b(source, R.id.pushNotificationServiceConstraintLayout, "field 'pushNotificationServiceConstraint'", ConstraintLayout.class);
        target.locationServiceConstraint = c_2.b(source, R.id.locationServiceConstraintLayout, "field 'locationServiceConstraint'", ConstraintLayout.class);
        target.pinFingerprintConstraint = c_2.b(source, R.id.pinFingerprintConstraintLayout, "field 'pinFingerprintConstraint'", ConstraintLayout.class);
        target.onBoardViewPager = c_2.b(source, R.id.slideViewPager, "field 'onBoardViewPager'", ViewPager.class);
        target.dotLayout = c_2.b(source, R.id.dotsLayout, "field 'dotLayout'", LinearLayout.class);
        // Each listener forwards a click to the activity method that lists the same id in its
        // @OnClick. pushNotificationSkip and locationSkip both reach gotoNextLayout.
        View view;
        view = c_2.a(source, R.id.pushNotificationSkip, "method 'gotoNextLayout'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.gotoNextLayout();
            }
        });
        view = c_2.a(source, R.id.locationSkip, "method 'gotoNextLayout'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.gotoNextLayout();
            }
        });
        view = c_2.a(source, R.id.pinSkip, "method 'gotoMainActivity'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.gotoMainActivity();
            }
        });
        view = c_2.a(source, R.id.pushNotificationEnableButton, "method 'enablePushNotification'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.enablePushNotification();
            }
        });
        view = c_2.a(source, R.id.locationEnableButton, "method 'enableLocation'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.enableLocation();
            }
        });
        view = c_2.a(source, R.id.pinButton, "method 'setupPin'");
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View clicked) {
                target.setupPin();
            }
        });
    }

    /**
     * Nothing is released here, so fields and listeners stay set after unbind().
     */
    @Override
    public void unbind() {

    }
}
