/*
 * Runs as a started service that holds one Paho MQTT client for the phone's topic. onStartCommand
 * creates and connects the client once, connectComplete subscribes on each connection, and
 * messageArrived turns every payload into a notification. onDestroy disconnects and closes the
 * client. The client and topic fields are set together on the first start and are read by the
 * callbacks afterwards.
 */
package com.drarano.QRSmobile;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.drarano.Utils.LogUtils;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/** Keeps an MQTT connection to the broker of R.string.mqtt_broker_url and shows the messages of this phone's topic,
 *  qrs/<ANDROID_ID>, as notifications. */
public class PushService extends Service implements MqttCallbackExtended {
    private static final String TAG = "PushService";
    private MqttAsyncClient client;
    private String topic;

    /**
     * Callers may call this repeatedly; any start after the first finds the client already built
     * and only returns START_STICKY.
     */
    public static void actionStart(Context context) {
        context.startService(new Intent(context, PushService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check keeps repeated start commands from opening a second connection under the
        // same client id.
        if (client == null) {
            String phoneId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            topic = "qrs/" + phoneId;
            try {
                // The client id is fixed per phone, and an MQTT broker drops an older session that
                // holds the same id. MemoryPersistence keeps in-flight QoS state in memory only.
                client = new MqttAsyncClient(getString(R.string.mqtt_broker_url), "qrs-" + phoneId, new MemoryPersistence());
                client.setCallback(this);
                MqttConnectOptions options = new MqttConnectOptions();
                options.setAutomaticReconnect(true);
                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable e) {
                        LogUtils.d(TAG, "connect failed: " + e);
                        try {
                            client.reconnect(); // then again as the automatic reconnect does, which a first connect lacks
                        } catch (MqttException ex) {
                            LogUtils.printStackTrace(ex);
                        }
                    }
                });
            } catch (MqttException e) {
                LogUtils.printStackTrace(e);
            }
        }
        // START_STICKY asks the system to restart the service after it is killed, with a null
        // intent, which this method never reads.
        return START_STICKY;
    }

    // on every connection, the first and each automatic reconnection
    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // The options keep the default clean session, so the broker forgets subscriptions on each
        // reconnect and the topic has to be subscribed again. QoS 1 may deliver a message twice.
        try {
            client.subscribe(topic, 1);
        } catch (MqttException e) {
            LogUtils.printStackTrace(e);
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        LogUtils.d(TAG, "connection lost: " + cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        String msg = new String(message.getPayload(), StandardCharsets.UTF_8);
        LogUtils.d(TAG, "MQTT message: " + msg);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, MainActivity.CHANNEL_NEWS)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new message replace the previous notification instead of
        // stacking a new one.
        notificationManager.notify(2 /* ID of notification */, notificationBuilder.build());
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (client == null) {
            return;
        }
        try {
            // Only a connected client is asked to disconnect; a failure in either step is logged,
            // and the service still stops.
            if (client.isConnected()) {
                client.disconnect();
            }
            client.close(); // at once, or once the disconnection is done
        } catch (MqttException e) {
            LogUtils.printStackTrace(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }
}
