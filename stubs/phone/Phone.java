// Stand-in for the phone: Android's part of running the app, on Robolectric (the app's host here). Wi-Fi is on with
// the address 127.0.0.1, the user allows every permission, each activity and service the app starts is created, the main
// looper runs in real time while background work goes on, and a Wi-Fi scan sees the SSIDs that the running router
// stand-ins broadcast. It reads one command a line from standard input and prints the screen after each:
//   tap ID | type ID TEXT | pick N | positive | negative | back | wait SECONDS | quit
//   fcm TITLE | BODY  (a Firebase message) | gcm MESSAGE (a legacy GCM message) | boot (the boot broadcast)
// An intent for another app prints as "[intent] ACTION TYPE-or-DATA | SUBJECT | TEXT"; when the app kills its process the
// phone prints "== (app ended)" and ends.
// Started by stubs/start; the routers' HTTP addresses come in -Dphone.routers=host:port,...
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.QRSmobile.FlashPageActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.solsalix.unify.service.GcmListener;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneWifiManager.class)
public class Phone {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final java.util.Map<Class<?>, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private int startId;
    private Application app;
    private long lastTick;
    private String lastToast;
    private final StringBuilder intents = new StringBuilder(); // what the app handed to other apps since the last print
    private final java.util.Set<Notification> notificationsShown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(com.google.firebase.provider.FirebaseInitProvider.class);
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);

        lastTick = System.currentTimeMillis();
        start(new Intent(app, FlashPageActivity.class));
        run(2000);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            run(line.startsWith("wait") ? 0 : 1500);
            if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
                System.out.println("== (app ended)");
                System.exit(0);
            }
            print();
        }
        System.exit(0);
    }

    private void command(String line) throws Exception {
        String[] w = line.split(" ", 3);
        Dialog dialog = dialog();
        switch (w[0]) {
            // find checks neither visibility nor enabled state, and performClick calls the click
            // listener directly. So tap reaches views a user could not tap, whereas on a phone
            // touches reach only shown, enabled views.
            case "tap": find(w[1]).performClick(); break;
            // setText replaces the text at once with no key events. Key listeners therefore never
            // see this typing, as they would see typing on a phone's keyboard.
            case "type": ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "pick": pick(dialog, Integer.parseInt(w[1])); break;
            case "positive": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
            case "negative": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); break;
            case "back":
                if (dialog != null) { dialog.onBackPressed(); break; }
                // pressed and let go, as Android delivers it: the activity's default ends it on the key's release
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait": run((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "fcm": {
                String[] tb = line.substring(4).split("\\|", 2);
                Bundle b = new Bundle();
                b.putString("gcm.notification.e", "1");
                b.putString("gcm.notification.title", tb[0].trim());
                b.putString("gcm.notification.body", tb.length > 1 ? tb[1].trim() : "");
                Robolectric.buildService(GcmListener.class).create().get().onMessageReceived(new RemoteMessage(b));
                break;
            }
            case "gcm":
                app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                        .addCategory(app.getPackageName()).putExtra("message", line.substring(4)));
                break;
            case "boot": app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
            default: System.out.println("! unknown command");
        }
    }

    /** Runs the main looper in real time for ms, starting what the app starts and closing what it finishes. */
    private void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            long now = System.currentTimeMillis();
            // Between commands, while readLine blocks, the main looper does not run. The next run
            // then advances its clock by the whole gap in one idleFor, so delayed work that
            // Android would spread over that time runs at once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
            lastTick = now;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) { // e.g. the e-mail chooser or a settings page: no app here, one line for it
                    Intent shown = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
                    intents.append("  [intent] ").append(shown.getAction()).append(' ').append(shown.getType() != null ? shown.getType() : shown.getData());
                    if (shown.hasExtra(Intent.EXTRA_SUBJECT)) intents.append(" | ").append(shown.getCharSequenceExtra(Intent.EXTRA_SUBJECT))
                            .append(" | ").append(String.valueOf(shown.getCharSequenceExtra(Intent.EXTRA_TEXT)).replace('\n', ' '));
                    intents.append('\n');
                    continue;
                }
                start(next);
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> c = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                // Services are created once and never destroyed here. A service that stops itself
                // keeps its instance, and later starts reach it again, whereas Android destroys a
                // stopped service and creates a new one on the next start.
                if (!services.containsKey(c)) services.put(c, Robolectric.buildService(c, next).create()); // a running service is reused
                services.get(c).withIntent(next).startCommand(0, ++startId);
            }
            while (!stack.isEmpty() && top().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause();
                if (!stack.isEmpty()) stack.peek().resume();
                done.stop().destroy();
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
        stack.push(controller);
        controller.setup();
        if (below != null && !below.get().isFinishing()) below.stop();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private Dialog dialog() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && (!(c instanceof Activity) || c == top())) return d; // a lower activity's dialog is covered
        }
        return null;
    }

    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog d = dialog();
        View v = d != null ? d.getWindow().getDecorView().findViewById(id) : null;
        if (v == null) v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return v;
    }

    private void pick(Dialog dialog, int n) {
        if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
            shadowOf((AlertDialog) dialog).clickOnItem(n);
            return;
        }
        ListView list = dialog == null ? null : (ListView) firstList(dialog.getWindow().getDecorView());
        if (list == null) list = (ListView) firstList(top().getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(n, null, list), n, list.getAdapter().getItemId(n));
    }

    private View firstList(View v) {
        if (v instanceof ListView) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = firstList(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private void print() {
        StringBuilder out = new StringBuilder("== ");
        out.append(stack.isEmpty() ? "(no activity)" : top().getClass().getSimpleName()).append('\n');
        if (!stack.isEmpty()) views(top().getWindow().getDecorView(), out, "  ");
        Dialog d = dialog();
        if (d != null) {
            out.append("  [dialog]\n");
            if (d instanceof AlertDialog) {
                ShadowAlertDialog s = shadowOf((AlertDialog) d);
                if (s.getTitle() != null && s.getTitle().length() > 0) out.append("    title: ").append(s.getTitle()).append('\n');
                if (s.getMessage() != null && s.getMessage().length() > 0) out.append("    message: ").append(s.getMessage()).append('\n');
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && b.getVisibility() == View.VISIBLE && b.getText().length() > 0)
                        out.append("    ").append(which == AlertDialog.BUTTON_POSITIVE ? "positive: " : "negative: ").append(b.getText()).append('\n');
                }
            }
            views(d.getWindow().getDecorView(), out, "    ");
        }
        out.append(intents);
        intents.setLength(0);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) out.append("  [toast] ").append(toast).append('\n');
        lastToast = toast;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (notificationsShown.add(n))
                out.append("  [notification] ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        System.out.print(out);
        System.out.flush();
    }

    /** Each shown view of the app with an id: its id name and text; a list row by row. */
    private void views(View v, StringBuilder out, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String name = null;
        if (v.getId() > 0 && v.getId() >>> 24 == 0x7f) name = app.getResources().getResourceEntryName(v.getId());
        if (name != null) {
            out.append(indent).append(name);
            if (v instanceof TextView) out.append(v instanceof EditText ? " [" : ": ").append(((TextView) v).getText())
                    .append(v instanceof EditText ? "]" : "");
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) out.append(": ").append(((ProgressBar) v).getProgress()).append('%');
            out.append('\n');
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getAdapter().getView(i, null, (ViewGroup) list), row);
                out.append(indent).append("  ").append(i).append(':').append(row).append('\n');
            }
            return;
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out, indent);
    }

    private void texts(View v, StringBuilder row) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) row.append(' ').append(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), row);
    }
}
