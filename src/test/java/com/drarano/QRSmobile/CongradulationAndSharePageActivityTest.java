/*
 * Drives CongradulationAndSharePageActivity from values put into GlobalVariableSave beforehand.
 * One test checks the mode, Wi-Fi, device password and PPPoE rows and the email share intent; the
 * other checks that the screen finishes at once when no device password is stored. The store is
 * reset before each test so that values from earlier tests cannot leak in.
 */
package com.drarano.QRSmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CongradulationAndSharePageActivityTest {

    @Before
    public void reset() {
        GlobalVariableSave.resetAllVariable();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheSettingsAndSharesThemByEmail() {
        // Mode 2 is expected to be shown as Router Mode.
        GlobalVariableSave.setSelectedMode(2);
        GlobalVariableSave.setWANtype("PPPoE");
        GlobalVariableSave.setPPPoEAccount("user@isp");
        GlobalVariableSave.setWifiSSIDAndPassword("Home", "secret24");
        GlobalVariableSave.setWifiSSIDAndPassword5G("Home5G", "secret50");
        GlobalVariableSave.setDevicePassword("admin123");
        Activity activity = Robolectric.buildActivity(CongradulationAndSharePageActivity.class).setup().get();

        assertFalse(activity.isFinishing());
        assertEquals("Router Mode", text(activity, R.id.textViewSharePageSelectedModeValue));
        assertEquals("Home", text(activity, R.id.textViewSharePageSSIDValue));
        assertEquals("secret50", text(activity, R.id.textViewSharePagePassword5GValue));
        assertEquals("admin123", text(activity, R.id.textViewSharePageDevicePasswordValue));
        assertEquals("user@isp", text(activity, R.id.textViewSharePagePPPoEAccountValue));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewSharePagePPPoEAccountValue).getVisibility());
        // router mode: no extended network rows; no PPPoE password: its row hidden
        assertEquals(View.GONE, activity.findViewById(R.id.textViewSharePageExtendSSIDValue).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.textViewSharePagePPPoEpasswordValue).getVisibility());

        activity.findViewById(R.id.buttonSharePageShareByEmail).performClick();
        // The share button starts a chooser, not a mail app directly, so the mail intent is read
        // from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The body holds only the SSIDs and Wi-Fi passwords of both bands, one per line; the
        // device password and the PPPoE account are left out of it.
        assertEquals("SSID(2.4GHz):Home\nPassword(2.4GHz):secret24\nSSID(5GHz):Home5G\nPassword(5GHz):secret50",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEmptyDevicePasswordClosesTheScreen() {
        // Nothing sets a device password after the reset, so the activity is expected to call
        // finish during setup.
        GlobalVariableSave.setWifiSSIDAndPassword("Home", "secret24");
        assertTrue(Robolectric.buildActivity(CongradulationAndSharePageActivity.class).setup().get().isFinishing());
    }
}
