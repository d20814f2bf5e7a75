package com.drarano.QRSmobile;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    public static void actionStart(Context context) { throw new UnsupportedOperationException("not written yet"); }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
