package com.drarano.router.hnap.data;

import static org.junit.Assert.assertEquals;

import com.drarano.Utils.GlobalVariableSave;

import org.junit.Test;

public class DeviceTest {

    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void decodesWhatEncodeAndTheRouterMade() {
        GlobalVariableSave.setPrivateKey(KEY);
        String encoded = Device.Encode("Wi-Fi pässwörd");
        // Expects 128 hex digits even for this 14-character text.
        assertEquals(128, encoded.length());
        assertEquals("Wi-Fi pässwörd", Device.Decode(encoded));
        String fromRouter = router.Secrets.encode(KEY, "router key 5G");
        assertEquals("router key 5G", Device.Decode(fromRouter));
        assertEquals("router key 5G", Device.Decode(fromRouter.toLowerCase()));
    }

    @Test
    public void invalidKeyOrInputGivesEmpty() {
        assertEquals("", Device.Decode(KEY, ""));
        // Replacing the first digit with "G" makes the input non-hex.
        assertEquals("", Device.Decode(KEY, "G" + Device.Encode(KEY, "x").substring(1)));
        // Drops two hex digits, leaving a 30-digit key.
        assertEquals("", Device.Encode(KEY.substring(2), "x"));
        assertEquals("", Device.Decode(null, Device.Encode(KEY, "x")));
    }
}
