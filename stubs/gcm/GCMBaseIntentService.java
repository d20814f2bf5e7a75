// Stand-in for Google's legacy GCM client library (com.google.android.gcm): the base of the app's GCMIntentService.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    protected GCMBaseIntentService() { super("GCMIntentService"); }
    protected abstract String[] getSenderIds(Context context);
    protected abstract void onMessage(Context context, Intent intent);
    protected abstract void onError(Context context, String errorId);
    protected abstract void onRegistered(Context context, String registrationId);
    protected abstract void onUnregistered(Context context, String registrationId);

    // A message goes to onMessage; a registration answer is kept by GCMRegistrar and goes to onRegistered, or to onError.
    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            onMessage(context, intent);
        } else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String registrationId = intent.getStringExtra("registration_id");
            if (registrationId != null) {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            } else {
                // An unregistration answer also lands here, with a null error; the library calls
                // onUnregistered instead.
                onError(context, intent.getStringExtra("error"));
            }
        }
    }
}
