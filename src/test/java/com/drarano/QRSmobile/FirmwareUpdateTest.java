/*
 * Starts two RouterStandIn instances on the local host, records both as discovered routers in
 * GlobalVariableSave, and tests the firmware path: MainActivity's count of routers with new
 * firmware, then the list, login dialog and download in FirmwareUpdateSelectDeviceActivity. The
 * discovery lists are parallel, so index i of every list describes the same router; the second
 * router is started with --new-firmware and gets true in the sethnfStatus list. update performs
 * the steps the update tests share, up to the password. waitFor lets those tests poll for results
 * that arrive on the main looper. Both routers are stopped after every test.
 */
package com.drarano.QRSmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.methods.HNAPMethods;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import router.RouterStandIn;

/** MainActivity's firmware entry and the update through FirmwareUpdateSelectDeviceActivity, against two stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private RouterStandIn first, second;

    /** Two discovered routers, only the second (listed after one without) with new firmware */
    @Before
    public void twoRouters() throws Exception {
        GlobalVariableSave.resetAllVariable();
        first = RouterStandIn.start("--name", "first", "--password", "pw1", "--no-announce");
        second = RouterStandIn.start("--name", "second", "--password", "pw2", "--new-firmware", "1.10", "--no-announce");
        GlobalVariableSave.setDiscoveredDiveceName(new ArrayList<>(List.of("first", "second")));
        GlobalVariableSave.setDiscoveredDiveceModelNumber(new ArrayList<>(List.of("DIR-842", "DIR-842")));
        // Each entry has a leading slash; after the update getSelectedDeviceIP is expected without
        // it.
        GlobalVariableSave.setDiscoveredDiveceIP(new ArrayList<>(List.of("/127.0.0.1:" + first.port(), "/127.0.0.1:" + second.port())));
        GlobalVariableSave.setDeviceVersion(new ArrayList<>(List.of("201", "201")));
        GlobalVariableSave.sethnfStatus(new ArrayList<>(List.of("false", "true")));
        GlobalVariableSave.setDeviceSolsaLix(new ArrayList<>(List.of("false", "false")));
        GlobalVariableSave.setMVE(new ArrayList<>(List.of("DZM00", "DZM00")));
    }

    @After
    public void stopRouters() throws Exception {
        first.stop();
        second.stop();
    }

    /** Runs the main looper until done, for 30 s at the most; the other screen tests wait with it too */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs 300 rounds of 100 ms; on time-out it returns silently, so every caller asserts the
        // outcome afterwards.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void mainActivityCountsTheRoutersWithNewFirmwareAndItsEntryOpensTheList() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView count = main.findViewById(R.id.textViewNumberOfFirmwareUpgrade);
        // Only the second router is counted, giving "1".
        assertEquals("1", count.getText().toString());
        main.findViewById(R.id.RelativeLayoutFirmware).performClick();
        assertEquals(FirmwareUpdateSelectDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks the only router listed, Next, types the password and OK */
    private Activity update(String password) {
        Activity activity = Robolectric.buildActivity(FirmwareUpdateSelectDeviceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listViewFirmwareSelectDevicePageDeviceNames);
        // Only routers with new firmware are listed, so row 0 is the second router, not discovery
        // index 0.
        assertEquals(List.of("second"), List.of(list.getAdapter().getItem(0)));
        assertEquals(1, list.getAdapter().getCount());
        // Selecting row 0 and pressing Next opens the login dialog, which is then read back as the
        // latest dialog.
        list.performItemClick(null, 0, 0);
        activity.findViewById(R.id.buttonFirmwareSelectDevicePageNext).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.editText)).setText(password);
        login.findViewById(R.id.Okbtn).performClick();
        return activity;
    }

    @Test
    public void updateTheChosenRouterWithProgressThenTheFinishedDialog() throws Exception {
        Activity activity = update("pw2");
        // One-element arrays let the lambda keep state across polls, because captured locals must
        // be effectively final.
        ProgressBar[] progress = new ProgressBar[1];
        int[] shown = new int[1];
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.findViewById(R.id.progressBar1) != null) progress[0] = latest.findViewById(R.id.progressBar1);
            // Keeps the highest progress seen, because the bar's value is only sampled between
            // polls.
            if (progress[0] != null) shown[0] = Math.max(shown[0], progress[0].getProgress());
            AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
            return done != null && activity.getString(R.string.upgrade_is_finished).equals(shadowOf(done).getTitle().toString());
        });
        assertTrue("download progress shown: " + shown[0], shown[0] > 0);
        assertEquals(activity.getString(R.string.upgrade_is_finished), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("127.0.0.1:" + second.port(), GlobalVariableSave.getSelectedDeviceIP());
        // After the update, the device settings the app holds report 1.10, the version the second
        // router was started with.
        assertTrue(HNAPMethods.getDeviceSettings().contains("<FirmwareVersion>1.10</FirmwareVersion>"));
    }

    @Test
    public void aRouterLostDuringTheDownloadEndsTheProgressWithTheError() throws Exception {
        Activity activity = update("pw2");
        Dialog[] progress = new Dialog[1];
        // The assignment inside the lambda keeps the progress dialog so that its isShowing can be
        // checked after the error.
        waitFor(() -> (progress[0] = ShadowDialog.getLatestDialog()).findViewById(R.id.progressBar1) != null && progress[0].isShowing());
        // Stopping the router mid-download is expected to bring up the error alert and close the
        // progress dialog.
        second.stop();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && activity.getString(R.string.error).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        assertEquals(activity.getString(R.string.error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(progress[0].isShowing());
    }

    @Test
    public void wrongPasswordGetsLoginFailedAndNoDownload() throws Exception {
        Activity activity = update("pw1"); // the first router's: the list's row 0 is not router 0
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the login one, which has no progress bar, so no download was
        // started.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.progressBar1));
    }
}
