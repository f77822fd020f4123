/*
 * Main screen that lists the stored accounts as OTP rows with their pending requests, and drives
 * request handling. It fetches a request, opens the approval, audio PIN or QR flow, then approves
 * or rejects with the cached location and clears the request. onCreate wires views, view models
 * and LiveData observers. onResume registers the headset receiver and three local broadcast
 * receivers, which onPause unregisters, and resets the idle timers. Every touch also resets those
 * timers: after four idle minutes a warning dialog counts down, and after five the activity
 * finishes, relaunching the app first if it is in the foreground.
 */
package com.calsanix.quavevia.ui.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavevia.module.account.Account;
import com.quavevia.module.authentication.AuthenticationMethod;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpOperation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import app.account.AccountManager;
import app.account.OperationCallback;
import ui.approval.ApprovalListener;
import ui.approval.ApprovalRequestDialog;
import ui.approval.StatusDialog;
import base.BaseActivity;
import callback.ActivityCallback;
import auth.ConfigManager;
import security.DeviceChecker;
import util.ErrorMessages;
import host.HostContext;
import model.AccountEntry;
import app.request.PendingRequest;
import session.SessionHelper;
import util.DialogHelper;
import util.ToastHelper;
import app.auth.DeviceAuthViewModel;
import app.auth.PinSetupViewModel;
import app.auth.RequestViewModel;
import com.calsanix.quavevia.ui.adapter.OtpAdapter;
import com.calsanix.quavevia.ui.add.AddAccountByCodeActivity;
import com.calsanix.quavevia.ui.add.AddAccountByQrActivity;
import com.calsanix.quavevia.ui.add.AddAccountOfflineActivity;
import com.calsanix.quavevia.ui.authentication.AuthenticationDeviceActivity;
import com.calsanix.quavevia.ui.qrauthentication.QrAuthenticationActivity;
import com.calsanix.quavevia.ui.settings.SettingsActivity;
import com.calsanix.centagatecloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity implements ApprovalListener,
        ActivityCallback, SwipeToDeleteCallback.SwipeListener, HostContext,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener {
    public static final int NONE = 0;

    /**
     * Shared by every request step: the fetch fills its request info, the dialogs read it, and
     * approve, reject and clearRequest act on it.
     */
    RequestViewModel requestViewModel;
    private DeviceAuthViewModel authViewModel;
    private RecyclerView recyclerView;
    private OtpAdapter mAdapter;
    /**
     * Rows shown by the adapter. The accounts observer rebuilds it, the notifications observer
     * gives each entry its pending requests, and QR results search it by account id.
     */
    private List<AccountEntry> accountList;
    private SessionHelper sessionHelper;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Cached coordinates held as text and filled from the last known location. They are cleared
     * when location permission is missing, and they are sent to approve or reject only if the
     * permission is granted at that moment.
     */
    private String latitude = "";
    private String longitude = "";
    private ConstraintLayout firstAccountLayout;
    /**
     * Account whose QR authentication is waiting on the camera permission;
     * onRequestPermissionsResult resumes it for request code 3.
     */
    private AccountEntry accountSelected;
    private RelativeLayout mLayout;
    /**
     * Provisioning choices (QR, code, offline), shown only once device authentication exists.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * onResume registers this for the local "CHANGE_DEFAULT_PHONE" broadcast. It shows the
     * REQUEST_ID extra as an activation code.
     */
    private BroadcastReceiver activationCodeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestId = intent.getExtras().getString("REQUEST_ID");
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Activation Code");
            alertDialog.setMessage("Activation Code: " + requestId);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new ActivationOkListener(MainActivity.this));
            alertDialog.show();
        }
    };
    /**
     * onResume registers this for the local "REGISTER_MULTIPLE_DEVICE" broadcast. It shows the
     * REQUEST_ID extra as a provision code with a single OK button.
     */
    private BroadcastReceiver provisioningReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String requestId = intent.getExtras().getString("REQUEST_ID");
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.setTitle("Provision Code");
            alertDialog.setMessage("Provision Code: " + requestId);
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                    new ProvisionOkListener(MainActivity.this));
            alertDialog.show();
        }
    };
    /**
     * True while a fetched AUDIO_PASS request waits for a headset. HeadsetPlugReceiver then opens
     * the audio PIN dialog once and clears it. Cancelling the headset prompt and finishing the
     * approval also clear it.
     */
    private Boolean audioPending = false;
    /**
     * Last plug state reported by HeadsetPlugReceiver; it stays false until a broadcast reports
     * state 1.
     */
    private Boolean headsetPlugged = false;
    private HeadsetPlugReceiver headsetPlugReceiver;
    /**
     * Prompt shown when an audio request arrives with no headset; onCreate builds it once and
     * reuses it.
     */
    private androidx.appcompat.app.AlertDialog headsetDialog;
    /**
     * idleTimer ends the session after five minutes and warningTimer shows the countdown dialog
     * after four. Null means not scheduled.
     */
    private Timer idleTimer, warningTimer;
    private BroadcastReceiver accountRemovedReceiver;
    /**
     * Log tag, also read by IdleDialogRunnable when the dialog cannot be shown.
     */
    String TAG = "MainActivity";
    /**
     * A cancelled java.util.Timer cannot take new tasks, so each field is set to null, which lets
     * restartIdleTimers create and schedule a fresh one. Only these two timers are stopped here.
     */
    protected void cancelIdleTimers() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }

        if (warningTimer != null) {
            warningTimer.cancel();
            warningTimer = null;
        }
    }

    /**
     * Builds a new idle dialog but schedules only the timers that are null, so callers run
     * cancelIdleTimers first to move the deadlines; otherwise the earlier schedules stay. The
     * warning task shows this dialog and the idle task dismisses the same one. Example: a last
     * touch at 0:00 gives the warning at 4:00 with a 60-second countdown, and the relaunch and
     * finish at 5:00.
     */
    protected void restartIdleTimers() {
        final androidx.appcompat.app.AlertDialog idleDialog = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this)
                .setPositiveButton(getString(R.string.imhere), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelIdleTimers();
                        restartIdleTimers();
                    }
                })
                .create();
        // Not cancelable, so the button and the timeout are the only ways the dialog closes.
        idleDialog.setCancelable(false);
        idleDialog.setTitle(getString(R.string.title_idle_app));
        // Starts at 60 to match the one-minute gap; the countdown then rewrites this message each
        // second.
        idleDialog.setMessage(String.format(getString(R.string.msg_idle_app), 60));

        if (idleTimer == null) {
            idleTimer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the timer's thread. In the foreground the app's launch intent is
                    // started with CLEAR_TOP; in every case this activity then finishes.
                    if (isInForeground()) {
                        idleDialog.dismiss();
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                    finish();
                }
            };
            // Fires once, five minutes after scheduling.
            idleTimer.schedule(task, TimeUnit.MINUTES.toMillis(5L));
        }
        if (warningTimer == null) {
            warningTimer = new Timer();
            // IdleDialogTask posts to the UI thread, which shows this dialog and starts the
            // countdown.
            TimerTask timerTask = new IdleDialogTask(this, idleDialog);
            warningTimer.schedule(timerTask, TimeUnit.MINUTES.toMillis(4L));
        }
    }

    @Override
    public void requestQrAuthentication(AccountEntry entry) {
        launchQrAuthentication(entry);
    }

    /**
     * Called from the approval dialog. The request is read before the async call so that
     * clearRequest still has its id when a callback runs.
     */
    @Override
    public void rejectRequest() {
        // send rejection
        final RequestInfo request = requestViewModel.getRequestInfoLiveData().getValue();
        final StatusDialog loadingDialog = new StatusDialog(this, "LOADING_DIALOG", 0);
        loadingDialog.showLoading(getString(R.string.msg_rejecting_request), getString(R.string.msg_process_request_desc));
        loadingDialog.show();

        // Location is sent only if fine location is granted right now; otherwise empty strings go
        // out. The view model takes longitude before latitude.
        String lat = "";
        String longi = "";
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lat = latitude;
            longi = longitude;
        }
        requestViewModel.rejectRequest(longi, lat, new OperationCallback() {
            @Override
            public void onError(Integer errorCode) {
                loadingDialog.dismiss();
                StatusDialog statusDialog = new StatusDialog(MainActivity.this, "REJECT_FAILED", 0);
                statusDialog.showFailure(ErrorMessages.getMessage(errorCode, MainActivity.this));
                statusDialog.show();
                // Both outcomes call clearRequest with the same request id.
                requestViewModel.clearRequest(request.getRequestId());
            }

            @Override
            public void onSuccess() {
                loadingDialog.dismiss();
                StatusDialog statusDialog = new StatusDialog(MainActivity.this, "REJECT_SUCCESS", 0);
                statusDialog.showRejectSuccess(
                        getResources().getString(R.string.msg_request_rejected),
                        getResources().getString(R.string.msg_request_rejected_desc));
                statusDialog.show();
                requestViewModel.clearRequest(request.getRequestId());
            }
        });
    }

    @Override
    public void beginAuthentication(String requestId, Account account) {
        fragmentManager();
        // show loading request dialog
        final StatusDialog loadingDialog = new StatusDialog(this, "LOADING_DIALOG", 0);
        loadingDialog.showLoading(getString(R.string.msg_processing), getString(R.string.msg_process_get_request_desc));
        loadingDialog.show();
        // call fetch info request
        requestViewModel.fetchRequestInfo(requestId, account.getAccountInfo(), new OperationCallback() {
            @Override
            public void onError(Integer errorCode) {
                loadingDialog.dismiss();
                // clearRequest runs before the error is shown, just as after reject and approve.
                requestViewModel.clearRequest(requestId);
                Snackbar snackbar = Snackbar.make(mLayout, ErrorMessages.getMessage(errorCode, MainActivity.this), Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(Color.YELLOW);
                snackbar.show();
            }

            @Override
            public void onSuccess() {
                loadingDialog.dismiss();
                RequestInfo request = requestViewModel.getRequestInfoLiveData().getValue();
                // AUDIO_PASS needs a headset. Without one the headset prompt opens, and
                // audioPending lets HeadsetPlugReceiver continue once one is plugged; with one the
                // audio PIN dialog opens now. Every other method goes to the approval dialog.
                if (request.getAuthenticationMethod() == AuthenticationMethod.AUDIO_PASS) {
                    audioPending = true;

                    // check if headset is plugged
                    if (!headsetPlugged) {
                        // show audioPlug popup
                        headsetDialog.show();
                    } else {
                        showAudioPinDialog(MainActivity.this);
                    }
                } else {
                    showRequestDialog(MainActivity.this);
                }
            }
        });
    }

    /**
     * Asks before deleting a swiped row, and does nothing for other holder types. The dialog
     * cannot be dismissed without a button, so one of the two branches always runs.
     */
    @Override
    public void confirmDeleteAccount(final RecyclerView.ViewHolder viewHolder, int direction, int position) {
        //  this method is called when the item is swiped

        if (viewHolder instanceof OtpAdapter.OtpViewHolder) {
            // Full name for the success snackbar: first name, a space, last name.
            String name = accountList.get(viewHolder.getAbsoluteAdapterPosition()).getAccount().
                    getAccountInfo().getFirstName() + " "
                    + accountList.get(viewHolder.getAbsoluteAdapterPosition()).getAccount().
                    getAccountInfo().getLastName();

            // Position captured at swipe time; both buttons use it, so the adapter and
            // AccountManager act on the same index.
            final int swipedPosition = viewHolder.getAbsoluteAdapterPosition();

            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_delete_account))
                    .setMessage(getString(R.string.msg_confirmation_delete_account))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Row and stored account are removed by the same position; this relies
                            // on accountList being built in the order of the accounts LiveData.
                            mAdapter.removeItem(swipedPosition);
                            AccountManager.getInstance(authViewModel.getApplication())
                                    .removeAccountAt(swipedPosition, authViewModel.getAuthentication().getValue());
                            Snackbar snackbar = Snackbar.make(mLayout,
                                    String.format(getString(R.string.msg_success_delete_account), name), Snackbar.LENGTH_LONG);
                            snackbar.setActionTextColor(Color.YELLOW);
                            snackbar.show();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cancel redraws the swiped row back in place.
                            mAdapter.notifyItemChanged(swipedPosition);
                        }
                    })
                    .show();
        }
    }

    // to detect any touch event
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each touch moves both idle deadlines to four and five minutes from now, then the event
        // is dispatched as usual.
        cancelIdleTimers();
        restartIdleTimers();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mLayout = findViewById(R.id.root_layout);
        // One OtpOperation instance, shared by every adapter built below.
        final OtpOperation otpOperation = new OtpOperation();

        // recyclerview
        recyclerView = findViewById(R.id.recycler_view);

        // element button
        ImageButton addNewAccount = findViewById(R.id.provisionButton);
        addNewAccount.setOnClickListener(this);

        // provisioning
        bottomSheetDialog = new BottomSheetDialog(this);
        View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_quavevia_provisioning, null);
        Window window = bottomSheetDialog.getWindow();
        if (null != window) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            GradientDrawable shadow = new GradientDrawable();
            GradientDrawable color = new GradientDrawable();
            color.setShape(GradientDrawable.RECTANGLE);
            color.setColor(Color.WHITE);
            Drawable[] drawables = new Drawable[2];
            drawables[0] = shadow;
            drawables[1] = color;
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            // The white layer starts one full display height below the top, so it lies below that
            // height.
            layerDrawable.setLayerInsetTop(1, displayMetrics.heightPixels);
            window.setBackgroundDrawable(layerDrawable);
        }
        bottomSheetDialog.setContentView(bottomSheetView);

        View qrProvisioning = bottomSheetView.findViewById(R.id.qrCodeProvisioning);
        View codeProvisioning = bottomSheetView.findViewById(R.id.codeProvisioning);
        View offlineProvisioning = bottomSheetView.findViewById(R.id.offlineProvisioning);
        // The sheet options and the add views all use this activity as click listener, and onClick
        // dispatches them by view id.
        qrProvisioning.setOnClickListener(this);
        codeProvisioning.setOnClickListener(this);
        offlineProvisioning.setOnClickListener(this);


        firstAccountLayout = findViewById(R.id.firstAccountConstraintLayout);
        firstAccountLayout.setOnClickListener(this);
        ConstraintLayout addAccountLayout = findViewById(R.id.constraintAddAccount);
        addAccountLayout.setOnClickListener(this);

        // get view model
        final PinSetupViewModel viewModel = new ViewModelProvider(this).get(PinSetupViewModel.class);
        authViewModel = new ViewModelProvider(this).get(DeviceAuthViewModel.class);
        requestViewModel = new ViewModelProvider(this).get(RequestViewModel.class);

        // onConnected reads the last known location through this client.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // session
        sessionHelper = new SessionHelper(this);
        // Sets the starting visibility only; the accounts observer below sets it again on every
        // change.
        if (AccountManager.getInstance(authViewModel.getApplication()).getAccountsLiveData() == null) {
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
        }
        // custom adapter
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        accountList = new ArrayList<>();

        authViewModel.getAuthentication().observe(this, new Observer<DeviceAuthentication>() {
            @Override
            public void onChanged(final DeviceAuthentication deviceAuthentication) {
                // No device authentication yet means PIN setup starts with TYPE 201 and request
                // code 201.
                if (deviceAuthentication == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // create intent and start pin setup
                            Intent intent = new Intent(MainActivity.this, AuthenticationDeviceActivity.class);
                            intent.putExtra("TYPE", 201);
                            startActivityForResult(intent, 201);
                        }
                    });
                }
            }
        });

        // Rebuilds accountList from the stored accounts. When the list is non-empty, each account
        // becomes an AccountEntry and the first-account layout is hidden. When it is empty or
        // null, the first-account layout is shown.
        AccountManager.getInstance(authViewModel.getApplication())
                .getAccountsLiveData().observe(this, new Observer<List<Account>>() {
            @Override
            public void onChanged(List<Account> accounts) {
                // refreshing recycler view

                if (accounts != null && !accounts.isEmpty()) {
                    accountList.clear();
                    for (Account account : accounts) {

                        accountList.add(new AccountEntry(account));

                        // refreshing recycler view
                        mAdapter = new OtpAdapter(accountList, otpOperation,
                                authViewModel.getAuthentication().getValue(),
                                viewModel, MainActivity.this,
                                MainActivity.this, getApplicationContext());

                        // refreshing recycler view
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(mAdapter);


                        firstAccountLayout.setVisibility(View.GONE);
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                } else {
                    // Existing entries are cleared and the adapter is notified, and the list stays
                    // visible in that case. It is hidden only when it was already empty.
                    if (!accountList.isEmpty()) {
                        accountList.clear();
                        recyclerView.removeAllViews();
                        mAdapter.notifyDataSetChanged();
                    } else {
                        recyclerView.setVisibility(View.GONE);
                    }
                    firstAccountLayout.setVisibility(View.VISIBLE);
                }

            }
        });

        // Gives each account its pending requests by matching account id, converting each one to a
        // RequestInfo. Example: accounts A and B with requests r1 and r2 for A give A two entries
        // and B none. Nothing happens while accountList is empty.
        requestViewModel.getNotifications().observe(this, new Observer<List<PendingRequest>>() {
            @Override
            public void onChanged(final List<PendingRequest> pendingRequests) {
                if (!accountList.isEmpty()) {
                    for (int i = 0; i < accountList.size(); i++) {

                        // An empty request list first gives each entry a new list. Every entry's
                        // list is then cleared before matching, so requests that are no longer
                        // pending drop out.
                        if (pendingRequests.isEmpty()) {
                            accountList.get(i).setRequests(new ArrayList<>());
                        }
                        accountList.get(i).getRequests().clear();
                        for (PendingRequest request : pendingRequests) {
                            if (accountList.get(i).getAccount().getAccountInfo().getAccountId().equals(request.getAccountId())) {
                                // build request info from the pending request
                                RequestInfo requestInfo = new RequestInfo();
                                requestInfo.setRequestId(request.getRequestId());
                                requestInfo.setAccountId(request.getAccountId());
                                requestInfo.setType(request.getType());
                                // The request time is stored as text.
                                requestInfo.setRequestTime(String.valueOf(request.getRequestTime()));
                                accountList.get(i).getRequests().add(requestInfo);
                            }
                        }
                    }
                    // One adapter for the updated list, built after all accounts are matched.
                    mAdapter = new OtpAdapter(accountList, otpOperation, authViewModel.getAuthentication().getValue(),
                            viewModel, MainActivity.this, MainActivity.this,
                            getApplicationContext());
                    // refreshing recycler view
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(mAdapter);
                }
            }
        });

        // swipe to delete
        SwipeToDeleteCallback callback = new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT, this);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // request permission
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 has no case in onRequestPermissionsResult. A grant takes effect
            // through the later permission checks in onResume, rejectRequest and approval.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // onResume registers it for ACTION_HEADSET_PLUG and onPause unregisters it.
        headsetPlugReceiver = new HeadsetPlugReceiver();

        // Its only button cancels the wait for a headset by clearing audioPending, so a later
        // plug-in does not open the PIN dialog.
        headsetDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        audioPending = false;
                    }
                })
                .create();

        // Handles the local "REMOVE_USER_FCM" broadcast, registered in onResume, by removing the
        // ACCOUNT_ID account through the view model. Any exception is printed and ignored.
        accountRemovedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String accountId = intent.getStringExtra("ACCOUNT_ID");
                    if(authViewModel != null){
                        authViewModel.removeAccount(accountId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        ConfigManager configManager = new ConfigManager(getApplicationContext());

        // Account ids whose removal was left pending are removed now, then the stored list is
        // cleared so they are not processed again.
        if (configManager.getPendingDeletedAccounts() != null) {
            List<String> pendingDeletedAccounts = configManager.getPendingDeletedAccounts();

            for (String pendingAccountId : pendingDeletedAccounts) {
                authViewModel.removeAccount(pendingAccountId);
            }
            configManager.clearPendingDeletedAccounts();
        }

        // Title and message for the headset prompt built above.
        headsetDialog.setTitle(getString(R.string.title_token_not_found));
        headsetDialog.setMessage(getString(R.string.msg_token_not_found));

        // check notification permission
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 100 has no case in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 100);
        }
    }
    // method onClick for buttons
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId())
        {
            case R.id.constraintAddAccount:
            case R.id.provisionButton:
            case R.id.firstAccountConstraintLayout:
                if (authViewModel.hasAuthentication()) {
                    bottomSheetDialog.show();
                }else {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle(getString(R.string.msg_new_app))
                            .setMessage(getString(R.string.msg_setup_pin_new_app_description))
                            .setPositiveButton(getString(R.string.proceed), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // create intent and start pin setup
                                    Intent intent = new Intent(MainActivity.this, AuthenticationDeviceActivity.class);
                                    intent.putExtra("TYPE", 201);
                                    startActivityForResult(intent, 201);
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            case R.id.qrCodeProvisioning:

                intent = new Intent(this, AddAccountByQrActivity.class);

                // Without camera permission it asks with code 6, and onRequestPermissionsResult
                // opens the QR screen once that is granted. Either way the sheet closes.
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 6);
                } else {
                    startActivity(intent);
                }

                bottomSheetDialog.dismiss();
                break;
            case R.id.codeProvisioning:
                intent = new Intent(this, AddAccountByCodeActivity.class);
                startActivity(intent);
                bottomSheetDialog.dismiss();
                break;
            case R.id.offlineProvisioning:
                intent = new Intent(this, AddAccountOfflineActivity.class);
                startActivity(intent);
                bottomSheetDialog.dismiss();
                break;

        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            latitude = "";
            longitude = "";
        } else {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(MainActivity.this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {

                            if (location != null) {
                                latitude = String.valueOf(location.getLatitude());
                                longitude = String.valueOf(location.getLongitude());
                            }
                        }
                    });

        }
    }

    /**
     * Callback for sessionHelper.checkSession in onResume; a null location leaves the cached
     * values as they are.
     */
    private void updateLocation(Location location) {
        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelIdleTimers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings is the only handled menu item; the superclass handles the others.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // unregister receiver after pause activity
        unregisterReceiver(headsetPlugReceiver);
        setActive(false);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountRemovedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(activationCodeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(provisioningReceiver);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        final int REQ_CODE_QR = 3;
        final int REQ_CODE_CAMERA = 6;

        switch (requestCode) {
            case REQ_CODE_CAMERA:

                // An empty grantResults array, which means the request was interrupted, counts as
                // denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Intent intent = new Intent(this, AddAccountByQrActivity.class);
                    startActivity(intent);
                }
                break;
            case REQ_CODE_QR:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchQrAuthentication(accountSelected);
                }
                break;

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setActive(true);
        cancelIdleTimers();
        restartIdleTimers();

        // register broadcaster
        // filter broadcaster
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, filter);
        LocalBroadcastManager.getInstance(this).registerReceiver(accountRemovedReceiver,
                new IntentFilter("REMOVE_USER_FCM"));
        LocalBroadcastManager.getInstance(this).registerReceiver(activationCodeReceiver,
                new IntentFilter("CHANGE_DEFAULT_PHONE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(provisioningReceiver,
                new IntentFilter("REGISTER_MULTIPLE_DEVICE"));

        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            latitude = "";
            longitude = "";
        } else {
            // The session check passes a location to updateLocation.
            sessionHelper.checkSession(this::updateLocation);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 1001 is the QR authentication result started by launchQrAuthentication.
            case 1001:
                if (resultCode == RESULT_OK && data != null) {
                    // A missing QRResultCode defaults to 1, which is neither 0 nor a special code,
                    // so it ends in the 20010 message.
                    int resultCodeQr = data.getIntExtra("QRResultCode", 1);

                    // 0 means success, and the QR code and account id come back as extras.
                    if (resultCodeQr == 0) {
                        final String qrCode = data.getStringExtra("QRCode");
                        String accountId = data.getStringExtra("AccountID");
                        Account account = null;
                        AccountEntry accountEntry = null;
                        // find the account the QR code was scanned for
                        for (AccountEntry entry : accountList) {
                            if (entry.getAccount().getAccountInfo().getAccountId().equals(accountId)) {
                                account = entry.getAccount();
                                accountEntry = entry;
                            }
                        }

                        // No entry matches the returned account id, so the QR result is dropped
                        // with a toast.
                        if (account == null) {
                            ToastHelper.show(this, "Invalid account", Toast.LENGTH_SHORT, -1);
                            return;
                        }

                        final AccountEntry accountEntryFinal = accountEntry;

                        requestViewModel.fetchQrRequestInfo(qrCode, account.getAccountInfo(), new OperationCallback() {
                            @Override
                            public void onError(Integer errorCode) {
                                // Error 1001 offers a store update. OK opens the market listing
                                // and falls back to the web store page when no app handles the
                                // market link; Cancel finishes this activity.
                                if (errorCode == 1001) {
                                    DialogHelper.showDialog(1,
                                            MainActivity.this, null, getResources().getString(R.string.msg_no_uptodate_app),
                                            getResources().getString(android.R.string.ok),
                                            getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                                        String appPackageName = getPackageName();
                                                        try {
                                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                                    Uri.parse("market://details?id=" + appPackageName)));
                                                        } catch (ActivityNotFoundException anfe) {
                                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                                                    "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                        }
                                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                        finish();
                                                    }
                                                }
                                            });
                                } else {
                                    ToastHelper.show(MainActivity.this, ErrorMessages.getMessage(errorCode, MainActivity.this),
                                            Toast.LENGTH_SHORT, -1);
                                }
                            }

                            @Override
                            public void onSuccess() {
                                // When DeviceChecker.isBlocked is true, the QR challenge is
                                // stored on the entry and only that row is refreshed. Otherwise
                                // the approval dialog is shown.
                                if (DeviceChecker.isBlocked(MainActivity.this)) {
                                    String challenge = requestViewModel.getRequestInfoLiveData().getValue().getQrchallenge();
                                    accountEntryFinal.setQrChallenge(challenge);
                                    mAdapter.refreshEntry(accountEntryFinal);
                                } else {
                                    // show the approval request dialog
                                    showRequestDialog(MainActivity.this);
                                }
                            }
                        });

                    } else {
                        // Codes 20034 and 20035 show their own messages; any other nonzero code
                        // shows the 20010 message.
                        if (resultCodeQr == 20034) {
                            ToastHelper.show(this, ErrorMessages.getMessage(20034, this),
                                    Toast.LENGTH_SHORT, -1);
                        } else if (resultCodeQr == 20035) {
                            ToastHelper.show(this, ErrorMessages.getMessage(20035, this),
                                    Toast.LENGTH_SHORT, -1);
                        } else {
                            ToastHelper.show(this, ErrorMessages.getMessage(20010, this),
                                    Toast.LENGTH_SHORT, -1);
                        }
                    }
                }
                break;
            // Request code 11 with RESULT_OK approves the current request; other result codes do
            // nothing.
            case 11:
                if (resultCode == RESULT_OK) {
                    audioPending = false;
                    // Read before the async call, so clearRequest has the id in either callback.
                    final RequestInfo request = requestViewModel.getRequestInfoLiveData().getValue();
                    final StatusDialog loadingDialog = new StatusDialog(MainActivity.this, "LOADING_DIALOG", 0);
                    loadingDialog.showLoading(getString(R.string.msg_approving_request), getString(R.string.msg_process_request_desc));
                    loadingDialog.show();

                    // Same location rule as rejectRequest: empty unless fine location is granted
                    // now, and longitude goes first.
                    String lat = "";
                    String longi = "";
                    if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        lat = latitude;
                        longi = longitude;
                    }
                    // Both outcomes reset audioPending and clear the request; on failure the
                    // request is cleared before the error dialog appears.
                    requestViewModel.approveRequest(longi, lat, new OperationCallback() {
                        @Override
                        public void onSuccess() {
                            audioPending = false;
                            loadingDialog.dismiss();

                            StatusDialog statusDialog = new StatusDialog(MainActivity.this, "PROVISIONING_SUCCESS", 0);
                            statusDialog.showSuccess(
                                    getResources().getString(R.string.msg_request_approved),
                                    getResources().getString(R.string.msg_request_approved_desc));
                            statusDialog.show();
                            requestViewModel.clearRequest(request.getRequestId());
                        }

                        @Override
                        public void onError(Integer errorCode) {
                            audioPending = false;
                            loadingDialog.dismiss();
                            requestViewModel.clearRequest(request.getRequestId());
                            StatusDialog statusDialog = new StatusDialog(MainActivity.this, "APPROVE_FAILED", 0);
                            statusDialog.showFailure(ErrorMessages.getMessage(errorCode, MainActivity.this));
                            statusDialog.show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }


    /**
     * The dialog gets the request view model to read the fetched request and this activity as its
     * listener.
     */
    static void showRequestDialog(MainActivity activity) {
        ApprovalRequestDialog dialog = new ApprovalRequestDialog();
        dialog.setViewModel(activity.requestViewModel);
        dialog.setListener(activity);
        dialog.show(activity.fragmentManager(), "REQUEST_DIALOG");
    }

    /**
     * Asks for location permission without waiting for the answer, then shows a non-cancelable PIN
     * prompt with the keyboard open. ProceedClickListener and CancelClickListener handle the two
     * buttons.
     */
    static void showAudioPinDialog(final MainActivity activity) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        String yesText = activity.getResources().getString(R.string.proceed);
        DialogInterface.OnClickListener ok = new ProceedClickListener(activity);

        String noText = activity.getResources().getString(R.string.cancel);
        DialogInterface.OnClickListener cancel = new CancelClickListener(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.layout_alert_sms, null, false);

        TextView title = view.findViewById(R.id.lbltitle);
        TextView message = view.findViewById(R.id.lblmessage);
        TextInputLayout alertTextInput = view.findViewById(R.id.textInputLayout);
        EditText editTextInput = view.findViewById(R.id.editTextInput);

        alertTextInput.setHint(activity.getResources().getString(R.string.msg_input_pin_audio));
        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextInput.setHint(R.string.msg_input_pin_audio);
        title.setText(activity.getResources().getString(R.string.title_audio_token_login));
        message.setText(activity.getResources().getString(R.string.msg_enter_audio_token_pin));

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AlertDialogTheme)
                .setView(view)
                .setPositiveButton(yesText, ok)
                .setNegativeButton(noText, cancel)
                .setCancelable(false)
                .create();

        // show the keyboard
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Remembers the account first, so a camera grant with code 3 can resume it. With permission it
     * opens the QR screen for that account id with a Timeout extra of 120000; the result arrives
     * as request code 1001.
     */
    private void launchQrAuthentication(AccountEntry accountEntry) {
        accountSelected = accountEntry;
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    3);
        } else {
            Intent intent = new Intent(this, QrAuthenticationActivity.class);
            intent.putExtra("AccountID", accountEntry.getAccount().getAccountInfo().getAccountId());
            intent.putExtra("Timeout", 120000);
            this.startActivityForResult(intent, 1001);
        }
    }

    // Tracks the headset plug state for audio token login
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only headset plug broadcasts change the state.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 1 means plugged; 0, a missing extra (-1) or any other value means
                // unplugged.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    default:
                        headsetPlugged = false;
                        break;
                    case 1:
                        headsetPlugged = true;
                        // On plug-in the headset prompt closes and a waiting audio request goes
                        // straight to the PIN dialog. audioPending is cleared first, so the dialog
                        // opens only once.
                        if (headsetDialog.isShowing()) {
                            headsetDialog.dismiss();
                        }
                        if (audioPending) {
                            audioPending = false;
                            showAudioPinDialog(MainActivity.this);
                        }
                        break;
                }
            }
        }
    }
}
