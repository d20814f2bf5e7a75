/*
 * Talks HNAP, which is XML over SOAP, to a router. Every public method builds an action body and
 * sends it through call to the address kept in GlobalVariableSave, then reads the reply with the
 * regex helpers values, value and part instead of an XML parser. Most Get methods also store what
 * they read in GlobalVariableSave. The parts they keep are the settings minus the fields the app
 * edits, and SetMultipleAction sends these back, so the Get calls for WAN, radios and security
 * have to run before it. call signs each request from GlobalVariableSave's auth flag, cookie and
 * private key, so login state must already be in place.
 */
package com.drarano.methods;

import android.text.TextUtils;
import android.util.Base64;

import com.drarano.Utils.GlobalVariableSave;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HNAPMethods {
    private static final String HNAP = "http://purenetworks.com/HNAP1/";

    public static String getDeviceSettings() throws IOException {
        String response = call(GlobalVariableSave.getSelectedDeviceIP(), "GetDeviceSettings", "");
        // A tag missing from the reply stores "", since value returns "" when nothing matches.
        GlobalVariableSave.setSelectedDeviceModelName(value(response, "ModelName"));
        GlobalVariableSave.setSelectedDeviceMacAddress(value(response, "DeviceMacAddress"));
        GlobalVariableSave.setSelectedDeviceHWVersion(value(response, "HardwareVersion"));
        GlobalVariableSave.setSelectedDeviceFirmwareRegion(value(response, "FirmwareRegion"));
        return response;
    }

    /**
     * The modes the router offers, joined by @ ("" when it names none)
     */
    public static String getOperationMode() throws IOException {
        String response = call(GlobalVariableSave.getSelectedDeviceIP(), "GetOperationMode", "");
        // value returns the inner XML of AvailableOPMode, unescaped, and values then picks its
        // string items; e.g. <string>A</string><string>B</string> gives "A@B".
        return TextUtils.join("@", values(value(response, "AvailableOPMode"), "string"));
    }

    /**
     * The radio ids joined by @
     */
    public static String GetWLanRadios() throws IOException {
        // Every RadioID element anywhere in the reply is collected, in order, and none of them is
        // unescaped.
        return TextUtils.join("@", values(call(GlobalVariableSave.getSelectedDeviceIP(), "GetWLanRadios", ""), "RadioID"));
    }

    public static String GetWanSettings() throws IOException {
        String response = call(GlobalVariableSave.getSelectedDeviceIP(), "GetWanSettings", "");
        GlobalVariableSave.setWANTypeNow(value(response, "Type"));
        GlobalVariableSave.setPPPoEAccount(value(response, "Username"));
        GlobalVariableSave.setPPPoEPassword(value(response, "Password"));
        // Type, Username and Password are left out of the kept part because SetMultipleAction
        // writes its own; the rest is sent back unchanged.
        GlobalVariableSave.setPartOfWanSettings(part(response, "GetWanSettings", "Type|Username|Password"));
        return response;
    }

    /**
     * Has the router detect the WAN type and keeps it as the router mode: DHCP, PPPoE or Unknown
     */
    public static String setTriggerADIC() throws IOException {
        String response = call(GlobalVariableSave.getSelectedDeviceIP(), "SetTriggerADIC", "");
        String result = value(response, "SetTriggerADICResult");
        // DHCP is tested first, so a result that holds both strings, such as one containing
        // DHCPPPPoE, counts as DHCP.
        GlobalVariableSave.setRouterMode(result.contains("DHCP") ? "DHCP" : result.contains("PPPoE") ? "PPPoE" : "Unknown");
        return response;
    }

    public static String GetSmartConnect() throws IOException {
        return call(GlobalVariableSave.getSelectedDeviceIP(), "GetSmartconnectSettings", "");
    }

    public static String reboot() throws IOException {
        return call(GlobalVariableSave.getSelectedDeviceIP(), "Reboot", "");
    }

    public static String StartFirmwareDownload() throws IOException {
        return call(GlobalVariableSave.getUpgradeSelectedDeviceIP().replace("/", ""), "StartFirmwareDownload", "");
    }

    public static String pollingFirmwareDownload() throws IOException {
        return call(GlobalVariableSave.getUpgradeSelectedDeviceIP().replace("/", ""), "PollingFirmwareDownload", "");
    }

    public static String getFirmwareValidation() throws IOException {
        return call(GlobalVariableSave.getUpgradeSelectedDeviceIP().replace("/", ""), "GetFirmwareValidation", "");
    }

    /**
     * Keeps the band's SSID and the rest of its settings, which SetMultipleAction sends back
     */
    public static String GetWLanRadioSettings(String radioID) throws IOException {
        String response = call(GlobalVariableSave.getSelectedDeviceIP(), "GetWLanRadioSettings", "<RadioID>" + radioID + "</RadioID>");
        // SSID is cut from the kept part so that SetMultipleAction can put the new SSID in front
        // of the unchanged rest.
        String part = part(response, "GetWLanRadioSettings", "SSID");
        // Any id containing "5G" counts as the 5 GHz band and every other id as 2.4 GHz. The
        // stored password is kept while the SSID is replaced.
        if (radioID.contains("5G")) {
            GlobalVariableSave.setWifiSSIDAndPassword5G(value(response, "SSID"), GlobalVariableSave.getWifiPassword5G());
            GlobalVariableSave.setPartOfWLanSettings5Ghz(part);
        } else {
            GlobalVariableSave.setWifiSSIDAndPassword(value(response, "SSID"), GlobalVariableSave.getWifiPassword());
            GlobalVariableSave.setPartOfWLanSettings24Ghz(part);
        }
        return response;
    }

    public static String GetWLanRadioSecurity(String radioID) throws IOException {
        String response = call(GlobalVariableSave.getSelectedDeviceIP(), "GetWLanRadioSecurity", "<RadioID>" + radioID + "</RadioID>");
        // Enabled and Key are cut out because SetMultipleAction always sends Enabled true and its
        // own key.
        String part = part(response, "GetWLanRadioSecurity", "Enabled|Key");
        if (radioID.contains("5G")) {
            GlobalVariableSave.setPartOfWLanSecurity5Ghz(part);
        } else {
            GlobalVariableSave.setPartOfWLanSecurity24Ghz(part);
        }
        return response;
    }

    public static String setTriggerWirelessSiteSurvey(String radioID) throws IOException {
        return call(GlobalVariableSave.getSelectedDeviceIP(), "SetTriggerWirelessSiteSurvey", "<RadioID>" + radioID + "</RadioID>");
    }

    public static String getWirelessSiteSurvey(String radioID) throws IOException {
        return call(GlobalVariableSave.getSelectedDeviceIP(), "GetSiteSurvey", "<RadioID>" + radioID + "</RadioID>");
    }

    public static String getAPClientSettings(String radioID) throws IOException {
        return call(GlobalVariableSave.getSelectedDeviceIP(), "GetAPClientSettings", "<RadioID>" + radioID + "</RadioID>");
    }

    public static String setAPClientSettings(String radioID) throws IOException {
        return call(GlobalVariableSave.getSelectedDeviceIP(), "SetAPClientSettings", apClientSettings(radioID));
    }

    /**
     * Writes in one call what the user chose for the mode (0 AP, 1 bridge, 2 router, 3 repeater, 4 hot spot): operation
     * mode, WAN (router), uplink network (bridge, repeater, hot spot), each band's SSID and key (not bridge), admin
     * password; the secrets go as the screens left them
     */
    public static String SetMultipleAction(int mode, String radioID) throws IOException {
        // The operation mode goes first in the batch and the admin password last; each sub-action
        // is wrapped in its own element inside one SetMultipleActions call.
        StringBuilder actions = new StringBuilder("<SetOperationMode><RadioID>" + radioID + "</RadioID><CurrentOPMode>"
                + GlobalVariableSave.getSelectedModeString() + "</CurrentOPMode></SetOperationMode>");
        if (mode == 2) {
            // Any WAN type containing PPPoE is sent as DHCPPPPoE and exactly DHCP as DHCP.
            // Anything else falls back to the type GetWanSettings read from the router.
            String wanType = GlobalVariableSave.getWANtype().contains("PPPoE") ? "DHCPPPPoE"
                    : GlobalVariableSave.getWANtype().equals("DHCP") ? "DHCP" : GlobalVariableSave.getWANTypeNow();
            // htmlEncode escapes <, >, &, and both quote marks, so a user's & or < stays text
            // inside the XML body. The kept WAN part follows the three fields the app sets.
            actions.append("<SetWanSettings><Type>" + wanType + "</Type><Username>" + TextUtils.htmlEncode(GlobalVariableSave.getPPPoEAccount())
                    + "</Username><Password>" + TextUtils.htmlEncode(GlobalVariableSave.getHashedPPPoEPassword()) + "</Password>"
                    + GlobalVariableSave.getPartOfWanSettings() + "</SetWanSettings>");
        }
        if (mode == 1 || mode == 3 || mode == 4) {
            actions.append("<SetAPClientSettings>" + apClientSettings(radioID) + "</SetAPClientSettings>");
        }
        if (mode != 1) {
            // The radio ids come as one @-joined list, the same shape GetWLanRadios returns.
            for (String radio : GlobalVariableSave.getRadioIDs().split("@")) {
                boolean band5G = radio.contains("5G");
                // With smart connect on, the 5 GHz radio gets the 2.4 GHz SSID and key, but the
                // kept part is still chosen by the radio's own band. E.g. for radios a@b5G with
                // smart connect on, both send getWifiSSID, and b5G gets the 5 GHz part.
                boolean own5G = band5G && !GlobalVariableSave.getSmartConnect();
                actions.append("<SetWLanRadioSettings><RadioID>" + radio + "</RadioID><SSID>"
                        + TextUtils.htmlEncode(own5G ? GlobalVariableSave.getWifiSSID5G() : GlobalVariableSave.getWifiSSID()) + "</SSID>"
                        + (band5G ? GlobalVariableSave.getPartOfWLanSettings5Ghz() : GlobalVariableSave.getPartOfWLanSettings24Ghz())
                        + "</SetWLanRadioSettings>");
                actions.append("<SetWLanRadioSecurity><RadioID>" + radio + "</RadioID><Enabled>true</Enabled><Key>"
                        + TextUtils.htmlEncode(own5G ? GlobalVariableSave.getwifiHashedPassword5G() : GlobalVariableSave.getwifiHashedPassword()) + "</Key>"
                        + (band5G ? GlobalVariableSave.getPartOfWLanSecurity5Ghz() : GlobalVariableSave.getPartOfWLanSecurity24Ghz())
                        + "</SetWLanRadioSecurity>");
            }
        }
        actions.append("<SetDeviceSettings><AdminPassword>" + TextUtils.htmlEncode(GlobalVariableSave.getDeviceHashedPassword()) + "</AdminPassword></SetDeviceSettings>");
        return call(GlobalVariableSave.getSelectedDeviceIP(), "SetMultipleActions", actions.toString());
    }

    private static String apClientSettings(String radioID) {
        // An empty key sends security type NONE with an empty Key, whatever type was selected.
        String key = GlobalVariableSave.getSelectedWifiPassword();
        return "<Enabled>true</Enabled><RadioID>" + radioID + "</RadioID><SSID>" + TextUtils.htmlEncode(GlobalVariableSave.getSelectedWifiSSID())
                + "</SSID><SupportedSecurity><SecurityInfo><SecurityType>" + (key.isEmpty() ? "NONE" : GlobalVariableSave.getSelectedWifiSecurityType())
                + "</SecurityType></SecurityInfo></SupportedSecurity><Key>" + TextUtils.htmlEncode(key) + "</Key>";
    }

    /**
     * POSTs one HNAP action to http://address/HNAP1/ and returns the response. New authentication sends the Cookie and,
     * but for Login, HNAP_AUTH; old authentication HTTP Basic. An HTTP error throws (404: FileNotFoundException).
     */
    static String call(String address, String action, String body) throws IOException {
        // The SOAPAction value keeps its quotes, and the HNAP_AUTH string signed below includes
        // them.
        String soapAction = "\"" + HNAP + action + "\"";
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/HNAP1/").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        if (GlobalVariableSave.getNewAuthOrOldAuth()) {
            connection.setRequestProperty("Cookie", "uid=" + GlobalVariableSave.getCookie());
            if (!action.equals("Login")) {
                // HNAP_AUTH is the hex HMAC-MD5, keyed with the private key, of the Unix time in
                // seconds followed by the quoted SOAPAction. It is followed by a space and that
                // same time.
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                connection.setRequestProperty("HNAP_AUTH", HmacMD5Authetication.hmac_md5(time + soapAction, GlobalVariableSave.getPrivateKey(), "HmacMD5") + " " + time);
            }
        } else {
            // NO_WRAP keeps Base64 from adding a line break, which would end the header early; the
            // user name is always admin.
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                    ("admin:" + GlobalVariableSave.getOldAuthenticationPassword()).getBytes("UTF-8"), Base64.NO_WRAP));
        }
        // Closing the stream finishes the request body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                    + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                    + action + " xmlns=\"" + HNAP + "\">" + body + "</" + action + "></soap:Body></soap:Envelope>").getBytes("UTF-8"));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // All bytes are gathered before decoding, so a UTF-8 character split between two reads
            // is decoded whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
            }
            return response.toString("UTF-8");
        }
    }

    static List<String> values(String xml, String tag) {
        List<String> values = new ArrayList<>();
        // tag goes into the regex unquoted, and an opening tag with attributes does not match. The
        // lazy group with DOTALL ends at the first closing tag, across lines too; e.g.
        // <a>1</a><a>2</a> with tag a gives [1, 2].
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    static String value(String xml, String tag) {
        List<String> values = values(xml, tag);
        // Only the first match is unescaped, and an absent tag yields "" rather than null.
        return values.isEmpty() ? "" : unescape(values.get(0));
    }

    /** XML text as the router wrote it, its character references read back */
    public static String unescape(String text) {
        // &amp; is replaced last so that an escaped reference stays literal: &amp;lt; becomes
        // &lt;, not <.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * A Get response's settings without its result and the named elements: what the matching Set sends back unchanged
     */
    private static String part(String response, String action, String without) {
        // The first pass drops everything up to the opening Response tag, attributes included, and
        // everything from its closing tag on. The second pass removes the Result element and each
        // element named in without, and the backreference makes the closing tag match the opening
        // one. E.g. <XResult>OK</XResult><SSID>a</SSID><Mode>b</Mode> with without SSID gives
        // <Mode>b</Mode>.
        return response.replaceAll("(?s).*<" + action + "Response[^>]*>|</" + action + "Response>.*", "")
                .replaceAll("(?s)<" + action + "Result>.*?</" + action + "Result>|<(" + without + ")>.*?</\\1>", "");
    }
}
