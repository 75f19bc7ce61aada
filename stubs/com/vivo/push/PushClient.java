/*
 * Stand-in for the vivo push SDK (com.vivo.push, vendor AAR, not served; it needs vivo's push service on the
 * device). It keeps whether it was started with the privacy statement agreed, and turns push on only then.
 * Once push is on, it hands the device's reg id (kept in its own preferences) to the receiver the app declares
 * for vivo's action, later and on the main thread, as the service does.
 */
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;
import java.util.function.Consumer;

public class PushClient {
    private static final String RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    private static PushClient instance;
    private final Context context;
    private PushConfig config;
    private boolean pushOn;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PushClient(app);
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    /** Answers 0 when push is on, 1 when the client was not started with the privacy statement agreed. */
    public void turnOnPush(IPushActionListener listener) {
        pushOn = config != null && config.isPrivacyStatementAgreed();
        listener.onStateChanged(pushOn ? 0 : 1);
        if (!pushOn) return;
        SharedPreferences store = context.getSharedPreferences("vivo_sdk_store", Context.MODE_PRIVATE);
        String regId = store.getString("reg_id", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            store.edit().putString("reg_id", regId).apply();
        }
        String id = regId;
        deliver(receiver -> receiver.onReceiveRegId(context, id));
    }

    private void deliver(Consumer<OpenClientPushMessageReceiver> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(RECEIVE).setPackage(context.getPackageName());
            for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
                try {
                    call.accept((OpenClientPushMessageReceiver) Class.forName(info.activityInfo.name)
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + info.activityInfo.name, e);
                }
            }
        });
    }
}
