/*
 * Stand-in for Huawei HMS Push (com.huawei.hms.push, Huawei's own repository, not served; it needs HMS Core on
 * the device): the app's service that HMS calls with tokens and pass-through messages. The static methods at the
 * bottom play HMS Core for tests and the start example: they start the service the app declares for the HMS
 * messaging action and hand it what they are given, later and on the main thread.
 */
package com.huawei.hms.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.function.Consumer;

public class HmsMessageService extends Service {
    private static final String MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";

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

    // ---- HMS Core's side ----

    public static void deliverToken(Context context, String token) {
        deliver(context, service -> service.onNewToken(token));
    }

    public static void deliverMessage(Context context, String data) {
        deliver(context, service -> service.onMessageReceived(new RemoteMessage(data)));
    }

    private static void deliver(Context context, Consumer<HmsMessageService> call) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(MESSAGING_EVENT).setPackage(app.getPackageName());
            for (ResolveInfo info : app.getPackageManager().queryIntentServices(intent, 0)) {
                HmsMessageService service;
                try {
                    service = (HmsMessageService) Class.forName(info.serviceInfo.name)
                            .getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create " + info.serviceInfo.name, e);
                }
                service.attachBaseContext(app);
                service.onCreate();
                call.accept(service);
                service.onDestroy();
            }
        });
    }
}
