// Stand-in for a home router that the app sets up over HNAP: an HTTP server on 127.0.0.1 answering POST /HNAP1/ from
// the state it keeps (device, operation mode, WAN, radios and their security, AP client, firmware), and GET /radio with
// the SSIDs it broadcasts, one a line (the phone stand-in's Wi-Fi scan). Login: new authentication (HNAP Login request
// and login, then Cookie + HNAP_AUTH on each call) or old (HTTP Basic admin:password); GetDeviceSettings needs none, a
// refused call gets 404, an unknown action 500. Under new authentication it reports Wi-Fi keys and passwords encoded
// (Secrets) and decodes what it is sent (a 128-hex-digit value is encoded, any other plain). It reads a request as an XML
// parser does (500 when it is not well-formed) and writes its values escaped. It prints each action and
// each setting it applied (decoded) on standard output; Reboot and a validated firmware restart it for 2 seconds.
// Options (each optional):
//   --port N                 HTTP port, 0 (default) for a free one
//   --name NAME              device name (default: the model)       --model MODEL   model number (default DIR-842)
//   --hnap VERSION           HNAP version announced (default 201)   --password P    admin password (default empty)
//   --firmware VERSION       firmware version (default 1.00)        --new-firmware VERSION   new firmware available
//   --wan dhcp | pppoe:ACCOUNT:PASSWORD | unknown | down   what the WAN port is set to and detects (default dhcp)
//   --radios 2.4 | 2.4+5 | 2.4+5+5   (default 2.4+5)                --smart-connect  smart connect on
//   --modes MODE,MODE...     modes offered (default WirelessRouter,WirelessAp; "none" for none)
//   --network SSID,SECURITY,SIGNAL[,5G]   a network the site survey sees (SECURITY NONE when open), repeatable
//   --no-announce            no mDNS announcement (Announcer)
// As a program: java router.RouterStandIn OPTIONS. From tests: RouterStandIn.start(OPTIONS...), port(), stop().
package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class RouterStandIn {
    private static final Set<String> SECRETS = Set.of("Key", "Password", "AdminPassword");

    private String name, model = "DIR-842", hnap = "201", firmware = "1.00", newFirmware = "", line = "DHCP";
    private boolean smartConnect, announce = true, stopped;
    private List<String> modes = List.of("WirelessRouter", "WirelessAp");
    private final List<String[]> networks = new ArrayList<>();
    private final Map<String, String> device = new LinkedHashMap<>(), wan = new LinkedHashMap<>(), apClient = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> radios = new LinkedHashMap<>(), security = new LinkedHashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>(); // cookie -> challenge, public key, private key once logged in
    private int port, download = -1;
    private HttpServer server;
    private Closeable announcement;

    public static void main(String[] args) throws IOException {
        RouterStandIn router = start(args);
        System.out.println("router " + router.name + " (" + router.model + ") on 127.0.0.1:" + router.port);
    }

    public static RouterStandIn start(String... args) throws IOException {
        RouterStandIn r = new RouterStandIn();
        String password = "", wanOption = "dhcp", radioSet = "2.4+5";
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": r.port = Integer.parseInt(args[++i]); break;
                case "--name": r.name = args[++i]; break;
                case "--model": r.model = args[++i]; break;
                case "--hnap": r.hnap = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--firmware": r.firmware = args[++i]; break;
                case "--new-firmware": r.newFirmware = args[++i]; break;
                case "--wan": wanOption = args[++i]; break;
                case "--radios": radioSet = args[++i]; break;
                case "--smart-connect": r.smartConnect = true; break;
                case "--modes": r.modes = args[++i].equals("none") ? List.of() : List.of(args[i].split(",")); break;
                case "--network": r.networks.add(args[++i].split(",")); break;
                case "--no-announce": r.announce = false; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (r.name == null) r.name = r.model;
        r.device.put("CurrentOPMode", r.modes.isEmpty() ? "" : r.modes.get(0));
        r.device.put("AdminPassword", password);
        String[] w = (wanOption + "::").split(":", -1);
        r.line = w[0].equals("pppoe") ? "PPPoE" : w[0].equals("dhcp") ? "DHCP" : w[0].equals("down") ? "down" : "Unknown";
        r.wan.put("Type", r.line.equals("PPPoE") ? "DHCPPPPoE" : "DHCP");
        r.wan.put("Username", w[1]);
        r.wan.put("Password", w[2]);
        r.wan.put("MTU", "1500");
        String[] ids = {"RADIO_2.4GHz", "RADIO_5GHz", "RADIO_5GHz_2"};
        for (int i = 0; i < radioSet.split("\\+").length; i++) {
            r.radios.put(ids[i], map("Enabled", "true", "Mode", i == 0 ? "802.11bgn" : "802.11anac",
                    "SSID", r.name + new String[] {"", "-5G", "-5G-2"}[i], "SSIDBroadcast", "true", "Channel", "0"));
            r.security.put(ids[i], map("Enabled", "true", "Type", "WPA2-PSK", "Encryption", "AES", "Key", "12345678"));
        }
        r.apClient.putAll(map("Enabled", "false", "RadioID", ids[0], "SSID", "", "SecurityType", "", "Key", ""));
        r.listen();
        if (r.announce) r.announcement = Announcer.announce(r.name, r.model, r.port, r.hnap, !r.newFirmware.isEmpty());
        return r;
    }

    public int port() {
        return port;
    }

    public synchronized void stop() throws IOException {
        stopped = true;
        if (announcement != null) announcement.close();
        server.stop(0);
    }

    private void listen() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        port = server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    private void restart() {
        System.out.println("  restarting");
        new Thread(() -> {
            try {
                synchronized (this) {
                    server.stop(0); // once the call that asked for it has its answer
                }
                Thread.sleep(2000);
                synchronized (this) {
                    sessions.clear();
                    if (!stopped) listen();
                }
                System.out.println("  up again");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (exchange.getRequestURI().getPath().equals("/radio")) {
            StringBuilder ssids = new StringBuilder();
            for (Map<String, String> radio : radios.values()) ssids.append(radio.get("SSID")).append('\n');
            reply(exchange, 200, ssids.toString());
            return;
        }
        String soapAction = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
        String action = soapAction.replaceAll(".*/|\"", "");
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*uid=([^;]*).*", "$1");
        String[] session = sessions.get(cookie);
        String key = session == null ? null : session[2];
        System.out.println(action);
        if (text(request) == null) {
            System.out.println("  not well-formed");
            reply(exchange, 500, "");
            return;
        }
        if (!action.equals("Login") && !action.equals("GetDeviceSettings") && !authorized(exchange, soapAction, key)) {
            System.out.println("  refused");
            reply(exchange, 404, "");
            return;
        }
        String answer = answer(action, value(request, action), session, key);
        if (answer == null) {
            reply(exchange, 500, "");
        } else {
            reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                    + action + "Response xmlns=\"http://purenetworks.com/HNAP1/\">" + answer + "</" + action + "Response></soap:Body></soap:Envelope>");
        }
    }

    private boolean authorized(HttpExchange exchange, String soapAction, String key) {
        String auth = exchange.getRequestHeaders().getFirst("HNAP_AUTH");
        if (auth != null) return key != null && auth.split(" ")[0].equals(hmac(key, auth.split(" ")[1] + soapAction));
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        return basic != null && new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8)
                .equals("admin:" + device.get("AdminPassword"));
    }

    private String answer(String action, String request, String[] session, String key) throws IOException {
        String radio = value(request, "RadioID");
        switch (action) {
            case "Login":
                if (value(request, "Action").equals("request")) {
                    String cookie = random(10), challenge = random(20), publicKey = random(20);
                    sessions.put(cookie, new String[] {challenge, publicKey, null});
                    return result(action, "OK", tag("Challenge", challenge) + tag("Cookie", cookie) + tag("PublicKey", publicKey));
                }
                String privateKey = session == null ? null : hmac(session[1] + device.get("AdminPassword"), session[0]);
                boolean success = privateKey != null && hmac(privateKey, session[0]).equals(value(request, "LoginPassword"));
                if (success) session[2] = privateKey;
                return result(action, success ? "success" : "failed", "");
            case "GetDeviceSettings":
                // In this stub, HardwareVersion and FirmwareRegion are fixed and the MAC address
                // is built from the HTTP port (port 8080, hex 1F90, gives 00:18:E7:10:1F:90),
                // unlike a real router, which reports its own hardware values.
                return result(action, "OK", tag("DeviceName", name) + tag("ModelName", model) + tag("FirmwareVersion", firmware)
                        + tag("HardwareVersion", "A1") + tag("FirmwareRegion", "WW")
                        + tag("DeviceMacAddress", String.format("00:18:E7:10:%02X:%02X", port >> 8 & 0xff, port & 0xff)));
            case "GetOperationMode":
                StringBuilder available = new StringBuilder();
                for (String mode : modes) available.append(tag("string", mode));
                return result(action, "OK", "<OperationModeList><OperationModeInfo>" + tag("RadioID", radios.keySet().iterator().next())
                        + tag("CurrentOPMode", device.get("CurrentOPMode")) + tag("AvailableOPMode", available.toString())
                        + "</OperationModeInfo></OperationModeList>");
            case "GetWLanRadios":
                StringBuilder infos = new StringBuilder();
                for (String id : radios.keySet()) infos.append("<RadioInfo>").append(tag("RadioID", id)).append(tag("Frequency", id.contains("5G") ? "5" : "2")).append("</RadioInfo>");
                return result(action, "OK", tag("RadioInfos", infos.toString()));
            case "GetWLanRadioSettings":
                return result(action, "OK", xml(radios.get(radio), key));
            case "GetWLanRadioSecurity":
                return result(action, "OK", xml(security.get(radio), key));
            // The survey trigger does nothing here. GetSiteSurvey answers at once from the
            // --network options: a network with a fourth field containing 5 is listed only for
            // radio IDs containing 5G, and any other network only for the others. A real router
            // scans the air instead.
            case "SetTriggerWirelessSiteSurvey":
                return result(action, "OK", "");
            case "GetSiteSurvey":
                StringBuilder seen = new StringBuilder();
                for (String[] network : networks) {
                    if ((network.length > 3 && network[3].contains("5")) == radio.contains("5G")) {
                        seen.append("<WirelessApInfo>").append(tag("SSID", escape(network[0]))).append(tag("SecurityType", network[1]))
                                .append(tag("SignalStrength", network[2])).append("</WirelessApInfo>");
                    }
                }
                return result(action, "OK", tag("WirelessApInfoLists", seen.toString()));
            case "GetWanSettings":
                return result(action, "OK", xml(wan, key));
            case "SetTriggerADIC":
                return result(action, line.equals("down") ? "ERROR_WANLinkDown" : line.equals("Unknown") ? "ERROR" : "OK_" + line, "");
            case "GetSmartconnectSettings":
                return result(action, smartConnect ? "OK" : "ERROR", tag("Enabled", String.valueOf(smartConnect)));
            case "GetAPClientSettings":
                return result(action, "OK", xml(apClient, key));
            case "SetAPClientSettings":
                apply(action, apClient, request, key);
                return result(action, "OK", "");
            case "SetMultipleActions":
                for (String element : List.of("SetOperationMode", "SetDeviceSettings", "SetWanSettings", "SetWLanRadioSettings", "SetWLanRadioSecurity", "SetAPClientSettings")) {
                    for (String settings : values(request, element)) {
                        String id = value(settings, "RadioID");
                        apply(element + (id.isEmpty() ? "" : " " + id), element.equals("SetWanSettings") ? wan : element.equals("SetAPClientSettings") ? apClient
                                : element.equals("SetWLanRadioSettings") ? radios.get(id) : element.equals("SetWLanRadioSecurity") ? security.get(id) : device, settings, key);
                    }
                }
                return result(action, "REBOOT", tag("CountDown", "3"));
            case "Reboot":
                restart();
                return result(action, "REBOOT", "");
            case "StartFirmwareDownload":
                if (newFirmware.isEmpty()) return result(action, "ERROR", "");
                download = 0;
                return result(action, "OK", tag("DownloadPercentage", "0"));
            case "PollingFirmwareDownload":
                // Progress here only counts polls: each poll adds 34, capped at 100 (0, 34, 68,
                // 100), so the third poll after StartFirmwareDownload completes it. A real
                // router's percentage follows an actual download.
                download = Math.min(100, download + 34);
                return result(action, "OK", tag("DownloadPercentage", String.valueOf(download)));
            case "GetFirmwareValidation":
                // Validation here checks only that polling reached 100 and then adopts the
                // announced version string; there is no firmware image to check, unlike on a real
                // router.
                if (download < 100) return result(action, "ERROR", "");
                firmware = newFirmware;
                newFirmware = "";
                download = -1;
                System.out.println("  firmware " + firmware);
                if (announcement != null) {
                    announcement.close();
                    announcement = Announcer.announce(name, model, port, hnap, false);
                }
                restart();
                return result(action, "OK", tag("CountDown", "3"));
            default:
                return null;
        }
    }

    /** Sets each setting of state that settings names, decoding a 128-hex-digit value under new authentication */
    private void apply(String label, Map<String, String> state, String settings, String key) {
        for (String name : state.keySet()) {
            List<String> found = values(settings, name);
            if (found.isEmpty()) continue;
            String value = text("<v>" + found.get(0) + "</v>");
            value = key != null && value.matches("[0-9A-Fa-f]{128}") ? Secrets.decode(key, value) : value;
            state.put(name, value);
            System.out.println("  " + label + " " + name + " = " + value);
        }
    }

    private static Map<String, String> map(String... namesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) map.put(namesAndValues[i], namesAndValues[i + 1]);
        return map;
    }

    private static String xml(Map<String, String> state, String key) {
        StringBuilder xml = new StringBuilder();
        state.forEach((name, value) -> xml.append(tag(name, key != null && SECRETS.contains(name) && !value.isEmpty() ? Secrets.encode(key, value) : escape(value))));
        return xml.toString();
    }

    private static String result(String action, String result, String content) {
        return tag(action + "Result", result) + content;
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The text of an XML document as a router's XML parser reads it; null when it is not well-formed */
    private static String text(String document) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(document)))
                    .getDocumentElement().getTextContent();
        } catch (Exception e) {
            return null;
        }
    }

    private static List<String> values(String xml, String tag) {
        List<String> values = new ArrayList<>();
        Matcher m = Pattern.compile("<" + tag + "(?:\\s[^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) values.add(m.group(1));
        return values;
    }

    private static String value(String xml, String tag) {
        List<String> values = values(xml, tag);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static String hmac(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        return text.toString();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
