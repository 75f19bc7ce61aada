/*
 * Stand-in for the vivo push SDK (com.vivo.push, vendor AAR, not served): the app's receiver of what vivo's push
 * service reports. The stand-in PushClient finds the receiver the app declares for vivo's action and calls the
 * methods below, as the service does; the broadcast itself carries nothing here.
 */
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage message);

    public abstract void onReceiveRegId(Context context, String regId);

    public abstract void onTransmissionMessage(Context context, UnvarnishedMessage message);
}
