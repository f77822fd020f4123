package base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.calsanix.centagatecloud.R;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.main.MainActivity;

/**
 * Base of every screen but onboarding: the toolbar as action bar with its title view, the
 * app-wide "active" flag, foreground tracking and the shared hops to the PIN screen and the list.
 */
public class BaseActivity extends AppCompatActivity {
    /** Request code under which the add screens get the PIN screen's result. */
    public static final int REQUEST_AUTHENTICATION = 200;

    protected Toolbar toolbar;
    /** The toolbar's title view. */
    protected TextView toolbarTitle;
    protected Boolean authenticationRequired = Boolean.TRUE;
    private boolean inForeground;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(getTitle());
        }
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public void setActive(boolean active) {
        if (active) {
            QuaveviaApplication.activate();
        } else {
            QuaveviaApplication.deactivate();
        }
    }

    public void setAuthenticationRequired(Boolean required) {
        authenticationRequired = required;
    }

    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    /** The PIN check (TYPE 200) before provisioning; its result comes back under code 200. */
    public void requestAuthentication(Activity activity) {
        activity.startActivityForResult(new Intent(activity, AuthenticationDeviceActivity.class), REQUEST_AUTHENTICATION);
    }

    /** Back to the account list, which follows the accounts LiveData; may run off the UI thread. */
    public void navigateToMain(Activity activity) {
        notifyAccountAdded(activity);
        activity.finish();
    }

    /** Brings the account list (which follows the accounts LiveData) back to the top. */
    public void notifyAccountAdded(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
