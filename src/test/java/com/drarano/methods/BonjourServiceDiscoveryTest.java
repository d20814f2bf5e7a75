package com.drarano.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.impl.DNSOutgoing;
import javax.jmdns.impl.DNSRecord;
import javax.jmdns.impl.JmDNSImpl;
import javax.jmdns.impl.constants.DNSConstants;
import javax.jmdns.impl.constants.DNSRecordClass;

import router.Announcer;

// Routers that other runs on this machine announce may be found too: each check looks up its own router by name.
@RunWith(RobolectricTestRunner.class)
public class BonjourServiceDiscoveryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Wi-Fi is put on loopback, where the routers in these tests announce.
     */
    @Before
    public void wifiOnLoopback() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void oneRouterFoundWithItsValues() throws Exception {
        // The constructor must finish its search before it returns, since the router stops
        // announcing when the try block ends.
        try (Closeable router = Announcer.announce("disc-one", "DIR-842", 18081, "0201", true)) {
            new BonjourServiceDiscovery(context, "_dhnap._tcp.local.");
        }
        // Results are parallel lists, and the name's index points at this router in every list.
        int i = GlobalVariableSave.getDiscoveredDiveceName().indexOf("disc-one");
        assertEquals("DIR-842", GlobalVariableSave.getDiscoveredDiveceModelNumber().get(i));
        // The address is kept as InetAddress prints it, with a leading '/', and the port after
        // ':'.
        assertEquals("/127.0.0.1:18081", GlobalVariableSave.getDiscoveredDiveceIP().get(i));
        assertEquals("0201", GlobalVariableSave.getDeviceVersion().get(i));
        // Flags are kept as the strings "true" and "false".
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
        // A router on port 80 is kept without ":80".
        assertEquals("/127.0.0.1", GlobalVariableSave.getDiscoveredDiveceIP().get(first));
        assertEquals("/127.0.0.1:18082", GlobalVariableSave.getDiscoveredDiveceIP().get(second));
        assertEquals(List.of("DAP-1610", "DIR-842"), List.of(GlobalVariableSave.getDiscoveredDiveceModelNumber().get(first),
                GlobalVariableSave.getDiscoveredDiveceModelNumber().get(second)));
        assertEquals(List.of("false", "true"), List.of(GlobalVariableSave.gethnfStatus().get(first), GlobalVariableSave.gethnfStatus().get(second)));

        // no router offers the app's fallback service type
        new BonjourServiceDiscovery(context, "_http._tcp.local.");
        // A search that finds nothing empties the lists of the previous search instead of keeping
        // them.
        assertEquals(List.of(), GlobalVariableSave.getDiscoveredDiveceName());
        assertEquals(List.of(), GlobalVariableSave.getDiscoveredDiveceIP());
        assertEquals(List.of(), GlobalVariableSave.gethnfStatus());
    }

    @Test
    public void aRouterWithoutAnIPv4AddressIsSkippedAndTheOthersKept() throws Exception {
        // a responder that answers for disc-v6 with an IPv6 address (AAAA) only
        JmDNSImpl responder = (JmDNSImpl) JmDNS.create(InetAddress.getByName("127.0.0.1"), "disc-v6-responder");
        // This constructor is not public, so it is reached by reflection.
        Constructor<DNSRecord.IPv6Address> aaaa = DNSRecord.IPv6Address.class.getDeclaredConstructor(String.class,
                DNSRecordClass.class, boolean.class, int.class, InetAddress.class);
        aaaa.setAccessible(true);
        String service = "disc-v6._dhnap._tcp.local.";
        DNSOutgoing answer = new DNSOutgoing(DNSConstants.FLAGS_QR_RESPONSE | DNSConstants.FLAGS_AA);
        // These are PTR, SRV, TXT and AAAA records only. With no A record there is no IPv4
        // address. The TXT entry starts with its length byte, 0x14 = 20, the length of
        // "model_number=DIR-842".
        for (DNSRecord record : List.of(new DNSRecord.Pointer("_dhnap._tcp.local.", DNSRecordClass.CLASS_IN, false, 120, service),
                new DNSRecord.Service(service, DNSRecordClass.CLASS_IN, true, 120, 0, 0, 80, "disc-v6.local."),
                new DNSRecord.Text(service, DNSRecordClass.CLASS_IN, true, 120, "\u0014model_number=DIR-842".getBytes(StandardCharsets.US_ASCII)),
                aaaa.newInstance("disc-v6.local.", DNSRecordClass.CLASS_IN, true, 120, InetAddress.getByName("::1")))) {
            answer.addAnswer(record, 0);
        }
        // Answers again every 200 ms so they arrive while the search runs. The interrupt below
        // ends the loop through sleep.
        Thread answering = new Thread(() -> {
            try {
                while (true) {
                    responder.send(answer);
                    Thread.sleep(200);
                }
            } catch (Exception e) { // interrupted: done
            }
        });
        answering.start();
        try (Closeable router = Announcer.announce("disc-v4", "DIR-842", 18083, "0201", false)) {
            new BonjourServiceDiscovery(context, "_dhnap._tcp.local.");
        } finally {
            // Stopped before close so the thread does not go on sending through a closed
            // responder.
            answering.interrupt();
            responder.close();
        }
        assertTrue(GlobalVariableSave.getDiscoveredDiveceName().contains("disc-v4"));
        assertFalse(GlobalVariableSave.getDiscoveredDiveceName().contains("disc-v6"));
    }

    @Test
    public void thePagesThatLookForRoutersStopOncePaused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        for (Class<? extends Activity> page : List.of(FlashPageActivity.class, OopsPageActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(page).setup();
            // Read through the field named threadGetDevices in each page.
            Thread looking = ReflectionHelpers.getField(controller.get(), "threadGetDevices");
            // paused while the page's own loop sleeps (JmDNS's list, in between, ignores an interrupt)
            for (int i = 0; i < 200 && !sleepsIn(looking, page); i++) Thread.sleep(50);
            // Pausing must end the thread, which is given 3 s.
            controller.pause();
            looking.join(3000);
            assertFalse(page.getSimpleName(), looking.isAlive());
        }
    }

    private static boolean sleepsIn(Thread thread, Class<?> page) {
        StackTraceElement[] at = thread.getStackTrace();
        // at[0] is Thread.sleep and at[1] its caller. startsWith also matches the page's inner
        // classes, such as FlashPageActivity$1.
        return at.length > 1 && at[0].getMethodName().equals("sleep") && at[1].getClassName().startsWith(page.getName());
    }
}
