/*
 * Checks that Next on SelectedWifiPasswordPageActivity, under new authentication with a known
 * private key, replaces the stored Wi-Fi password with an encoded form that router.Secrets.decode
 * turns back into the typed text, non-ASCII letter included.
 */
package com.drarano.QRSmobile;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESEnCodeHtmlTest {

    @Test
    public void nextLeavesThePasswordEncodedByTheAssetPage() throws Exception {
        String key = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
        GlobalVariableSave.setNewAuthOrOldAuth(true);
        GlobalVariableSave.setPrivateKey(key);
        GlobalVariableSave.setSelectedWifiSecurityType("WPA2PSK");
        // Starting empty lets the loop below tell when the encoded value has been stored.
        GlobalVariableSave.setSelectedWifiPassword("");
        Activity activity = Robolectric.setupActivity(SelectedWifiPasswordPageActivity.class);
        ((EditText) activity.findViewById(R.id.editTextSelectedWifiPasswordPagePassword)).setText("upper link pässword");
        activity.findViewById(R.id.buttonSelectedWifiPasswordPageNext).performClick();
        // Polls every 50 ms for up to 10 s, since the value is written only after performClick has
        // returned.
        for (int i = 0; i < 200 && GlobalVariableSave.getSelectedWifiPassword().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("upper link pässword", router.Secrets.decode(key, GlobalVariableSave.getSelectedWifiPassword()));
    }
}
