package com.drarano.QRSmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;
import com.solsalix.unify.service.GcmListener;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** Pushed messages (Firebase, legacy GCM, MQTT on the local mosquitto) become notifications on MainActivity's channel. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    /**
     * The Robolectric application of the running test; every helper reads its NotificationManager,
     * Vibrator, preferences and started-service queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void firebaseMessageGivesNotificationOnItsOwnChannel() {
        // Only onCreate runs here, and the messages are then handed to onMessageReceived directly
        // rather than through FCM's own dispatch.
        GcmListener listener = Robolectric.buildService(GcmListener.class).create().get();
        firebase(listener, "Device Event", "Router event", "DIR-842 restarted");
        // A message that names the channel "Device Event" is expected on CHANEEL_EVENT. The next
        // message carries a null channel id and lands on CHANNEL_NEWS, still under id 0, so it
        // replaces this one.
        assertEquals(MainActivity.CHANEEL_EVENT, notification(0).getChannelId());
        firebase(listener, null, "Router news", "Firmware 1.2 is out");
        assertNotification(0, "Router news", "Firmware 1.2 is out");

        // a data-only message shows nothing, not the last notification again
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Bundle data = new Bundle();
        data.putString("did", "00:11:22:33:44:55");
        // This bundle has no "gcm.notification.e" entry, so the RemoteMessage carries data only
        // and no notification part.
        listener.onMessageReceived(new RemoteMessage(data));
        assertNull(notification(0));
    }

    /**
     * Builds a notification message the way FCM fills its bundle. A null channel still puts the
     * key into the bundle, with a null value.
     */
    private static void firebase(GcmListener listener, String channel, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.e", "1"); // what FCM sets on a message with a notification
        bundle.putString("gcm.notification.android_channel_id", channel);
        bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        listener.onMessageReceived(new RemoteMessage(bundle));
    }

    @Test
    public void gcmMessageGivesNotificationAndKeepsTheModelOnce() {
        // Expects the title taken from the "title" extra, the text from "message", and id 1 (see
        // gcm below).
        gcm("New firmware is available for your DIR-842.");
        assertNotification(1, "QRS", "New firmware is available for your DIR-842.");
        // Expects a 30 ms vibration, as recorded by the shadow Vibrator.
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        gcm("New firmware is available for your DIR-842.");
        // Three messages have been sent so far, and all of them mention DIR-842. The preferences
        // below must still list that model once: Status_size stays 1 and Status_0 holds "DIR-842".
        gcm("Router DIR-842 has restarted after the power cut.");
        SharedPreferences list = app.getSharedPreferences("qrs_conf_list", Context.MODE_PRIVATE);
        assertEquals(1, list.getInt("Status_size", 0));
        assertEquals("DIR-842", list.getString("Status_0", null));
    }

    @Test
    public void bootStartsPushServiceWhichShowsItsTopicsMessages() throws Exception {
        // This id becomes the MQTT topic "qrs/a1b2c3d4e5f60718", which publishUntilShown publishes
        // to.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast reaches receivers only when the main looper idles, and only then is
        // the service start queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushService.class.getName(), started.getComponent().getClassName());
        // Runs PushService from the very intent the boot receiver started it with, with flags 0
        // and startId 1.
        Robolectric.buildService(PushService.class, started).create().startCommand(0, 1);
        publishUntilShown("tcp://127.0.0.1:1883");
    }

    @Test
    public void pushServiceConnectsOnceTheBrokerIsUpAndLetsGoWhenDestroyed() throws Exception {
        int port;
        // Binding to port 0 lets the OS pick a free port. The socket is closed again so that
        // mosquitto can bind that port later.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String broker = "tcp://127.0.0.1:" + port; // its own broker, down when the service starts (a phone without Wi-Fi yet)
        // Subclasses the service so that only R.string.mqtt_broker_url resolves to this test's
        // broker. Every other string id still comes from the app's resources.
        PushService service = new PushService() {
            @Override
            public Resources getResources() {
                Resources own = super.getResources();
                return new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.mqtt_broker_url ? broker : super.getString(id);
                    }
                };
            }
        };
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // ServiceController.of drives this prepared instance instead of letting Robolectric
        // construct a new one.
        ServiceController<PushService> controller = ServiceController.of(service, new Intent(app, PushService.class)).create().startCommand(0, 1);
        // Gives the service a second to attempt its connection while nothing listens on the port
        // yet.
        Thread.sleep(1000);
        // Needs a mosquitto executable on the PATH. Merging stderr into stdout lets the loop below
        // read the broker's log whichever stream it writes to.
        Process mosquitto = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true).start();
        try {
            BufferedReader log = new BufferedReader(new InputStreamReader(mosquitto.getInputStream()));
            while (!log.readLine().endsWith(" running")) ; // the broker is up
            publishUntilShown(broker);
            // Runs onDestroy on the service.
            controller.destroy();
            // Reads PushService's private field "client" by name, so renaming that field breaks
            // this test.
            MqttAsyncClient client = ReflectionHelpers.getField(service, "client");
            // Polls for up to 50 × 100 ms, about 5 seconds, for the disconnect.
            for (int i = 0; i < 50 && client.isConnected(); i++) Thread.sleep(100);
            assertFalse(client.isConnected());
        } finally {
            // Stops the broker even when an assertion has failed.
            mosquitto.destroy();
        }
    }

    /** Publishes to this phone's topic until PushService has connected, subscribed and shown the message */
    private void publishUntilShown(String broker) throws Exception {
        // Uses a random client id so the publisher cannot collide with PushService's own session.
        // MemoryPersistence keeps no files.
        MqttClient publisher = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
        // Publishes at most 200 times, 100 ms apart (about 20 s). The messages are QoS 1 and not
        // retained, so one sent before PushService subscribes is lost, and publishing repeats
        // until id 2 appears.
        for (int i = 0; i < 200 && notification(2) == null; i++) {
            publisher.publish("qrs/a1b2c3d4e5f60718", "Firmware 1.2 is out".getBytes("UTF-8"), 1, false);
            Thread.sleep(100);
        }
        publisher.disconnect();
        // The expected title is the app name rather than anything in the payload.
        assertNotification(2, app.getString(R.string.app_name), "Firmware 1.2 is out");
    }

    private void gcm(String message) {
        // The category must be the package name for the c2dm broadcast to match. Idling the main
        // looper delivers it, and the receiver then queues a start of GCMIntentService.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("title", "QRS").putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the service from that queued intent, so a null here means the broadcast started
        // nothing.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // IntentService handles intents on its own worker looper, held in its private field
        // mServiceLooper. Idling that looper runs onHandleIntent synchronously before the
        // assertions.
        shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
    }

    private Notification notification(int id) {
        // Returns null when nothing is posted under that id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void assertNotification(int id, String title, String text) {
        Notification n = notification(id);
        // String.valueOf turns a missing title into "null", so a mismatch fails as an assertion. A
        // missing notification still throws a NullPointerException at n.extras.
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(MainActivity.CHANNEL_NEWS, n.getChannelId());
    }
}
