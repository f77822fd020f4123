/*
 * Shows one status layout whose title, description and icon switch between a loading state and
 * several result states. The views are bound in the constructor, so the show methods can set text
 * before or after the dialog appears. show() schedules a dismissal one second later unless the
 * type is exactly "LOADING_DIALOG". run() also dismisses, but only while showing.
 */
package ui.approval;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calsanix.centagatecloud.R;

public class StatusDialog extends Dialog implements Runnable {

    private Context context;
    private ProgressBar progressBar;
    private ImageView iconView;
    TextView descriptionView;
    private TextView titleView;
    private String dialogType;

    public StatusDialog(Context context, String dialogType, int themeResId) {
        super(context, themeResId);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        this.dialogType = dialogType;
        this.context = context;
        setContentView(R.layout.layout_alert_approval_status);
        iconView = findViewById(R.id.status_img);
        titleView = findViewById(R.id.title_text);
        progressBar = findViewById(R.id.progress_bar);
        descriptionView = findViewById(R.id.description_text);
        descriptionView.setText("");
    }

    /**
     * This is the only method that changes visibility; the others only set the icon's background,
     * so after showLoading the icon stays hidden and the progress bar stays visible.
     */
    public void showLoading(String title, String description)
    {
        progressBar.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        descriptionView.setText(description);
        titleView.setText(title);
    }

    public void showSuccess(String title, String description)
    {
        titleView.setText(title);
        descriptionView.setText(description);
        iconView.setBackgroundResource(R.drawable.success_status_icon);
    }

    public void showFailure(String description)
    {
        // The title is always the reject-failed string, whatever the failure was.
        titleView.setText(context.getResources().getString(R.string.msg_request_reject_failed));
        descriptionView.setText(description);
        iconView.setBackgroundResource(R.drawable.failed_status_icon);
    }

    public void showRejectSuccess(String title, String description)
    {
        titleView.setText(title);
        descriptionView.setText(description);
        iconView.setBackgroundResource(R.drawable.reject_success_icon);
    }

    /**
     * Sets only the title and icon; the description keeps its earlier text.
     */
    public void showApproveButton(String title)
    {
        titleView.setText(title);
        iconView.setBackgroundResource(R.drawable.button_approve);
    }

    @Override
    public void run() {
        // Does nothing once the dialog is already closed.
        if (isShowing()) {
            this.dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // every dialog except the loading one closes itself after a second
        if(!dialogType.contentEquals("LOADING_DIALOG")) {
            // The handler is bound to the looper of the thread calling show, so show must run on a
            // thread with a looper; the type match is case-sensitive.
            new Handler().postDelayed(this::dismiss, 1000);
        }
    }
}
