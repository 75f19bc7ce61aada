/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, vendor AAR, not served; it needs Meizu's push
 * service on the device). Registration cannot go anywhere here; it only refuses a request without the app's
 * Meizu id and key, which the real service would turn down.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;

public class PushManager {
    public static void register(Context context, String appId, String appKey) {
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            throw new IllegalArgumentException("Meizu push needs an app id and app key");
        }
    }
}
