// Stand-in for Google's legacy GCM client library (com.google.android.gcm): the receiver of the c2dm intents.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    // Hands the c2dm intent (RECEIVE or REGISTRATION) to the app's <package>.GCMIntentService, as the library does.
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        // Takes no wake lock, unlike the library.
        context.startService(intent);
    }
}
