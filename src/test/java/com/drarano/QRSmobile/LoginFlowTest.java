package com.drarano.QRSmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import router.RouterStandIn;

/** MainActivity's Start against one discovered router: straight in with the empty password, else the password dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private RouterStandIn router;

    private Activity startWith(String... options) throws Exception {
        GlobalVariableSave.resetAllVariable();
        router = RouterStandIn.start(options);
        GlobalVariableSave.setDiscoveredDiveceName(new ArrayList<>(List.of("DIR-842")));
        GlobalVariableSave.setDiscoveredDiveceModelNumber(new ArrayList<>(List.of("DIR-842")));
        GlobalVariableSave.setDiscoveredDiveceIP(new ArrayList<>(List.of("/127.0.0.1:" + router.port())));
        GlobalVariableSave.setDeviceVersion(new ArrayList<>(List.of("201")));
        GlobalVariableSave.sethnfStatus(new ArrayList<>(List.of("false")));
        GlobalVariableSave.setDeviceSolsaLix(new ArrayList<>(List.of("false")));
        GlobalVariableSave.setMVE(new ArrayList<>(List.of("DZM00")));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonWelcomePageStart).performClick();
        return main;
    }

    private static String nextStarted(Activity activity) throws InterruptedException {
        Intent next = null;
        for (int i = 0; i < 100 && (next == null || next.getComponent() == null); i++) { // past the location settings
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
        assertEquals(SelectModePageActivity.class.getName(), nextStarted(startWith("--no-announce")));
        assertEquals("DIR-842", GlobalVariableSave.getSelectedDeviceModelName());
    }

    @Test
    public void aPasswordIsAskedForAndAWrongOneRefused() throws Exception {
        assertEquals(SelectDevicePageActivity.class.getName(), nextStarted(startWith("--password", "secret", "--no-announce")));
        Activity select = Robolectric.buildActivity(SelectDevicePageActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editText)).setText("wrong");
        login.findViewById(R.id.Okbtn).performClick();
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(select.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.editText)).setText("secret");
        login.findViewById(R.id.Okbtn).performClick();
        assertEquals(SelectModePageActivity.class.getName(), nextStarted(select));
    }
}
