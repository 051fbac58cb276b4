/*
 * Handles incoming Firebase Cloud Messaging messages: it logs the sender and payload and reads an
 * optional package name and banner URL from the data map. When the message carries a notification
 * part, showNotification posts a system notification whose tap opens MainActivity with those two
 * values as intent extras. Messages without a notification part produce only log output.
 */
package com.valvorix.photoeditor.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.promo.AppConstants;

import com.valvorix.photoeditor.MainActivity;
import com.valvorix.photoeditor.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("photoCutPaste", "From: " + message.getFrom());
        // Check if message contains a data payload.
        String packageName = null;
        String bannerUrl = null;
        if (message.getData().size() > 0) {
            Log.d("photoCutPaste", "Message data payload: " + message.getData());

            Map<String, String> map = message.getData();
            if (map.containsKey(AppConstants.packageNameKey)) {
                packageName = map.get(AppConstants.packageNameKey);
                bannerUrl = map.get(AppConstants.bannerUrlKey);
            }
        }
        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d("photoCutPaste", "Message Notification Body: " + message.getNotification().getBody());
        }

        // Data-only messages, where message.getNotification() is null, are logged but never shown.
        if (message.getNotification() != null) {
            showNotification(packageName, bannerUrl, message.getNotification().getBody(), message.getNotification().getTitle());
        }
    }

    public final void showNotification(String packageName, String url, String messageBody, String messageTitle) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(AppConstants.packageNameKey, packageName);
        intent.putExtra(AppConstants.bannerUrlKey, url);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping any pending notification opens MainActivity with the latest values.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same channel ID is used by the builder and by the channel created below, which is
        // required for the notification to appear on Android 8.0 and later.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.fcm_cutpaste).setContentTitle(messageTitle).setContentText(messageBody).setAutoCancel(true)
                .setSound(defaultSoundUri).setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not add a second one, so running
            // this for every message is allowed.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed ID 0 means each new notification replaces the one already shown rather than
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }
}
