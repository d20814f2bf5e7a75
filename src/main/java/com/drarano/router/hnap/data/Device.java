/*
 * Wraps native encode and decode routines from the aes_jni library; the one-argument forms pass
 * the key from GlobalVariableSave.getPrivateKey() to the two-argument native methods.
 */
package com.drarano.router.hnap.data;

import com.drarano.Utils.GlobalVariableSave;

public class Device {

    static{
        // A failed load is only printed, so the class still initializes, and calling a native
        // method would then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("aes_jni");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    public Device() {
        super();
    }

    public static String Decode(String strInput) {
        return Decode(GlobalVariableSave.getPrivateKey(), strInput);
    }

    public static String Encode(String strInput) {
        return Encode(GlobalVariableSave.getPrivateKey(), strInput);
    }

    public static native String Decode(String strKey, String strInput);

    public static native String Encode(String strKey, String strInput);
}
