/*
 * Connects OnBoardingActivity's annotated fields and click methods to the views in its inflated
 * layout. This follows ButterKnife's naming convention, by which ButterKnife.bind(activity) finds
 * this class by reflection and calls the constructor. The constructor first assigns the five
 * required views, then attaches six debounced click listeners; two of them, the skip buttons, call
 * the same gotoNextLayout. unbind does nothing, so the field references and listeners stay in
 * place.
 */
package com.calsanix.quavevia.ui.onboarding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;

import com.calsanix.centagatecloud.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OnBoardingActivity_ViewBinding implements Unbinder {
    /**
     * For an activity, source is its window's decor view, so every id is searched in the whole
     * inflated layout.
     */
    public OnBoardingActivity_ViewBinding(OnBoardingActivity target, View source) {
        // If the id is absent, findRequiredViewAsType throws IllegalStateException, and the quoted
        // string becomes part of that message.
        target.pushNotificationServiceConstraint = Utils.findRequiredViewAsType(source, R.id.pushNotificationServiceConstraintLayout, "field 'pushNotificationServiceConstraint'", ConstraintLayout.class);
        target.locationServiceConstraint = Utils.findRequiredViewAsType(source, R.id.locationServiceConstraintLayout, "field 'locationServiceConstraint'", ConstraintLayout.class);
        target.pinFingerprintConstraint = Utils.findRequiredViewAsType(source, R.id.pinFingerprintConstraintLayout, "field 'pinFingerprintConstraint'", ConstraintLayout.class);
        target.onBoardViewPager = Utils.findRequiredViewAsType(source, R.id.slideViewPager, "field 'onBoardViewPager'", ViewPager.class);
        target.dotLayout = Utils.findRequiredViewAsType(source, R.id.dotsLayout, "field 'dotLayout'", LinearLayout.class);
        // One local is reused for each clickable view, because once setOnClickListener has run,
        // only the listener needs the reference.
        View view;
        view = Utils.findRequiredView(source, R.id.pushNotificationSkip, "method 'gotoNextLayout'");
        // DebouncingOnClickListener ignores clicks that arrive before its posted reset runs, so a
        // fast double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.gotoNextLayout();
            }
        });
        // Both skip ids route to gotoNextLayout, matching the two-id @OnClick on the activity.
        view = Utils.findRequiredView(source, R.id.locationSkip, "method 'gotoNextLayout'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.gotoNextLayout();
            }
        });
        view = Utils.findRequiredView(source, R.id.pinSkip, "method 'gotoMainActivity'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.gotoMainActivity();
            }
        });
        view = Utils.findRequiredView(source, R.id.pushNotificationEnableButton, "method 'enablePushNotification'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.enablePushNotification();
            }
        });
        view = Utils.findRequiredView(source, R.id.locationEnableButton, "method 'enableLocation'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.enableLocation();
            }
        });
        // The PIN button's handler starts authentication and finishes the activity.
        view = Utils.findRequiredView(source, R.id.pinButton, "method 'setupPin'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.setupPin();
            }
        });
    }

    /**
     * Nothing is cleared, so the activity keeps its view references after unbind.
     */
    @Override
    public void unbind() {

    }
}
