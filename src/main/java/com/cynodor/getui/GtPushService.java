/*
 * An empty Service: binding returns null, so it can only be started, and it keeps no state.
 */
package com.cynodor.getui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's own class for the push SDK's service, which PushManager.initialize starts; the SDK
 * does the work, so nothing binds to it.
 */
public class GtPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
