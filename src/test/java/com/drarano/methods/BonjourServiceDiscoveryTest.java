package com.drarano.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drarano.QRSmobile.FlashPageActivity;
import com.drarano.QRSmobile.OopsPageActivity;
import com.drarano.Utils.GlobalVariableSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.List;

import router.Announcer;

// Routers that other runs on this machine announce may be found too: each check looks up its own router by name.
@RunWith(RobolectricTestRunner.class)
public class BonjourServiceDiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void wifiOnLoopback() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void oneRouterFoundWithItsValues() throws Exception {
        try (Closeable router = Announcer.announce("disc-one", "DIR-842", 18081, "0201", true)) {
            new BonjourServiceDiscovery(context, "_dhnap._tcp.local.");
        }
        int i = GlobalVariableSave.getDiscoveredDiveceName().indexOf("disc-one");
        assertEquals("DIR-842", GlobalVariableSave.getDiscoveredDiveceModelNumber().get(i));
        assertEquals("/127.0.0.1:18081", GlobalVariableSave.getDiscoveredDiveceIP().get(i));
        assertEquals("0201", GlobalVariableSave.getDeviceVersion().get(i));
        assertEquals("true", GlobalVariableSave.gethnfStatus().get(i));
        assertEquals("false", GlobalVariableSave.getDeviceSolsaLix().get(i));
        GlobalVariableSave.setSelectedMVE(i);
        assertEquals("DZM00", GlobalVariableSave.getSelectedMVE());
    }

    @Test
    public void twoRoutersFoundInStepAndNoneLeavesTheListsEmpty() throws Exception {
        try (Closeable first = Announcer.announce("disc-first", "DAP-1610", 80, "0200", false);
             Closeable second = Announcer.announce("disc-second", "DIR-842", 18082, "0201", true)) {
            new BonjourServiceDiscovery(context, "_dhnap._tcp.local.");
        }
        List<String> names = GlobalVariableSave.getDiscoveredDiveceName();
        int first = names.indexOf("disc-first"), second = names.indexOf("disc-second");
        assertEquals("/127.0.0.1", GlobalVariableSave.getDiscoveredDiveceIP().get(first));
        assertEquals("/127.0.0.1:18082", GlobalVariableSave.getDiscoveredDiveceIP().get(second));
        assertEquals(List.of("DAP-1610", "DIR-842"), List.of(GlobalVariableSave.getDiscoveredDiveceModelNumber().get(first),
                GlobalVariableSave.getDiscoveredDiveceModelNumber().get(second)));
        assertEquals(List.of("false", "true"), List.of(GlobalVariableSave.gethnfStatus().get(first), GlobalVariableSave.gethnfStatus().get(second)));

        // no router offers the app's fallback service type
        new BonjourServiceDiscovery(context, "_http._tcp.local.");
        assertEquals(List.of(), GlobalVariableSave.getDiscoveredDiveceName());
        assertEquals(List.of(), GlobalVariableSave.getDiscoveredDiveceIP());
        assertEquals(List.of(), GlobalVariableSave.gethnfStatus());
    }

    @Test
    public void thePagesThatLookForRoutersStopOncePaused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        for (Class<? extends Activity> page : List.of(FlashPageActivity.class, OopsPageActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(page).setup();
            Thread looking = ReflectionHelpers.getField(controller.get(), "threadGetDevices");
            // paused while the page's own loop sleeps (JmDNS's list, in between, ignores an interrupt)
            for (int i = 0; i < 200 && !sleepsIn(looking, page); i++) Thread.sleep(50);
            controller.pause();
            looking.join(3000);
            assertFalse(page.getSimpleName(), looking.isAlive());
        }
    }

    private static boolean sleepsIn(Thread thread, Class<?> page) {
        StackTraceElement[] at = thread.getStackTrace();
        return at.length > 1 && at[0].getMethodName().equals("sleep") && at[1].getClassName().startsWith(page.getName());
    }
}
