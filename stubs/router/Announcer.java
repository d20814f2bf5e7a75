// Stand-in for the router's mDNS responder: announces its HNAP service, _dhnap._tcp.local., on 127.0.0.1 only, with the
// TXT keys that BonjourServiceDiscovery reads, as D-Link routers send them: model_number (model), version (HNAP
// version), hnf (new firmware: true/false), mydlink (false: the stand-in has no mydlink) and mve (DZM00, as a
// DIR-868L sends; the app looks for "360" in it). announce returns once the service is announced; close() unregisters it.
package router;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

public class Announcer {
    public static Closeable announce(String name, String model, int port, String hnapVersion, boolean newFirmware) throws IOException {
        JmDNS jmdns = JmDNS.create(InetAddress.getByName("127.0.0.1"), "router-" + port);
        ServiceInfo info = ServiceInfo.create("_dhnap._tcp.local.", name, port, 0, 0, Map.of("model_number", model,
                "version", hnapVersion, "hnf", String.valueOf(newFirmware), "mydlink", "false", "mve", "DZM00"));
        jmdns.registerService(info);
        ((ServiceInfoImpl) info).waitForAnnounced(10000);
        return jmdns;
    }
}
