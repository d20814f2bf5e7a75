/*
 * Each test starts a RouterStandIn with its own options, records it as the only discovered router
 * through discovered, opens MainActivity and taps Start. nextStarted then drives the main looper
 * until an activity is started and returns that activity's class name. The tests go on to
 * SelectDevicePageActivity's password dialog, the mode browser and the bridge-mode Wi-Fi list, and
 * to the save from ReviewProfilePageActivity, which captures what the router prints on System.out.
 * startWith must run first in each test, because it resets GlobalVariableSave and creates the
 * router that stopRouter stops.
 */
package com.drarano.QRSmobile;

import static com.drarano.QRSmobile.FirmwareUpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.methods.HNAPMethods;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import phone.PhoneWifiManager;
import router.RouterStandIn;
import router.Secrets;

/**
 * Against one discovered router: MainActivity's Start, straight in with the empty password, else the password dialog;
 * then the choice of a mode (SelectModePageActivity) and the save (ReviewProfilePageActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private RouterStandIn router;

    /** One router discovered, a DIR-842 on 127.0.0.1:port */
    static void discovered(int port) {
        // Parallel one-entry lists; PasswordPagesTest also calls this with a port where nothing
        // answers.
        GlobalVariableSave.setDiscoveredDiveceName(new ArrayList<>(List.of("DIR-842")));
        GlobalVariableSave.setDiscoveredDiveceModelNumber(new ArrayList<>(List.of("DIR-842")));
        GlobalVariableSave.setDiscoveredDiveceIP(new ArrayList<>(List.of("/127.0.0.1:" + port)));
        GlobalVariableSave.setDeviceVersion(new ArrayList<>(List.of("201")));
        GlobalVariableSave.sethnfStatus(new ArrayList<>(List.of("false")));
        GlobalVariableSave.setDeviceSolsaLix(new ArrayList<>(List.of("false")));
        GlobalVariableSave.setMVE(new ArrayList<>(List.of("DZM00")));
    }

    private Activity startWith(String... options) throws Exception {
        // The reset comes first, so discovered writes into a clean store.
        GlobalVariableSave.resetAllVariable();
        router = RouterStandIn.start(options);
        discovered(router.port());
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonWelcomePageStart).performClick();
        return main;
    }

    private static String nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        // Runs up to 1200 rounds of 100 ms, two minutes in all, passing over intents that have no
        // component. On time-out next may be null, and the return throws NullPointerException.
        for (int i = 0; i < 1200 && (next == null || next.getComponent() == null); i++) { // past the location settings
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next.getComponent().getClassName();
    }

    @After
    public void stopRouter() throws Exception {
        router.stop();
    }

    @Test
    public void emptyPasswordLogsInAndOpensTheModes() throws Exception {
        // With no --password option the router is reached with the empty password, so Start logs
        // in directly.
        assertEquals(SelectModePageActivity.class.getName(), nextStarted(startWith("--no-announce")));
        assertEquals("DIR-842", GlobalVariableSave.getSelectedDeviceModelName());
    }

    @Test
    public void aPasswordIsAskedForAndAWrongOneRefused() throws Exception {
        // With a password set, Start opens SelectDevicePageActivity; that activity is built here
        // so that its login dialog can be shown.
        assertEquals(SelectDevicePageActivity.class.getName(), nextStarted(startWith("--password", "secret", "--no-announce")));
        Activity select = Robolectric.buildActivity(SelectDevicePageActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editText)).setText("wrong");
        login.findViewById(R.id.Okbtn).performClick();
        // Waits up to 10 s for the failure toast; the same dialog stays open for the second try.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(select.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editText)).setText("secret");
        login.findViewById(R.id.Okbtn).performClick();
        assertEquals(SelectModePageActivity.class.getName(), nextStarted(select));
    }

    @Test
    public void browsingToBridgeModeListsEachBandsNetworksOnceAndAnOpenOneGoesToTheRouterPassword() throws Exception {
        // Three modes and three networks, the last one on 5G; Cafe&Co has security NONE.
        nextStarted(startWith("--modes", "WirelessRouter,WirelessAp,WirelessBridge", "--network", "Neighbor,WPA2-PSK,80",
                "--network", "Cafe&Co,NONE,40", "--network", "Far5,WPA2-PSK,50,5G", "--no-announce"));
        Activity modes = Robolectric.buildActivity(SelectModePageActivity.class).setup().get();
        TextView mode = modes.findViewById(R.id.textViewSelectModePageModeName);
        TextView left = modes.findViewById(R.id.textViewSelectModePageLeft), right = modes.findViewById(R.id.textViewSelectModePageRight);
        // Waits until the first mode, router, is shown before the arrows are used.
        waitFor(() -> mode.getText().toString().equals(modes.getString(R.string.select_mode_router)));
        // the middle mode (access point) has both arrows, the last (bridge) only the left one
        for (TextView arrow : List.of(right, right, left, right)) {
            arrow.performClick();
            boolean last = mode.getText().toString().equals(modes.getString(R.string.select_mode_bridge));
            assertEquals(List.of(View.VISIBLE, last ? View.INVISIBLE : View.VISIBLE), List.of(left.getVisibility(), right.getVisibility()));
        }
        assertEquals(modes.getString(R.string.select_mode_bridge), mode.getText().toString());
        modes.findViewById(R.id.buttonSelectModePageNext).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && modes.getString(R.string.choose_wifi).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The alert's custom view is a LinearLayout whose first child is the network list.
        ListView list = (ListView) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("name").toString());
        // Each network appears once, in the order the router was given, whatever its band.
        assertEquals(List.of("Neighbor", "Cafe&Co", "Far5"), names);
        // Row 1 is the open Cafe&Co network, which is expected to lead straight to
        // RouterPasswordPageActivity.
        list.performItemClick(null, 1, 1);
        assertEquals(RouterPasswordPageActivity.class.getName(), nextStarted(modes));
    }

    /** Saves router-mode settings from the review page, which must then open the result; returns what the router printed */
    private String saveInRouterMode() throws Exception {
        nextStarted(startWith("--no-announce"));
        System.setProperty("phone.routers", "127.0.0.1:" + router.port()); // what the phone's Wi-Fi scan sees
        // Mode 2 with WirelessRouter and two radio ids gives the review page a router-mode profile
        // for both bands.
        GlobalVariableSave.setSelectedMode(2);
        GlobalVariableSave.setSelectedModeString("WirelessRouter");
        GlobalVariableSave.setWANtype("DHCP");
        GlobalVariableSave.setRadioIDs("RADIO_2.4GHz@RADIO_5GHz");
        GlobalVariableSave.setWifiSSIDAndPassword("AT&T", "homekey24");
        GlobalVariableSave.setWifiSSIDAndPassword5G("Home5G", "homekey50");
        GlobalVariableSave.setDevicePassword("newadmin");
        Activity review = Robolectric.buildActivity(ReviewProfilePageActivity.class).setup().get();
        // System.out is swapped for a buffer because the router reports its writes and its restart
        // there. The finally block restores System.out and clears the property even when the
        // assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream routerSays = new ByteArrayOutputStream();
        System.setOut(new PrintStream(routerSays, true));
        try {
            review.findViewById(R.id.buttonReviewProfilePageNext).performClick();
            assertEquals(CongradulationAndSharePageActivity.class.getName(), nextStarted(review));
        } finally {
            System.setOut(out);
            System.clearProperty("phone.routers");
        }
        return routerSays.toString();
    }

    @Test
    @Config(shadows = PhoneWifiManager.class)
    public void saveInRouterModeWritesTheSecretsEncodedRebootsAndOpensTheResult() throws Exception {
        String routerSays = saveInRouterMode();
        // The router's output shows the restart and the 2.4 GHz SSID written as it was typed.
        assertTrue(routerSays, routerSays.contains("  restarting"));
        assertTrue(routerSays, routerSays.contains("SetWLanRadioSettings RADIO_2.4GHz SSID = AT&T\n"));
        // The hashed Wi-Fi password is expected as 128 hex digits.
        assertTrue(GlobalVariableSave.getwifiHashedPassword().matches("[0-9A-Fa-f]{128}"));
        // the app logged in again with the new admin password; the router reads the key back encoded
        String key = HNAPMethods.GetWLanRadioSecurity("RADIO_2.4GHz").split("<Key>")[1].split("</Key>")[0];
        assertEquals("homekey24", Secrets.decode(GlobalVariableSave.getPrivateKey(), key));
        // the SSID that the router writes escaped is shown as it was typed
        HNAPMethods.GetWLanRadioSettings("RADIO_2.4GHz");
        Activity result = Robolectric.buildActivity(CongradulationAndSharePageActivity.class).setup().get();
        assertEquals("AT&T", ((TextView) result.findViewById(R.id.textViewSharePageSSIDValue)).getText().toString());
    }

    @Test
    public void theSaveOpensTheResultEvenWhenTheWifiScanGivesNoResults() throws Exception {
        // No shadow config is given here, unlike the test above.
        saveInRouterMode(); // Robolectric's own Wi-Fi scan sends no results broadcast: the wait for the network ends
    }
}
