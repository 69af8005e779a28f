package com.quariria.customer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The user service Getui's PushManager.initialize runs its push connection in; it only has to
 * stay started.
 */
public class GTPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
