// Stand-in for the phone's Wi-Fi scan: after WifiManager.startScan() it delivers, as Android does, the scan results made
// from the SSIDs that the running router stand-ins broadcast at that moment (each answers GET /radio with one SSID a
// line), then the SCAN_RESULTS_AVAILABLE broadcast. The routers' addresses come in -Dphone.routers=host:port,...
package phone;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Implements(WifiManager.class)
public class PhoneWifiManager extends ShadowWifiManager {

    @Implementation
    @Override
    protected boolean startScan() {
        List<ScanResult> results = new ArrayList<>();
        for (String router : System.getProperty("phone.routers", "").split(",")) {
            if (router.isEmpty()) continue;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL("http://" + router + "/radio").openStream()))) {
                String ssid;
                while ((ssid = in.readLine()) != null) {
                    ScanResult r = new ScanResult();
                    r.SSID = ssid;
                    r.BSSID = String.format("02:00:00:00:%02x:%02x", results.size(), router.hashCode() & 0xff);
                    r.capabilities = "[WPA2-PSK-CCMP][ESS]";
                    r.level = -50;
                    r.frequency = 2437;
                    results.add(r);
                }
            } catch (Exception e) {
                // a router that is rebooting broadcasts nothing
            }
        }
        setScanResults(results);
        new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true)));
        // Always true and never throttled; Android 9 and later limit a foreground app to four
        // scans in two minutes.
        return true;
    }
}
