// Stand-in for Google's legacy GCM client library (com.google.android.gcm): the registration id the phone got.
// No GCM server exists here: an id comes only as a REGISTRATION intent (extra registration_id) through
// GCMBroadcastReceiver, and is kept in the app's preferences as the library keeps it.
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private static final String PREFERENCES = "com.google.android.gcm";

    // The library checks for Google's services framework and the manifest's entries; there is nothing to check here.
    public static void checkDevice(Context context) { }
    public static void checkManifest(Context context) { }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("regId", "");
    }

    // The library asks Google's server, which answers with a REGISTRATION intent; no server answers here.
    public static void register(Context context, String... senderIds) { }

    /**
     * Clears the id at once; the library clears it on the server's answer.
     */
    public static void unregister(Context context) { setRegistrationId(context, ""); }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("regId", registrationId).apply();
    }
}
