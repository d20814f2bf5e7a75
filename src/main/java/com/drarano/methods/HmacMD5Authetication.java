package com.drarano.methods;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacMD5Authetication {
    /**
     * Upper-case hex HMAC of message under key, as HNAP's login and HNAP_AUTH use it
     */
    public static String hmac_md5(String message, String key, String algorithm) {
        // Any failure, such as an unknown algorithm, becomes an unchecked IllegalStateException,
        // which callers catching IOException do not see.
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), algorithm));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes("UTF-8"))) {
                // The output is two digits per byte, negatives included: 0x0A gives "0A" and -1
                // gives "FF". MD5 yields 32 digits.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
