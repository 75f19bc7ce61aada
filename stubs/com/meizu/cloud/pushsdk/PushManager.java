/*
 * Stand-in for the Meizu push SDK (com.meizu.cloud.pushsdk, vendor AAR, not served; it needs Meizu's push
 * service on the device). Like the service, it answers a registration later, on the main thread, to the
 * receiver the app declares for Meizu's registration feedback: with the device's push id (kept in its own
 * preferences) when the app gave its Meizu id and key, otherwise with a refusal.
 */
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

import java.util.UUID;

public class PushManager {
    static final String REGISTER_FEEDBACK = "com.meizu.flyme.push.intent.REGISTER.FEEDBACK";

    public static void register(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        RegisterStatus status;
        if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            status = new RegisterStatus("400", "Meizu push needs an app id and app key", null);
        } else {
            SharedPreferences store = app.getSharedPreferences("meizu_sdk_store", Context.MODE_PRIVATE);
            String pushId = store.getString("push_id", null);
            if (pushId == null) {
                pushId = UUID.randomUUID().toString().replace("-", "");
                store.edit().putString("push_id", pushId).apply();
            }
            status = new RegisterStatus("200", "registered", pushId);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent feedback = new Intent(REGISTER_FEEDBACK).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(feedback, 0)) {
                try {
                    ((MzPushMessageReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
                            .newInstance()).onRegisterStatus(app, status);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + info.activityInfo.name, e);
                }
            }
        });
    }
}
