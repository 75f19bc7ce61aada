/*
 * Stand-in for Huawei HMS Push (com.huawei.hms.push, Huawei's own repository, not served; it needs HMS Core on
 * the device): the app's service that HMS calls with tokens and pass-through messages.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
