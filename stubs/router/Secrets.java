// Stand-in for the router's secret encoding under HNAP new authentication (Wi-Fi keys, PPPoE and admin passwords):
// AES-128-ECB, key = the 16 bytes that the PrivateKey's 32 hex digits spell, text zero-padded to 64 bytes, written as
// 128 upper-case hex digits; decoding (either case) drops the trailing zero bytes.
package router;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Secrets {

    public static String encode(String privateKeyHex, String plain) {
        return HexFormat.of().withUpperCase().formatHex(aes(Cipher.ENCRYPT_MODE, privateKeyHex,
                Arrays.copyOf(plain.getBytes(StandardCharsets.UTF_8), 64)));
    }

    public static String decode(String privateKeyHex, String hex128) {
        byte[] text = aes(Cipher.DECRYPT_MODE, privateKeyHex, HexFormat.of().parseHex(hex128));
        int end = text.length;
        while (end > 0 && text[end - 1] == 0) end--;
        return new String(text, 0, end, StandardCharsets.UTF_8);
    }

    private static byte[] aes(int mode, String privateKeyHex, byte[] text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(HexFormat.of().parseHex(privateKeyHex), "AES"));
            return cipher.doFinal(text);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }
}
