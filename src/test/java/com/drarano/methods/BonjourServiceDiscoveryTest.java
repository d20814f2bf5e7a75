package com.drarano.methods;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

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
}
