/*
 * Drives HNAPMethods and the login classes against RouterStandIn HTTP servers on localhost, each
 * started with command-line style options that shape its model, WAN, radios, modes and networks.
 * All state passes through GlobalVariableSave's static fields: the selected address, the challenge
 * and keys from login, and the settings the read calls store. This is why each test resets them
 * first and must log in before any HNAP call. Secret fields travel as hex that Secrets encodes and
 * decodes with the session's private key.
 */
package com.drarano.methods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import router.RouterStandIn;
import router.Secrets;

@RunWith(RobolectricTestRunner.class)
public class HNAPMethodsTest {
    private final List<RouterStandIn> routers = new ArrayList<>();

    @Before
    public void reset() {
        // Clears what an earlier test left in GlobalVariableSave's static fields, including keys
        // and the selected router.
        GlobalVariableSave.resetAllVariable();
    }

    @After
    public void stopRouters() throws Exception {
        for (RouterStandIn router : routers) router.stop();
    }

    /** Starts a stand-in and selects it as MainActivity does, with the address as discovery keeps it */
    private void router(String... options) throws Exception {
        String[] args = new String[options.length + 1];
        System.arraycopy(options, 0, args, 0, options.length);
        // Appends "--no-announce" to the caller's options.
        args[options.length] = "--no-announce";
        routers.add(RouterStandIn.start(args));
        ArrayList<String> ip = new ArrayList<>();
        ip.add("/127.0.0.1:" + routers.get(routers.size() - 1).port());
        GlobalVariableSave.setDiscoveredDiveceIP(ip);
        GlobalVariableSave.setSelectedDeviceIP(0);
    }

    /** New authentication's login, as SelectDevicePageActivity does it */
    private static String login(String password) throws Exception {
        // This request fills GlobalVariableSave's challenge and public key, which the next two
        // lines depend on.
        LoginAuthetication.loginRequest(GlobalVariableSave.getSelectedDeviceIP(), "admin");
        // The private key is HMAC-MD5 over the challenge and the public key followed by the
        // password. It is saved before login because later HNAP calls and decode read it from
        // GlobalVariableSave.
        String privateKey = HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), GlobalVariableSave.getPublicKey() + password, "HmacMD5");
        GlobalVariableSave.setPrivateKey(privateKey);
        return LoginAuthetication.login(GlobalVariableSave.getSelectedDeviceIP(), "admin",
                HmacMD5Authetication.hmac_md5(GlobalVariableSave.getChallenge(), privateKey, "HmacMD5"));
    }

    private static String decode(String hex) {
        // Valid only for the session of the latest login, because a new login gives a new private
        // key.
        return Secrets.decode(GlobalVariableSave.getPrivateKey(), hex);
    }

    @Test
    public void loginRightAndWrongPasswordUnderBothAuthentications() throws Exception {
        router("--password", "secret1", "--modes", "WirelessRouter,WirelessAp");
        // A wrong password is expected to give "failed", not an exception. The right one gives
        // "success". The two --modes come back joined by "@".
        assertEquals("failed", login("wrong"));
        assertEquals("success", login("secret1"));
        assertEquals("WirelessRouter@WirelessAp", HNAPMethods.getOperationMode());

        // Switches to the old authentication, which sends the stored password with each call
        // instead of using the login session.
        GlobalVariableSave.setNewAuthOrOldAuth(false);
        GlobalVariableSave.setOldAuthenticationPassword("wrong");
        try {
            HNAPMethods.getOperationMode();
            fail("a wrong password was taken");
        } catch (Exception e) {
            // The test expects the exception text to contain "FileNotFound".
            assertTrue(e.toString(), e.toString().contains("FileNotFound"));
        }
        // Under the old authentication, the next call succeeds as soon as the stored password is
        // right, with no new login.
        GlobalVariableSave.setOldAuthenticationPassword("secret1");
        assertEquals("WirelessRouter@WirelessAp", HNAPMethods.getOperationMode());
    }

    @Test
    public void readingCalls() throws Exception {
        router("--model", "DIR-842", "--wan", "pppoe:acc:ppw", "--radios", "2.4+5", "--smart-connect",
                "--modes", "WirelessRepeaterExtender", "--network", "Home,WPA2-PSK,80", "--network", "Cafe,NONE,40");
        assertEquals("success", login(""));
        assertTrue(HNAPMethods.getDeviceSettings().contains("<ModelName>DIR-842</ModelName>"));
        assertEquals("DIR-842 A1 WW", GlobalVariableSave.getSelectedDeviceModelName() + " "
                + GlobalVariableSave.getSelectedDeviceHWVersion() + " " + GlobalVariableSave.getSelectedDeviceFirmwareRegion());
        assertTrue(GlobalVariableSave.getSelectedDeviceMacAddress().matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertEquals("WirelessRepeaterExtender", HNAPMethods.getOperationMode());
        // "--radios 2.4+5" comes back as two radio ids joined by "@".
        assertEquals("RADIO_2.4GHz@RADIO_5GHz", HNAPMethods.GetWLanRadios());

        HNAPMethods.GetWLanRadioSettings("RADIO_5GHz");
        assertEquals("DIR-842-5G", GlobalVariableSave.getWifiSSID5G());
        assertTrue(GlobalVariableSave.getPartOfWLanSettings5Ghz().contains("<Mode>802.11anac</Mode>"));
        assertTrue(!GlobalVariableSave.getPartOfWLanSettings5Ghz().contains("SSID>"));
        String security = HNAPMethods.GetWLanRadioSecurity("RADIO_2.4GHz");
        assertTrue(security.contains("<Enabled>true</Enabled>"));
        assertEquals("12345678", decode(security.split("<Key>")[1].split("</Key>")[0]));
        assertTrue(GlobalVariableSave.getPartOfWLanSecurity24Ghz().contains("<Type>WPA2-PSK</Type>"));

        HNAPMethods.GetWanSettings();
        // The pppoe:acc:ppw option is expected to read back as type "DHCPPPPoE", account "acc" and
        // an encoded password "ppw". The rest of the WAN settings is kept as the fragment
        // "<MTU>1500</MTU>".
        assertEquals("DHCPPPPoE acc ppw", GlobalVariableSave.getWANTypeNow() + " " + GlobalVariableSave.getPPPoEAccount()
                + " " + decode(GlobalVariableSave.getPPPoEPassword()));
        assertEquals("<MTU>1500</MTU>", GlobalVariableSave.getPartOfWanSettings());
        // The WAN detection call sets RouterMode; here it yields "PPPoE".
        HNAPMethods.setTriggerADIC();
        assertEquals("PPPoE", GlobalVariableSave.getRouterMode());
        assertTrue(HNAPMethods.GetSmartConnect().contains(">OK<"));

        HNAPMethods.setTriggerWirelessSiteSurvey("RADIO_2.4GHz");
        // Survey entries keep the order of the --network options, each given as
        // SSID,security,signal.
        assertTrue(HNAPMethods.getWirelessSiteSurvey("RADIO_2.4GHz").contains("<WirelessApInfo><SSID>Home</SSID><SecurityType>WPA2-PSK</SecurityType>"
                + "<SignalStrength>80</SignalStrength></WirelessApInfo><WirelessApInfo><SSID>Cafe</SSID><SecurityType>NONE</SecurityType>"));
    }

    @Test
    public void wanDetection() throws Exception {
        // Each row is the --wan option, then the RouterMode it should give. Only "down" should
        // also answer with ERROR_WANLinkDown, as the boolean assertion below checks both ways.
        String[][] cases = {{"dhcp", "DHCP"}, {"unknown", "Unknown"}, {"down", "Unknown"}};
        for (String[] wan : cases) {
            router("--wan", wan[0]);
            assertEquals("success", login(""));
            assertEquals(wan[0].equals("down"), HNAPMethods.setTriggerADIC().contains("ERROR_WANLinkDown"));
            assertEquals(wan[1], GlobalVariableSave.getRouterMode());
        }
    }

    @Test
    public void setMultipleActionReadBack() throws Exception {
        router("--password", "old", "--wan", "pppoe:acc:ppw", "--radios", "2.4+5");
        assertEquals("success", login("old"));
        // Reads every current setting first, radios and WAN included, so that SetMultipleAction
        // has values to send back for what the test does not change.
        GlobalVariableSave.setRadioIDs(HNAPMethods.GetWLanRadios());
        HNAPMethods.GetWanSettings();
        for (String radio : GlobalVariableSave.getRadioIDs().split("@")) {
            HNAPMethods.GetWLanRadioSettings(radio);
            HNAPMethods.GetWLanRadioSecurity(radio);
        }
        HNAPMethods.setTriggerADIC();
        GlobalVariableSave.setWANtype(GlobalVariableSave.getRouterMode());
        GlobalVariableSave.setSelectedModeString("WirelessRouter");
        GlobalVariableSave.setWifiSSIDAndPassword("MyNet", "");
        GlobalVariableSave.setWifiSSIDAndPassword5G("MyNet5", "");
        String key = GlobalVariableSave.getPrivateKey();
        // Secrets are stored already encoded with the current private key, as the hashed-password
        // setters expect.
        GlobalVariableSave.setwifiHashedPassword(Secrets.encode(key, "wifikey24"));
        GlobalVariableSave.setwifiHashedPassword5G(Secrets.encode(key, "wifikey50"));
        GlobalVariableSave.setPPPoEAccount("acc2");
        GlobalVariableSave.setHashedPPPoEPassword(Secrets.encode(key, "ppw2"));
        GlobalVariableSave.setDeviceHashedPassword(Secrets.encode(key, "newadmin"));
        // Expects the router to answer REBOOT with a CountDown.
        String result = HNAPMethods.SetMultipleAction(2, "RADIO_2.4GHz");
        assertTrue(result, result.contains("<SetMultipleActionsResult>REBOOT</SetMultipleActionsResult><CountDown>"));

        GlobalVariableSave.setSelectedWifiSSID("Home");
        GlobalVariableSave.setSelectedWifiSecurityType("WPA2-PSK");
        GlobalVariableSave.setSelectedWifiPassword(Secrets.encode(key, "uplink12"));
        assertTrue(HNAPMethods.setAPClientSettings("RADIO_2.4GHz").contains("OK"));

        // Logging in with "newadmin" proves the admin password was applied. This new session also
        // gives the private key that decode uses below.
        assertEquals("success", login("newadmin"));
        HNAPMethods.GetWanSettings();
        assertEquals("DHCPPPPoE acc2 ppw2", GlobalVariableSave.getWANTypeNow() + " " + GlobalVariableSave.getPPPoEAccount()
                + " " + decode(GlobalVariableSave.getPPPoEPassword()));
        HNAPMethods.GetWLanRadioSettings("RADIO_5GHz");
        assertEquals("MyNet5", GlobalVariableSave.getWifiSSID5G());
        // The 2.4 GHz key now reads "wifikey24", while the 5 GHz SSID reads "MyNet5".
        assertEquals("wifikey24", decode(HNAPMethods.GetWLanRadioSecurity("RADIO_2.4GHz").split("<Key>")[1].split("</Key>")[0]));
        String uplink = HNAPMethods.getAPClientSettings("RADIO_2.4GHz");
        assertTrue(uplink.contains("<SSID>Home</SSID>"));
        // The uplink password set through setAPClientSettings reads back decoded as "uplink12".
        assertEquals("uplink12", decode(uplink.split("<Key>")[1].split("</Key>")[0]));
    }

    @Test
    public void firmwareDownloadAndValidation() throws Exception {
        router("--new-firmware", "1.10");
        assertEquals("success", login(""));
        // Builds the upgrade address by prefixing "/" to the selected address.
        GlobalVariableSave.setUpgradeSelectedDeviceIP("/" + GlobalVariableSave.getSelectedDeviceIP());
        String status = HNAPMethods.StartFirmwareDownload();
        assertTrue(status.contains("<StartFirmwareDownloadResult>OK</StartFirmwareDownloadResult><DownloadPercentage>0</DownloadPercentage>"));
        int polls = 0;
        while (!status.contains("<DownloadPercentage>100</DownloadPercentage>")) {
            status = HNAPMethods.pollingFirmwareDownload();
            // Fails if the download needs ten or more polls to reach 100%.
            assertTrue(++polls < 10);
        }
        // Sleeps for the CountDown seconds the validation reply gives, after which the device must
        // report version 1.10.
        int countDown = Integer.parseInt(HNAPMethods.getFirmwareValidation().split("<CountDown>")[1].split("</CountDown>")[0]);
        Thread.sleep(countDown * 1000);
        assertTrue(HNAPMethods.getDeviceSettings().contains("<FirmwareVersion>1.10</FirmwareVersion>"));
    }
}
