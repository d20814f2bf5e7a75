package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    public static void checkDevice(Context context) { throw new UnsupportedOperationException("not written yet"); }
    public static void checkManifest(Context context) { throw new UnsupportedOperationException("not written yet"); }
    public static String getRegistrationId(Context context) { throw new UnsupportedOperationException("not written yet"); }
    public static void register(Context context, String... senderIds) { throw new UnsupportedOperationException("not written yet"); }
    public static void unregister(Context context) { throw new UnsupportedOperationException("not written yet"); }
}
