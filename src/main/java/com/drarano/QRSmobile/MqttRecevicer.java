/*
 * Starts PushService via PushService.actionStart on every broadcast this receiver gets, whatever
 * the intent.
 */
package com.drarano.QRSmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MqttRecevicer extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushService.actionStart(context);
    }
}
