package com.meltatec.children.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltatec.children.activity.HomeActivity;
import com.meltatec.children.utils.NetworkUtils;

/**
 * Hears the Wi-Fi and connectivity changes for the home screen, which passes the state to its
 * page: 1 connected, 0 not.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof HomeActivity) {
            ((HomeActivity) context).isStateNet(NetworkUtils.isConnected() ? 1 : 0);
        }
    }
}
