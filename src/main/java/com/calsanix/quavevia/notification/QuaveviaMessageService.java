/*
 * Receives Firebase Cloud Messaging data messages, parses them into a PendingRequest and acts on
 * codes embedded in the message text. "#2003" is a default-phone change, "#2004" a destroyed
 * device, "#2005" an account removal, and anything else an authentication request to store.
 * Actions that touch open screens go out as local broadcasts through the LocalBroadcastManager set
 * up in onCreate, and only while QuaveviaApplication reports the app active; otherwise state is
 * written through ConfigManager for later. showNotification posts the alerts and takes its
 * notification and channel ids from a static counter that it advances after each post.
 */
package com.calsanix.quavevia.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.quavevia.module.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calsanix.quavevia.QuaveviaApplication;
import com.calsanix.quavevia.ui.main.MainActivity;
import com.calsanix.quavevia.ui.splash.SplashActivity;

import app.request.PendingRequest;
import app.request.AuthRequestStore;

import app.account.AccountManager;

import auth.ConfigManager;

import logging.AppLog;
import com.quavevia.module.log.Logger;

import java.util.Date;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import util.ContextUtil;

public class QuaveviaMessageService extends FirebaseMessagingService {

    /**
     * Static, so every instance of this service in the process shares it, and it starts again at 0
     * when the process restarts. It serves as both notification id and channel id, so each alert
     * gets its own id and, on Android 8.0 and later, its own channel.
     */
    private static int notificationCounter = 0;

    private LocalBroadcastManager broadcaster;

    /**
     * Builds and posts one high-priority, auto-cancelling notification titled with the app name
     * and showing messageTitle; signicant 1 adds big-text style, and any other value leaves the
     * text collapsed.
     */
    public void showNotification(String messageTitle, int signicant) {

        Intent notificationIntent;

        String channelId = Integer.toString(notificationCounter);
        String channelDescription = getString(R.string.app_name);
        int importance;
        PendingIntent pendingIntent;

        // A tap opens SplashActivity while the app is inactive and MainActivity while it is
        // active. Both branches also pass the text to ContextUtil.sendNotification with
        // SplashActivity and the current counter.
        if (!QuaveviaApplication.isActive()) {
            notificationIntent = new Intent(this, SplashActivity.class);
            ContextUtil.sendNotification(getApplicationContext(), SplashActivity.class, getResources().getString(R.string.app_name), messageTitle, notificationCounter);
        } else {
            notificationIntent = new Intent(this, MainActivity.class);
            ContextUtil.sendNotification(getApplicationContext(), SplashActivity.class, getResources().getString(R.string.app_name), messageTitle, notificationCounter);
        }

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is used for every notification, so pending intents for the same activity
        // match and the system hands back the existing one.
        pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; on older versions the builder's channel id is ignored
        // and priority and vibration come from the builder calls below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelDescription, importance);
            notificationChannel.setDescription(messageTitle);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        builder.setSmallIcon(com.calsanix.centagatecloud.R.mipmap.ic_app_icon);
        builder.setContentTitle(channelDescription);
        builder.setContentText(messageTitle);

        // 1 shows the whole message as expanded text
        if (signicant == 1) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(messageTitle);
            builder.setStyle(bigTextStyle);
        }

        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        builder.setAutoCancel(true);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The counter is read before it is bumped, so onMessageReceived can stamp a request with
        // notificationCounter just before calling here and get the id this notification is posted
        // under.
        notificationManager.notify(notificationCounter, notification);
        notificationCounter += 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onMessageReceived runs, since the #2003 and #2005 branches broadcast
        // through it.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("QuaveviaMessageService", "From: " + remoteMessage.getFrom());

        PendingRequest pendingRequest = new PendingRequest();
        PendingRequest returnPendingRequest = null;
        // getString throws on the first missing key, and the catch leaves that field and every
        // later one empty. An empty message then fails the comma check below, while an empty
        // session code passes and is caught only in the authentication branch.
        String message = "", accountId = "", type = "", sessionCode = "";

        try {
            JSONObject jsonObject = new JSONObject(remoteMessage.getData());
            message = jsonObject.getString("message");
            accountId = jsonObject.getString("accountid");
            type = jsonObject.getString("type");
            sessionCode = jsonObject.getString("sessioncode");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Limit -1 keeps trailing empty parts, so the message must hold exactly one comma and the
        // text before it exactly one space. "Login Alice,approve" gives account name "Alice",
        // while "Login  Alice,approve" splits into three words and is dropped.
        String[] splitServerAccount = message.split(",", -1);
        String[] splitAccount = new String[2];
        if (splitServerAccount.length == 2) {
            splitAccount = splitServerAccount[0].split(" ", -1);

            if (splitAccount.length == 2) {
                // Session codes longer than 35 characters, and types that are not a number, are
                // dropped silently.
                if (sessionCode.length() <= 35) {
                    pendingRequest.setMessage(message);
                    pendingRequest.setAccountId(accountId);
                    pendingRequest.setAccountName(splitAccount[1]);
                    try {
                        pendingRequest.setType(Integer.valueOf(type));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    pendingRequest.setSessionCode(sessionCode);
                    returnPendingRequest = pendingRequest;
                }
            }
        }

        // Messages that fail any format check end here, and no notification is shown.
        if (returnPendingRequest == null) {
            return;
        }

        // Codes are tested in order, so a message holding both "#2003" and "#2004" is handled as
        // "#2003" only.
        if (returnPendingRequest.getMessage().contains("#2003")) {

            String messageTitle = "";
            // The title is the text before the first '#': "Phone changed, see app #2003" gives
            // "Phone changed, see app ".
            String[] splitMessage = returnPendingRequest.getMessage().split("\\#");
            messageTitle = splitMessage[0];
            String requestId = returnPendingRequest.getSessionCode();
            // The broadcast carries the session code as REQUEST_ID; the notification below is
            // posted whether or not the app is active.
            if (QuaveviaApplication.isActive()) {
                Intent intent = new Intent("CHANGE_DEFAULT_PHONE");
                intent.putExtra("REQUEST_ID", requestId);
                broadcaster.sendBroadcast(intent);
            }
            showNotification(messageTitle, 1);
        } else if (returnPendingRequest.getMessage().contains("#2004")) {

            String messageTitle = "";
            messageTitle = returnPendingRequest.getMessage();

            ConfigManager mConfigManager = new ConfigManager(getApplicationContext());
            // The destroyed-device flag is stored in every case. The config file is deleted and
            // the launcher activity restarted with FLAG_ACTIVITY_CLEAR_TOP only while the app is
            // active.
            mConfigManager.setDestroyedDevice(true);

            showNotification(messageTitle, 1);

            if (QuaveviaApplication.isActive()) {
                mConfigManager.deleteConfigFile();

                Context appContext = getBaseContext();
                PackageManager pm = appContext.getPackageManager();
                String pkgName = appContext.getPackageName();
                Intent intent = pm.getLaunchIntentForPackage(pkgName);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (returnPendingRequest.getMessage().contains("#2005")) {
            // While the app is active, open screens are told to drop the account and a
            // notification is posted; otherwise the account id is queued in ConfigManager and
            // nothing is shown.
            if (QuaveviaApplication.isActive()) {
                Intent intent = new Intent("REMOVE_USER_FCM");
                intent.putExtra("ACCOUNT_ID", returnPendingRequest.getAccountId());
                broadcaster.sendBroadcast(intent);
                showNotification(returnPendingRequest.getMessage(), 1);
            } else {
                ConfigManager mConfigManager = new ConfigManager(getApplicationContext());
                mConfigManager.addPendingDeletedAccount(returnPendingRequest.getAccountId());
            }
        } else {
            // Plain authentication requests need a non-empty session code and an account id known
            // to AccountManager; either failure is logged as a warning and nothing is shown.
            AuthRequestStore authStore = AuthRequestStore.getInstance(getApplicationContext());
            if (returnPendingRequest.getSessionCode().equals("")) {
                AppLog.log(Logger.WARNING, this.getClass(), "Invalid push message");
            } else {
                if (AccountManager.getInstance(this.getApplication()).findAccount(returnPendingRequest.getAccountId()) == null) {
                    AppLog.log(Logger.WARNING, this.getClass(), "push target account doesn't exist");
                } else {
                    // This equals the id showNotification will post under, since nothing changes
                    // the counter between here and that call.
                    returnPendingRequest.setNotificationId(notificationCounter);
                    returnPendingRequest.setTimestamp((new Date()).getTime());
                    // Duplicates are judged by the store's own comparison; a request the store
                    // already holds is logged and is neither saved again nor notified.
                    if (authStore.contains(returnPendingRequest)) {
                        AppLog.log(Logger.WARNING, this.getClass(), "Authentication request already exist");
                    } else {
                        authStore.add(returnPendingRequest);
                        // Persisted before the notification is posted, so the request stays stored
                        // even if posting throws.
                        authStore.save();
                        String splittedMsg = returnPendingRequest.getMessage();

                        // The phrase "with code" and the session code are removed from the shown
                        // text. For example, "Login Alice,approve with code X1" with session code
                        // "X1" shows "Login Alice,approve  ".
                        splittedMsg = splittedMsg.replace("with code", "");
                        splittedMsg = splittedMsg.replace(returnPendingRequest.getSessionCode(), "");
                        showNotification(splittedMsg, 0);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        ConfigManager mConfigManager = new ConfigManager(getApplicationContext());
        mConfigManager.saveFcmToken(token);
    }
}
