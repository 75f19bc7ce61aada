package com.meltatec.children.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.meltatec.children.activity.HomeActivity
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.utils.NetworkUtils

/**
 * Hears the Wi-Fi and connectivity changes for the home screen, which passes the state to its
 * page: 1 connected, 0 not. The home screen is the registering context, else the open one.
 */
class NetBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val home = context as? HomeActivity
            ?: ActivityManages.getAppManager().activityStack?.lastOrNull { it is HomeActivity } as HomeActivity?
        home?.isStateNet(if (NetworkUtils.isConnected()) 1 else 0)
    }
}
