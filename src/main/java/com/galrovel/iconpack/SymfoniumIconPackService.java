/*
 * Declares a service that refuses binding and stops itself on each start request.
 */
package com.galrovel.iconpack;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class SymfoniumIconPackService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Passing startId keeps the service alive if a newer start request arrived meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
