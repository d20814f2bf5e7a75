/*
 * Tests the input pages one at a time. Each page is built from values prepared in
 * GlobalVariableSave, its fields are filled through field or next, and the outcome is read from
 * the next started intent, the latest toast or the latest alert. The store is reset before each
 * test, so any value a test checks was set either by that test or by the page. The Wi-Fi test
 * walks the 2.4 GHz, 5 GHz and second 5 GHz pages in turn, then ends with a RouterStandIn that
 * reports smart connect. The back-key test checks each page's exit question and tries both of its
 * buttons.
 */
package com.drarano.QRSmobile;

import static com.drarano.QRSmobile.FirmwareUpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import router.RouterStandIn;

/**
 * The pages with fields: RouterPasswordPageActivity, PPPoEPassowrdPageActivity and the Wi-Fi settings per band, Next
 * with good input and with a refused one; and the back key's exit question.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordPagesTest {

    @Before
    public void reset() {
        GlobalVariableSave.resetAllVariable();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Throws NullPointerException when nothing was started, so it is used only where a page is
     * expected to move on.
     */
    private static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routerPasswordNextStoresItAndOpensTheReview() {
        Activity activity = Robolectric.buildActivity(RouterPasswordPageActivity.class).setup().get();
        field(activity, R.id.editTextRouterPasswordPagePassword).setText("newadmin");
        activity.findViewById(R.id.buttonRouterPasswordPageNext).performClick();

        // Next stores the typed text as the device password before it opens the review page.
        assertEquals("newadmin", GlobalVariableSave.getDevicePassword());
        assertEquals(ReviewProfilePageActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void blankRouterPasswordIsRefused() {
        Activity activity = Robolectric.buildActivity(RouterPasswordPageActivity.class).setup().get();
        // With nothing typed, the page refuses with a toast and starts no activity.
        activity.findViewById(R.id.buttonRouterPasswordPageNext).performClick();

        assertEquals(activity.getString(R.string.warning_blank_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pppoePageShowsTheFoundAccountStoresTheEditsAndOpensWifiSettings() {
        GlobalVariableSave.setPPPoEAccount("user@isp");
        GlobalVariableSave.setPPPoEPassword("ppp123");
        Activity activity = Robolectric.buildActivity(PPPoEPassowrdPageActivity.class).setup().get();
        // The page fills its fields from the stored account and password.
        assertEquals("user@isp", field(activity, R.id.editTextPPPoEPasswordPageAccount).getText().toString());
        assertEquals("ppp123", field(activity, R.id.editTextPPPoEPasswordPagePassword).getText().toString());

        field(activity, R.id.editTextPPPoEPasswordPagePassword).setText("ppp456");
        activity.findViewById(R.id.buttonPPPoEPasswordPageNext).performClick();

        // The account is kept unchanged, and the password is replaced by the edit.
        assertEquals("user@isp", GlobalVariableSave.getPPPoEAccount());
        assertEquals("ppp456", GlobalVariableSave.getPPPoEPassword());
        assertEquals(WifiSettingsPageActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void blankPPPoEFieldsAreRefused() {
        Activity activity = Robolectric.buildActivity(PPPoEPassowrdPageActivity.class).setup().get();
        field(activity, R.id.editTextPPPoEPasswordPagePassword).setText("ppp456");
        // The account is checked first, so a blank account is reported even when a password is
        // typed.
        activity.findViewById(R.id.buttonPPPoEPasswordPageNext).performClick();
        assertEquals(activity.getString(R.string.warning_blank_account), ShadowToast.getTextOfLatestToast());

        field(activity, R.id.editTextPPPoEPasswordPageAccount).setText("user@isp");
        field(activity, R.id.editTextPPPoEPasswordPagePassword).setText("");
        activity.findViewById(R.id.buttonPPPoEPasswordPageNext).performClick();
        assertEquals(activity.getString(R.string.warning_blank_password), ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused Next leaves the stored account empty.
        assertEquals("", GlobalVariableSave.getPPPoEAccount());
    }

    private static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Types the SSID and password into a Wi-Fi settings page (2.4 GHz or either 5 GHz one) and taps Next */
    private static void next(Activity page, String ssid, String password) {
        // WifiSettingsPageActivity is the 2.4 GHz page; both 5 GHz page classes use the same 5G
        // view ids.
        boolean band5 = !(page instanceof WifiSettingsPageActivity);
        field(page, band5 ? R.id.editTextWifiSetting5GPageSSID : R.id.editTextWifiSettingPageSSID).setText(ssid);
        field(page, band5 ? R.id.editTextWifiSetting5GPagePassword : R.id.editTextWifiSettingPagePassword).setText(password);
        page.findViewById(band5 ? R.id.buttonWifiSetting5GPageNext : R.id.buttonWifiSettingPageNext).performClick();
    }

    @Test
    public void wifiSettingsRefuseABlankSsidAndAShortPasswordKeepGoodOnesAndOpenTheNextPage() throws Exception {
        // With 5 GHz on and two radio ids, the 2.4 GHz page leads to the 5 GHz page.
        GlobalVariableSave.setFrequency5G(true);
        GlobalVariableSave.setRadioIDs("RADIO_2.4GHz@RADIO_5GHz");
        Activity band24 = Robolectric.buildActivity(WifiSettingsPageActivity.class).setup().get();
        next(band24, "", "homekey24");
        assertEquals(band24.getString(R.string.warning_blank_ssid), alertMessage());
        // Seven characters are refused for length, while bothkey1, with eight, is accepted further
        // down.
        next(band24, "Home", "1234567");
        assertEquals(band24.getString(R.string.warning_length_password), alertMessage());
        // None of the refusals has started an activity.
        assertNull(shadowOf(band24).getNextStartedActivity());
        next(band24, "Home", "homekey24");
        assertEquals(WifiSettings5GPageActivity.class.getName(), nextActivity(band24));

        Activity band5 = Robolectric.buildActivity(WifiSettings5GPageActivity.class).setup().get();
        next(band5, "", "homekey50");
        assertEquals(band5.getString(R.string.warning_blank_ssid), alertMessage());
        next(band5, "Home5G", "1234567");
        assertEquals(band5.getString(R.string.warning_length_password), alertMessage());
        next(band5, "Home5G", "homekey50");
        assertEquals(RouterPasswordPageActivity.class.getName(), nextActivity(band5));
        // Each band's Next stored its own pair.
        assertEquals("Home homekey24 Home5G homekey50", GlobalVariableSave.getWifiSSID() + " " + GlobalVariableSave.getWifiPassword()
                + " " + GlobalVariableSave.getWifiSSID5G() + " " + GlobalVariableSave.getWifiPassword5G());

        // a second 5 GHz radio: its page keeps what is typed there
        GlobalVariableSave.setRadioIDs("RADIO_2.4GHz@RADIO_5GHz@RADIO_5GHz_2");
        // It is the same 5 GHz page, but with a third radio id its Next now opens
        // WifiSettings5GTwoPageActivity.
        next(band5 = Robolectric.buildActivity(WifiSettings5GPageActivity.class).setup().get(), "Home5G", "homekey50");
        assertEquals(WifiSettings5GTwoPageActivity.class.getName(), nextActivity(band5));
        Activity band52 = Robolectric.buildActivity(WifiSettings5GTwoPageActivity.class).setup().get();
        next(band52, "Home5G-2", "homekey52");
        assertEquals(RouterPasswordPageActivity.class.getName(), nextActivity(band52));
        // The second 5 GHz page writes into the same 5G fields, replacing Home5G.
        assertEquals("Home5G-2 homekey52", GlobalVariableSave.getWifiSSID5G() + " " + GlobalVariableSave.getWifiPassword5G());

        // smart connect on (the router says so, asked under old authentication): one network for both bands
        RouterStandIn router = RouterStandIn.start("--smart-connect", "--no-announce");
        GlobalVariableSave.setDiscoveredDiveceIP(new ArrayList<>(List.of("/127.0.0.1:" + router.port())));
        // Index 0 picks the only discovered address, the router just started.
        GlobalVariableSave.setSelectedDeviceIP(0);
        GlobalVariableSave.setNewAuthOrOldAuth(false);
        Activity smart = Robolectric.buildActivity(WifiSettingsPageActivity.class).setup().get();
        TextView title = smart.findViewById(R.id.textViewWifiSettingPageTitle);
        // The smart-connect title shows that the page has read the router's answer.
        waitFor(() -> title.getText().toString().equals(smart.getString(R.string.wifi_setting_page_title_smart)));
        // The router is stopped before Next, so the page's Next runs without a router answering.
        router.stop();
        next(smart, "Both", "bothkey1");
        assertEquals(RouterPasswordPageActivity.class.getName(), nextActivity(smart));
        // Only the 2.4 GHz pair is kept, and the 5G SSID, Home5G-2 until now, is emptied, which
        // leaves a trailing space.
        assertEquals("Both bothkey1 ", GlobalVariableSave.getWifiSSID() + " " + GlobalVariableSave.getWifiPassword() + " " + GlobalVariableSave.getWifiSSID5G());
    }

    /** Presses and lets go of the back key, as Android delivers it */
    private static void back(Activity activity) {
        // Both events are dispatched and the looper is idled, so the alert exists before
        // alertMessage reads it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backKeyAsksBeforeItEndsTheApp() {
        LoginFlowTest.discovered(1); // no router answers there
        GlobalVariableSave.setDevicePassword("newadmin"); // the result page closes without one
        // Each page must ask the exit question and stay open; RouterPasswordPageActivity is left
        // out of this list and tried with both buttons below.
        for (Class<? extends Activity> page : List.of(MainActivity.class, OopsPageActivity.class, SelectDevicePageActivity.class,
                SelectModePageActivity.class, SelectedWifiPasswordPageActivity.class, PPPoEPassowrdPageActivity.class,
                WifiSettingsPageActivity.class, WifiSettings5GPageActivity.class, WifiSettings5GTwoPageActivity.class,
                ReviewProfilePageActivity.class, CongradulationAndSharePageActivity.class, FirmwareUpdateSelectDeviceActivity.class)) {
            Activity activity = Robolectric.buildActivity(page).setup().get();
            back(activity);
            // The page's name is the assertion message, so a failure names the page.
            assertEquals(page.getSimpleName(), activity.getString(R.string.exit_message), alertMessage());
            assertFalse(page.getSimpleName(), activity.isFinishing());
        }

        Activity activity = Robolectric.buildActivity(RouterPasswordPageActivity.class).setup().get();
        back(activity);
        assertEquals(activity.getString(R.string.exit_message), alertMessage());
        // The negative button closes the question; the process is not killed and the page stays
        // open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()) || activity.isFinishing());

        back(activity);
        // The positive button ends the process, which ShadowProcess.wasKilled records.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
