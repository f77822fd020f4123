/*
 * Runs a three-page first-run walkthrough in a ViewPager: push notifications, location, then PIN
 * or fingerprint setup. When a page is selected, the listener stores it in currentPage, shows only
 * that page's constraint layout and redraws the indicator dots. The skip and enable handlers move
 * forward by selecting currentPage + 1. Both permission requests use request code 1, and
 * onRequestPermissionsResult moves forward whether the permission was granted or denied. The PIN
 * skip stores FirstTimeStartFlag as false under IntroSliderApp and opens MainActivity, while the
 * PIN button opens AuthenticationDeviceActivity instead.
 */
package com.calsanix.quavevia.ui.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.centagatecloud.R;

import pager.OnBoardingAdapter;

import androidx.core.content.ContextCompat;

public class OnBoardingActivity extends Activity {
    /**
     * Filled again by each buildPageDots call, one TextView per page, so it holds three entries
     * after the first call.
     */
    public TextView[] dots;
    /**
     * Set only in onPageSelected. It starts at 0, which matches the first page before any
     * selection event, so from page 0 a "next" handler selects page 1.
     */
    int currentPage;
    @BindView(R.id.pushNotificationServiceConstraintLayout)
    ConstraintLayout pushNotificationServiceConstraint;
    @BindView(R.id.locationServiceConstraintLayout)
    ConstraintLayout locationServiceConstraint;
    @BindView(R.id.pinFingerprintConstraintLayout)
    ConstraintLayout pinFingerprintConstraint;
    @BindView(R.id.slideViewPager)
    ViewPager onBoardViewPager;
    @BindView(R.id.dotsLayout)
    LinearLayout dotLayout;

    /**
     * The two skip buttons sit on pages 0 and 1, so this selects page 1 or page 2.
     */
    @OnClick({R.id.pushNotificationSkip, R.id.locationSkip})
    public void gotoNextLayout() {
        onBoardViewPager.setCurrentItem(currentPage + 1);
    }

    @OnClick(R.id.pinSkip)
    public void gotoMainActivity() {
        // commit writes the flag synchronously, so the value is stored before MainActivity starts
        // and this activity finishes.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("IntroSliderApp", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FirstTimeStartFlag", false);
        editor.commit();
        Intent mainActivity = new Intent(this, MainActivity.class);
        startActivity(mainActivity);
        // Finishing removes onboarding from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @OnClick(R.id.pushNotificationEnableButton)
    public void enablePushNotification() {

        // If the permission is already granted, no dialog appears and the pager moves at once.
        // Otherwise the move happens later in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(OnBoardingActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        } else {
           onBoardViewPager.setCurrentItem(currentPage + 1);
        }

    }

    @OnClick(R.id.locationEnableButton)
    public void enableLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Uses the same request code 1 as the notification request, so the result handler
            // cannot tell the two apart by code.
            ActivityCompat.requestPermissions(OnBoardingActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,}, 1);
        } else {
            onBoardViewPager.setCurrentItem(currentPage + 1);
        }
    }

    @OnClick(R.id.pinButton)
    public void setupPin() {
        Intent goToAuthentication = new Intent(this, AuthenticationDeviceActivity.class);
        // 208 is passed both as the TYPE extra and as the request code.
        goToAuthentication.putExtra("TYPE", 208);
        startActivityForResult(goToAuthentication, 208);
        // This activity finishes straight away, so it is not on the back stack under the
        // authentication screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        //lay out the content behind the system bars
        getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        //set transparent status bar
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Must come after setContentView, because the binder looks views up in the inflated layout
        // and throws if a required one is missing. It must also come before the pager is used,
        // since onBoardViewPager is null until binding.
        ButterKnife.bind(this);
        OnBoardingAdapter onBoardingAdapter = new OnBoardingAdapter(this);
        onBoardViewPager.setAdapter(onBoardingAdapter);
        onBoardViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // The skip, enable and permission-result handlers compute the next page from this
                // value.
                currentPage = position;

                // A position outside 0–2 leaves the three sections' visibility as it was, but the
                // dots are still redrawn.
                switch (position) {
                    case 0:
                        pushNotificationServiceConstraint.setVisibility(View.VISIBLE);
                        locationServiceConstraint.setVisibility(View.GONE);
                        pinFingerprintConstraint.setVisibility(View.GONE);
                        break;
                    case 1:
                        pushNotificationServiceConstraint.setVisibility(View.GONE);
                        locationServiceConstraint.setVisibility(View.VISIBLE);
                        pinFingerprintConstraint.setVisibility(View.GONE);
                        break;
                    case 2:
                        pushNotificationServiceConstraint.setVisibility(View.GONE);
                        locationServiceConstraint.setVisibility(View.GONE);
                        pinFingerprintConstraint.setVisibility(View.VISIBLE);
                        break;
                }

                buildPageDots(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // ViewPager does not call onPageSelected for the first page when the adapter is set, so
        // the dots for page 0 are drawn here.
        buildPageDots(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 1 is handled, and both permission requests share it.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Whichever permission was just granted passes one of these checks, so a grant
                    // always advances. Both branches do the same thing.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        onBoardViewPager.setCurrentItem(currentPage + 1);
                    } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        onBoardViewPager.setCurrentItem(currentPage + 1);
                    }
                } else {
                    // Denied: move on to the next page anyway.
                    onBoardViewPager.setCurrentItem(currentPage + 1);
                }
                return;
            }
        }
    }

    /**
     * Clears dotLayout and adds three new bullet TextViews in the base color, then gives the one
     * at position the highlight color. For example, position 1 highlights the middle dot. A
     * position outside 0–2 throws ArrayIndexOutOfBoundsException at dots[position].
     */
    public void buildPageDots(int position) {
        dotLayout.removeAllViews();
        dots = new TextView[3];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The HTML entity renders as a bullet character.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(40);
            dots[i].setTextColor(Color.parseColor("#477EDC"));
            dotLayout.addView(dots[i]);
        }

        if (dots.length > 0) {
            dots[position].setTextColor(Color.parseColor("#0D5BD9"));
        }
    }
}
