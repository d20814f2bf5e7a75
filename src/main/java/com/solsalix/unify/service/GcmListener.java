/*
 * Receives Firebase messages and turns those with a notification body into a system notification.
 * Static fields hold the current message's values: did and event_id from the data payload are
 * logged, while title, body and channel come from the notification payload. onMessageReceived
 * resets title, body and channel for each message and then calls generateNotification, which reads
 * channelId from the static field. Messages without a notification body show nothing.
 */
package com.solsalix.unify.service;

import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.drarano.QRSmobile.MainActivity;
import com.drarano.QRSmobile.R;
import com.drarano.Utils.LogUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class GcmListener extends FirebaseMessagingService {

    private static String TAG = "GcmListener";
    private static String title;
    private static String msg;
    private static String did;
    private static String eventId;
    private static String channelId = MainActivity.CHANNEL_NEWS;

    public GcmListener() {
        super();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // each message shows its own notification on its own channel
        title = null;
        msg = null;
        channelId = MainActivity.CHANNEL_NEWS;

        Map<String, String> data = remoteMessage.getData();
        // The data map is read only when it is non-empty; otherwise did and eventId keep the
        // previous message's values.
        if (data.size() > 0) {
            // init did and event id
            did = data.get("did");
            eventId = data.get("event_id");
            Log.d(TAG, "received did = " + did + "  event id = " + eventId);
        }
        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            msg = remoteMessage.getNotification().getBody();
            LogUtils.d("FCM Token", "FCM message title : " + title + "   msg: " + msg);

            /** judge notification includes event detection or not **/
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, any channel id other than CHANNEL_NEWS selects CHANEEL_EVENT; a
                // missing id, or an older version, keeps the CHANNEL_NEWS value set earlier in
                // this method.
                if (remoteMessage.getNotification().getChannelId() != null) {
                    if (!remoteMessage.getNotification().getChannelId().equals(MainActivity.CHANNEL_NEWS)) {
                        channelId = MainActivity.CHANEEL_EVENT;
                    }
                }
            }
        }

        // A data-only message, or one whose notification has no body, leaves msg null and stops
        // here.
        if (msg == null) {
            return;
        }
        generateNotification(this, title, msg);
    }

    private static void generateNotification(Context context, String title, String msg) {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // High priority and the sound set here take effect before Android O; from O onward, the
        // settings of the chosen channel decide these.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(sound);
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses the same id 0, so each new one replaces the one still shown
        // rather than stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
