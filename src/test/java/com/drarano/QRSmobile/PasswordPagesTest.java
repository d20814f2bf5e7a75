package com.drarano.QRSmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** RouterPasswordPageActivity and PPPoEPassowrdPageActivity: Next with good input and with a blank field. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPagesTest {

    @Before
    public void reset() {
        GlobalVariableSave.resetAllVariable();
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static String nextActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void routerPasswordNextStoresItAndOpensTheReview() {
        Activity activity = Robolectric.buildActivity(RouterPasswordPageActivity.class).setup().get();
        field(activity, R.id.editTextRouterPasswordPagePassword).setText("newadmin");
        activity.findViewById(R.id.buttonRouterPasswordPageNext).performClick();

        assertEquals("newadmin", GlobalVariableSave.getDevicePassword());
        assertEquals(ReviewProfilePageActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void blankRouterPasswordIsRefused() {
        Activity activity = Robolectric.buildActivity(RouterPasswordPageActivity.class).setup().get();
        activity.findViewById(R.id.buttonRouterPasswordPageNext).performClick();

        assertEquals(activity.getString(R.string.warning_blank_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pppoePageShowsTheFoundAccountStoresTheEditsAndOpensWifiSettings() {
        GlobalVariableSave.setPPPoEAccount("user@isp");
        GlobalVariableSave.setPPPoEPassword("ppp123");
        Activity activity = Robolectric.buildActivity(PPPoEPassowrdPageActivity.class).setup().get();
        assertEquals("user@isp", field(activity, R.id.editTextPPPoEPasswordPageAccount).getText().toString());
        assertEquals("ppp123", field(activity, R.id.editTextPPPoEPasswordPagePassword).getText().toString());

        field(activity, R.id.editTextPPPoEPasswordPagePassword).setText("ppp456");
        activity.findViewById(R.id.buttonPPPoEPasswordPageNext).performClick();

        assertEquals("user@isp", GlobalVariableSave.getPPPoEAccount());
        assertEquals("ppp456", GlobalVariableSave.getPPPoEPassword());
        assertEquals(WifiSettingsPageActivity.class.getName(), nextActivity(activity));
    }

    @Test
    public void blankPPPoEFieldsAreRefused() {
        Activity activity = Robolectric.buildActivity(PPPoEPassowrdPageActivity.class).setup().get();
        field(activity, R.id.editTextPPPoEPasswordPagePassword).setText("ppp456");
        activity.findViewById(R.id.buttonPPPoEPasswordPageNext).performClick();
        assertEquals(activity.getString(R.string.warning_blank_account), ShadowToast.getTextOfLatestToast());

        field(activity, R.id.editTextPPPoEPasswordPageAccount).setText("user@isp");
        field(activity, R.id.editTextPPPoEPasswordPagePassword).setText("");
        activity.findViewById(R.id.buttonPPPoEPasswordPageNext).performClick();
        assertEquals(activity.getString(R.string.warning_blank_password), ShadowToast.getTextOfLatestToast());

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", GlobalVariableSave.getPPPoEAccount());
    }
}
