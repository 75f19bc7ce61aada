/*
 * Stand-in for the Getui push SDK (com.igexin.sdk, not served): the SDK's push connection service, which the app
 * subclasses to log its lifecycle. No connection is kept here; the stand-in PushManager does the SDK's work.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
