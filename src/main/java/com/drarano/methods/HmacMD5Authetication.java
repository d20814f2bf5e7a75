package com.drarano.methods;

public class HmacMD5Authetication {
    public static String hmac_md5(String message, String key, String algorithm) { throw new UnsupportedOperationException("not written yet"); }
}
