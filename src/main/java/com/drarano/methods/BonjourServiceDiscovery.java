package com.drarano.methods;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.drarano.Utils.GlobalVariableSave;
import com.drarano.Utils.LogUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Lists the routers that announce serviceType by mDNS on the phone's Wi-Fi address and keeps, for each, its name, model
 * number (TXT model_number), address ("/host", with ":port" when not 80), HNAP version (version), new-firmware flag
 * (hnf), mydlink flag (mydlink) and MVE (mve) in GlobalVariableSave's discovered lists.
 */
public class BonjourServiceDiscovery {
    /**
     * Blocks for more than two seconds on network waits, so it belongs off the main thread.
     */
    public BonjourServiceDiscovery(Context context, String serviceType) throws IOException, InterruptedException {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The int holds the address low byte first. For example, 0x0500A8C0 gives the bytes C0 A8
        // 00 05, which is 192.168.0.5.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // Without the multicast lock Wi-Fi may drop mDNS packets. It is released in finally even
        // when the scan throws.
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("QRSmobile");
        lock.acquire();
        JmDNS jmdns = JmDNS.create(InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)}));
        ArrayList<String> name = new ArrayList<>(), model = new ArrayList<>(), address = new ArrayList<>(), version = new ArrayList<>(),
                hnf = new ArrayList<>(), solsaLix = new ArrayList<>(), mve = new ArrayList<>();
        try {
            // the first list returns once one router is resolved; the routers that answer later are in the second
            jmdns.list(serviceType, 1000);
            Thread.sleep(1000);
            for (ServiceInfo info : jmdns.list(serviceType, 1000)) {
                LogUtils.d("found " + info);
                if (info.getInet4Addresses().length == 0) {
                    continue; // no IPv4 address (IPv6 only): the app reaches routers by IPv4
                }
                // The seven lists stay index-aligned: entry i of each belongs to the same router.
                name.add(info.getName());
                model.add(info.getPropertyString("model_number"));
                address.add(info.getInet4Addresses()[0] + (info.getPort() == 80 ? "" : ":" + info.getPort()));
                version.add(info.getPropertyString("version"));
                hnf.add(info.getPropertyString("hnf"));
                solsaLix.add(info.getPropertyString("mydlink"));
                mve.add(info.getPropertyString("mve"));
            }
        } finally {
            jmdns.close();
            lock.release();
        }
        // Reached only when the scan did not throw. The lists replace earlier results even when
        // empty, so a scan with no answer clears them.
        GlobalVariableSave.setDiscoveredDiveceName(name);
        GlobalVariableSave.setDiscoveredDiveceModelNumber(model);
        GlobalVariableSave.setDiscoveredDiveceIP(address);
        GlobalVariableSave.setDeviceVersion(version);
        GlobalVariableSave.sethnfStatus(hnf);
        GlobalVariableSave.setDeviceSolsaLix(solsaLix);
        GlobalVariableSave.setMVE(mve);
    }
}
