/*
 * Binds each account entry to a card that shows its name, any pending authentication or
 * transaction requests with two-minute countdowns, and buttons that open an OTP or QR popup. Each
 * holder owns its two popup dialogs. The small listener classes receive the adapter, holder and
 * entry, and call back into showCrOtp, showSignOtp and showTotp. Those generate the code, record
 * the mode on both the entry and the adapter, and post the expiry countdown. As a result, the
 * adapter-wide mode, expiryStarter and expiryTimer fields reflect the last OTP shown on any card
 * rather than a particular one. beginSigning and refreshEntry let outside code redraw a card by
 * entry; beginSigning needs the list to be attached to find the holder.
 */
package com.calsanix.quavevia.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import callback.ActivityCallback;
import com.quavevia.module.authentication.RequestInfo;
import com.quavevia.module.device.DeviceAuthentication;
import com.quavevia.module.otp.OtpOperation;
import com.calsanix.centagatecloud.R;
import host.HostContext;
import model.AccountEntry;
import app.auth.PinSetupViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class OtpAdapter extends RecyclerView.Adapter<OtpAdapter.OtpViewHolder> {

    /**
     * RequestOpenClickListener casts this callback to MainActivity, so it must be one.
     */
    ActivityCallback callback;
    DeviceAuthentication deviceAuthentication;
    /**
     * Last holder created, not last bound; it is null until a holder exists.
     */
    OtpViewHolder currentHolder;
    /** The list this adapter is attached to; beginSigning finds the entry's card in it. */
    RecyclerView recyclerView;
    /**
     * Holds the expiry start most recently posted by startExpiryTimer; OtpModeClickListener
     * removes it from an entry's handler before asking for new input.
     */
    Runnable expiryStarter;
    /**
     * Holds the countdown most recently started by an OtpExpiryStarter; it is replaced on each
     * start.
     */
    CountDownTimer expiryTimer;
    /**
     * AuthRequestClickListener casts this to MainActivity to begin authentication.
     */
    HostContext hostContext;
    PinSetupViewModel pinSetupViewModel;
    /**
     * The list is used as passed, and its indexes are the adapter positions, so removals should go
     * through removeItem to keep RecyclerView in step.
     */
    List<AccountEntry> accounts;
    /**
     * Holds the mode of the last OTP shown on any card: 1 is challenge-response, 2 is sign, 3 is
     * time-based. It stays zero until one is shown.
     */
    int mode;
    /**
     * The serial is read once at construction. It is null when never saved, and null selects the
     * generation overloads that take no serial.
     */
    private String buildSerial;
    private OtpOperation otpOperation;

    /**
     * The Context is used only to read the stored serial and is not kept.
     */
    public OtpAdapter(List<AccountEntry> accounts,
                      OtpOperation otpOperation,
                      DeviceAuthentication deviceAuthentication,
                      PinSetupViewModel pinSetupViewModel,
                      ActivityCallback callback,
                      HostContext hostContext,
                      Context context) {
        this.accounts = accounts;
        this.otpOperation = otpOperation;
        this.deviceAuthentication = deviceAuthentication;
        this.pinSetupViewModel = pinSetupViewModel;
        this.callback = callback;
        this.hostContext = hostContext;
        SharedPreferences pref = context.getSharedPreferences("BUILDSERIAL_UNIQUE_ID", Context.MODE_PRIVATE);
        buildSerial = pref.getString("BUILDSERIAL_UNIQUE_ID", null);
    }

    /**
     * Each new holder also builds its two dialogs, so creation does more than inflate the card.
     */
    @NonNull
    @Override
    public OtpViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate the custom layout
        View itemView = inflater.inflate(R.layout.card_otpitem, parent, false);

        // Return a new holder instance
        currentHolder = new OtpViewHolder(itemView);
        return currentHolder;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Kept so that beginSigning can find a laid-out card by position; it stays null until the
        // adapter is attached.
        this.recyclerView = recyclerView;
    }

    /**
     * Sets the card from the entry on every bind, because holders are recycled between entries;
     * request timers and listeners are created anew each time.
     */
    @Override
    public void onBindViewHolder(final @NonNull OtpViewHolder holder, final int position) {
        // Get the data model based on position
        final AccountEntry accountItem = accounts.get(position);
        /**
         * Set information to holder components
         */
        String name = accountItem.getAccount().getAccountInfo().getDisplayName();
        // A name that is null, empty or a single space falls back to the company name; a name of
        // two or more spaces is kept as is.
        if (name == null || name.equalsIgnoreCase("") || name.equalsIgnoreCase(" ")) {
            name = accountItem.getAccount().getAccountInfo().getCompanyName();
        }
        holder.company.setText(name);
        holder.nameIdleLayout.setVisibility(View.VISIBLE);
        String userName = accountItem.getAccount().getAccountInfo().getUsername();
        holder.fullName.setText(userName);

        //hide request layout if there are no requests
        if (accountItem.getRequests().size() == 0) {
            holder.requestLayout.setVisibility(View.GONE);
        } else {
            holder.requestLayout.setVisibility(View.VISIBLE);
            // Converts 210 dp to pixels, rounded to nearest: at density 2.0 this is 210 * 2 + 0.5
            // = 420.5, so 420 px.
            int horizontalPixels = 210;
            final float scale = holder.itemView.getResources().getDisplayMetrics().density;
            int pixels = (int) (horizontalPixels * scale + 0.5f);
            holder.lineView.getLayoutParams().height = pixels;
            holder.lineView.requestLayout();

            // Iterates over a copy because a timer for an already-expired request finishes inside
            // start() and removes the request from the live list, which would break iteration over
            // that list.
            for (final RequestInfo requestInfo : new ArrayList<>(accountItem.getRequests())) {
                long currentTime = new Date().getTime();
                // Requests live for two minutes, which is 120000 ms.
                long requestMaxTimeout = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
                // The request time is parsed as epoch milliseconds. A request made 30 s ago leaves
                // 120000 - 30000 = 90000 ms, and one older than two minutes leaves zero or less,
                // so its timer finishes at once.
                long requestDifference = Long.parseLong(requestInfo.getRequestTime()) + requestMaxTimeout - currentTime;

                // Type 1 is an authentication request, and every other type is treated as a
                // transaction. Requests of one type share one layout, so the last one's click
                // listener is the one that stays.
                if (requestInfo.getType() == 1) {
                    holder.authenticationBar.setMax((int) requestMaxTimeout);
                    // Ticks every 2000 ms; the bar maximum is the full timeout, so progress shows
                    // the time already used.
                    new AuthRequestCountdownTimer(this, requestDifference, 2000, requestMaxTimeout, holder, accountItem, requestInfo).start();
                    holder.authenticationLayout.setVisibility(View.VISIBLE);
                    holder.authenticationLayout.setOnClickListener(new AuthRequestClickListener(this, requestInfo, accountItem));
                } else {
                    holder.transactionBar.setMax((int) requestMaxTimeout);
                    // The same countdown, applied to the transaction bar for the other request
                    // types.
                    new TransactionRequestCountdownTimer(this, requestDifference, 2000, requestMaxTimeout, holder, accountItem, requestInfo).start();
                    holder.transactionLayout.setVisibility(View.VISIBLE);
                    holder.transactionLayout.setOnClickListener(new RequestClickListener(this, requestInfo, accountItem));
                }
            }
        }
        // With no OTP info the activation layout is shown; the main layout becomes INVISIBLE,
        // which, unlike GONE, keeps its space.
        if (accountItem.getAccount().getOtpInfo() == null) {
            holder.activateOtpLayout.setVisibility(View.VISIBLE);
            holder.mainLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.activateOtpLayout.setVisibility(View.GONE);
            holder.mainLayout.setVisibility(View.VISIBLE);
        }
        // Offline accounts show the OTP serial in place of a name and hide sync and the bottom
        // row; a holder bound for an online account shows them again.
        if (accountItem.getAccount().getAccountInfo().isOffline()) {
            holder.company.setText(accountItem.getAccount().getOtpInfo().getOtpSerialNumber());
            holder.syncButton.setVisibility(View.INVISIBLE);
            holder.bottomRowLayout.setVisibility(View.GONE);
        } else {
            holder.syncButton.setVisibility(View.VISIBLE);
            holder.bottomRowLayout.setVisibility(View.VISIBLE);
        }
        // Listeners are rebuilt on each bind so that each captures this bind's entry and holder; a
        // captured position goes stale if items move without a rebind.
        holder.activateOtpButton.setOnClickListener(new OtpActivateClickListener(this, holder, accountItem, position));
        holder.timeButton.setOnClickListener(new OtpSubmitClickListener(this, holder, accountItem));
        holder.crButton.setOnClickListener(new GenerateCrOtpClickListener(this, holder, accountItem));
        holder.signButton.setOnClickListener(new SignInOtpClickListener(this, holder, accountItem));
        holder.syncButton.setOnClickListener(new SyncOtpClickListener(this, holder, accountItem));
        holder.qrButton.setOnClickListener(new RequestOpenClickListener(this, accountItem));
        holder.generateButton.setOnClickListener(new OtpModeClickListener(this, holder, accountItem));
        // This listener keeps the position so it can look up the required challenge length.
        holder.generateCrOtpButton.setOnClickListener(new ChallengeSubmitClickListener(this, holder, position, accountItem));
        holder.generateSignButton.setOnClickListener(new SignSubmitClickListener(this, holder, accountItem));
        holder.closeText.setOnClickListener(new DismissOtpPopupClickListener(this, holder));
        holder.osLogonButton.setOnClickListener(new QrCodeShowClickListener(this, holder, accountItem));
        holder.closeQrText.setOnClickListener(new DismissQrPopupClickListener(this, holder));
        holder.qrOsLogonButton.setOnClickListener(new QrCodeRefreshClickListener(this, accountItem, holder));

        // set otp if otp tokens is active
        try {
            // Only active entries draw an OTP on bind, and modes other than 1, 2 and 3 leave the
            // popup untouched. A generation failure is printed here rather than thrown to
            // RecyclerView.
            if (accountItem.isActive()) {
                if (accountItem.getMode() == 3) {
                    showTotp(holder, accountItem);

                } else if (accountItem.getMode() == 1) {
                    showCrOtp(holder, accountItem);
                } else if (accountItem.getMode() == 2) {
                    showSignOtp(holder, accountItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a challenge-response OTP in the popup from the challenge already stored on the entry,
     * which ChallengeSubmitClickListener sets. It hides the input and all generate buttons,
     * records mode 1 on both the adapter and the entry, then posts the expiry countdown. A
     * generation failure is rethrown as a NullPointerException with no message or cause, before
     * the mode is recorded.
     */
    final void showCrOtp(OtpViewHolder holder, AccountEntry accountItem) {
        holder.countDownLayout.setVisibility(View.VISIBLE);
        holder.challengeInput.setVisibility(View.GONE);
        holder.generateButton.setVisibility(View.GONE);
        holder.generateCrOtpButton.setVisibility(View.GONE);
        holder.generateSignButton.setVisibility(View.GONE);
        holder.otpText.setVisibility(View.VISIBLE);
        holder.otpText.setTextColor(Color.parseColor("#242b52"));
        holder.messageText.setText(R.string.otpMessage);
        String otp;
        //generate an otp
        try {
            // With a stored serial, the overload that also takes the serial is used.
            if (buildSerial != null) {
                otp = otpOperation.generateCrOtp(accountItem.getChallenge(), buildSerial, accountItem.getAccount().getOtpInfo(), deviceAuthentication);
            } else {
                otp = otpOperation.generateCrOtp(accountItem.getChallenge(), accountItem.getAccount().getOtpInfo(), deviceAuthentication);
            }
        } catch (Exception e) {
            throw new NullPointerException();
        }
        mode = 1;
        accountItem.setMode(1);
        //display the otp
        holder.otpText.setText(otp);
        startExpiryTimer(holder, accountItem);
    }

    /**
     * Follows the same steps as showCrOtp but for the sign OTP, recording mode 2. The entry's
     * challenge here holds the data entered for signing; generation failures become a
     * NullPointerException as well.
     */
    final void showSignOtp(OtpViewHolder holder, AccountEntry accountItem) {
        holder.countDownLayout.setVisibility(View.VISIBLE);
        holder.challengeInput.setVisibility(View.GONE);
        holder.generateButton.setVisibility(View.GONE);
        holder.generateCrOtpButton.setVisibility(View.GONE);
        holder.generateSignButton.setVisibility(View.GONE);
        holder.otpText.setVisibility(View.VISIBLE);
        holder.otpText.setTextColor(Color.parseColor("#242b52"));
        holder.messageText.setText(R.string.otpMessage);
        String otp;
        // generate sign otp
        try {
            if (buildSerial != null){
                otp = otpOperation.generateSignOtp(accountItem.getChallenge(),buildSerial,accountItem.getAccount().getOtpInfo(),deviceAuthentication);
            } else {
                otp = otpOperation.generateSignOtp(accountItem.getChallenge(), accountItem.getAccount().getOtpInfo(), deviceAuthentication);
            }
        } catch (Exception e) {
            throw new NullPointerException();
        }
        mode = 2;
        accountItem.setMode(2);
        //display the otp
        holder.otpText.setText(otp);
        startExpiryTimer(holder, accountItem);
    }

    /**
     * Draws a time-based OTP, which needs no challenge. Unlike the other two, its generation
     * errors reach the caller unchanged. Mode 3 is recorded on the adapter before the text is set
     * and on the entry after.
     */
    final void showTotp(OtpViewHolder holder, AccountEntry accountItem) throws Exception {
        holder.countDownLayout.setVisibility(View.VISIBLE);
        holder.challengeInput.setVisibility(View.GONE);
        holder.generateButton.setVisibility(View.GONE);
        holder.generateCrOtpButton.setVisibility(View.GONE);
        holder.generateSignButton.setVisibility(View.GONE);
        holder.otpText.setVisibility(View.VISIBLE);
        holder.otpText.setTextColor(Color.parseColor("#242b52"));
        holder.messageText.setText(R.string.otpMessage);
        // generate time otp
        String otp;
        if (buildSerial != null) {
            otp = otpOperation.generateTOtp(buildSerial, accountItem.getAccount().getOtpInfo(), deviceAuthentication);
        } else {
            otp = otpOperation.generateTOtp(accountItem.getAccount().getOtpInfo(), deviceAuthentication);
        }
        mode = 3;
        //display the otp
        holder.otpText.setText(otp);
        accountItem.setMode(3);
        startExpiryTimer(holder, accountItem);

    }

    /**
     * Posts an OtpExpiryStarter on the entry's handler after 50 ms and keeps it in expiryStarter
     * so that a later mode switch can cancel it. Each call replaces the field, so only the newest
     * post can be removed through it.
     */
    private void startExpiryTimer(OtpViewHolder holder, AccountEntry accountItem) {
        //start count down
        expiryStarter = new OtpExpiryStarter(this, accountItem, holder);
        accountItem.getHandler().postDelayed(expiryStarter, 50);
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }


    /**
     * Holds the card's views plus two dialogs, OTP and QR, built per holder; popup widgets are
     * looked up in their dialog's content, not in the card.
     */
    public static class OtpViewHolder extends RecyclerView.ViewHolder {
        //common
        public RelativeLayout foregroundLayout;
        public LinearLayout bottomRowLayout;
        TextView fullName;
        TextView company;
        TextView loadingMessage;
        LinearLayout authenticationLayout;
        LinearLayout transactionLayout;
        ProgressBar transactionBar;
        LinearLayout nameIdleLayout;
        LinearLayout requestLayout;
        FrameLayout itemLayout;
        LinearLayout syncOrActivateLayout;
        LinearLayout mainLayout;
        LinearLayout activateOtpLayout;
        Button timeButton;
        Button crButton;
        Button qrButton;
        Button signButton;
        ImageButton syncButton;
        Button activateOtpButton;
        /** The spinner with its loading message, shown while activating or syncing. */
        LinearLayout progressBar;
        // popup - otp
        Dialog otpPopup;
        Button osLogonButton;
        TextView otpText;
        TextView closeText;
        TextView messageText;
        TextView timeText;
        EditText challengeInput;
        ProgressBar progressCircle;
        ProgressBar authenticationBar;
        Button generateButton;
        Button generateCrOtpButton;
        Button generateSignButton;
        ConstraintLayout countDownLayout;
        // popup - qr
        Dialog qrPopup;
        ImageView qrCodeImage;
        TextView closeQrText;
        Button qrOsLogonButton;

        /**
         * The line view whose height onBindViewHolder sets to 210 dp when the entry has requests.
         */
        View lineView;

        public OtpViewHolder(View itemView) {
            super(itemView);
            fullName = itemView.findViewById(R.id.textFullName);
            company = itemView.findViewById(R.id.textCompany);
            loadingMessage = itemView.findViewById(R.id.loading_message);
            authenticationLayout = itemView.findViewById(R.id.authentication_layout);
            transactionLayout = itemView.findViewById(R.id.transaction_layout);
            authenticationBar = itemView.findViewById(R.id.authenticationBar);
            transactionBar = itemView.findViewById(R.id.transactionBar);
            foregroundLayout = itemView.findViewById(R.id.view_foreground);
            nameIdleLayout = itemView.findViewById(R.id.card_lay_name_idle);
            requestLayout = itemView.findViewById(R.id.card_lay_req);
            itemLayout = itemView.findViewById(R.id.layout_item);
            syncOrActivateLayout = itemView.findViewById(R.id.card_lay_sync_or_activate);
            mainLayout = itemView.findViewById(R.id.card_lay_main);
            activateOtpLayout = itemView.findViewById(R.id.card_lay_activate_otp);
            timeButton = itemView.findViewById(R.id.buttonTime);
            crButton = itemView.findViewById(R.id.buttonCr);
            qrButton = itemView.findViewById(R.id.buttonQr);
            signButton = itemView.findViewById(R.id.buttonSign);
            syncButton = itemView.findViewById(R.id.buttonSync);
            activateOtpButton = itemView.findViewById(R.id.activate_otp_button);
            progressBar = itemView.findViewById(R.id.progressBar);
            osLogonButton = itemView.findViewById(R.id.buttonOsLogon);
            lineView = itemView.findViewById(R.id.lineView);

            //Popup - otp
            otpPopup = new Dialog(itemView.getContext());
            otpPopup.setContentView(R.layout.otp_popup);
            // requireNonNull makes a dialog without a window fail at construction; the transparent
            // drawable replaces the dialog's default window background.
            Objects.requireNonNull(otpPopup.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            otpText = otpPopup.findViewById(R.id.otpText);
            closeText = otpPopup.findViewById(R.id.closeText);
            messageText = otpPopup.findViewById(R.id.messageText);
            timeText = otpPopup.findViewById(R.id.textViewTime);
            challengeInput = otpPopup.findViewById(R.id.editOtpChallenge);
            progressCircle = otpPopup.findViewById(R.id.progressBarCircle);
            generateButton = otpPopup.findViewById(R.id.generateButton);
            generateCrOtpButton = otpPopup.findViewById(R.id.generateCrOtpButton);
            generateSignButton = otpPopup.findViewById(R.id.generateSignButton);
            countDownLayout = otpPopup.findViewById(R.id.countDownTimerConstraint);
            //popup -qr
            qrPopup = new Dialog(itemView.getContext());
            qrPopup.setContentView(R.layout.otp_popup_qr);
            Objects.requireNonNull(qrPopup.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            qrCodeImage = qrPopup.findViewById(R.id.qrCodeImageView);
            closeQrText = qrPopup.findViewById(R.id.closeTextQr);
            qrOsLogonButton = qrPopup.findViewById(R.id.buttonQrCodeOsLogon);
            bottomRowLayout = itemView.findViewById(R.id.card_bottom_row_layout);
        }
    }

    /**
     * Entered when signing is requested. It draws into the card showing accountItem; with no such
     * card, the entry's next bind draws the sign OTP (mode 2).
     */
    public void beginSigning(AccountEntry accountItem) {
        // this function is used when signing is requested
        //sets awaitsign to true and shows the sign popup
        accountItem.setPending(true);
        // awaitingSign also makes OtpExpiryTimer dismiss the popup when the OTP runs out, instead
        // of offering a new one.
        accountItem.setAwaitingSign(true);
        accountItem.setMode(2);
        // Before attachment there is no list to search; otherwise the holder at the entry's
        // current position is used, and null means the card is not laid out.
        OtpViewHolder holder = recyclerView == null ? null
                : (OtpViewHolder) recyclerView.findViewHolderForAdapterPosition(accounts.indexOf(accountItem));
        if (holder == null) {
            return;
        }
        // The popup is shown first and then filled, following the same steps as showSignOtp.
        holder.otpPopup.show();

        holder.countDownLayout.setVisibility(View.VISIBLE);
        holder.challengeInput.setVisibility(View.GONE);
        holder.generateButton.setVisibility(View.GONE);
        holder.generateCrOtpButton.setVisibility(View.GONE);
        holder.generateSignButton.setVisibility(View.GONE);
        holder.otpText.setVisibility(View.VISIBLE);
        holder.otpText.setTextColor(Color.parseColor("#242b52"));
        holder.messageText.setText(R.string.otpMessage);
        String otp;
        // generate sign otp
        try {
            if (buildSerial != null){
                otp = otpOperation.generateSignOtp(accountItem.getChallenge(),buildSerial,accountItem.getAccount().getOtpInfo(),deviceAuthentication);
            } else {
                otp = otpOperation.generateSignOtp(accountItem.getChallenge(), accountItem.getAccount().getOtpInfo(), deviceAuthentication);
            }
        } catch (Exception e) {
            throw new NullPointerException();
        }
        mode = 2;
        accountItem.setMode(2);
        //display the otp
        holder.otpText.setText(otp);
        startExpiryTimer(holder, accountItem);
    }

    public void refreshEntry(AccountEntry entry) {
        // Causes onBindViewHolder to run for the entry's card, which redraws it from the entry's
        // flags and mode.
        notifyItemChanged(accounts.indexOf(entry));
    }

    /**
     * The position must be valid in accounts, or List.remove throws.
     */
    public void removeItem(int position) {
        // The list changes before the notification so that getItemCount already matches when
        // RecyclerView reacts.
        accounts.remove(position);
        // notify the item removed by position
        notifyItemRemoved(position);
    }
}
