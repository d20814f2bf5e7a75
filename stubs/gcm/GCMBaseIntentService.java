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
    @Override
    protected void onHandleIntent(Intent intent) { throw new UnsupportedOperationException("not written yet"); }
}
