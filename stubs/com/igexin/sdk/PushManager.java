/*
 * Stand-in for the Getui push SDK and its server (com.igexin.sdk, not served). It keeps what they keep for this
 * device in its own preferences file: the client id (made on the first initialize), push on/off, the bound alias
 * and the tags. Commands are answered with their receipts, and what the server sends (the send and click methods
 * at the bottom, for tests and the start example) goes to the intent service the app registered. Like the SDK, it
 * calls that service on the main thread after the call that caused it has returned.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * Unlike the SDK, nothing here reaches a server. The client id made on the first initialize stays
 * in the preferences file, but initialization, the registered service and the logger live only in
 * memory per application context. So in each new process, initialize must run again before the
 * client id, the push switch or any command answers.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private static final String STORE = "getui_sdk_store";

    /** What lives only as long as the app's process: kept per running Application. */
    private static final class ProcessState {
        boolean initialized;
        Class<? extends GTIntentService> serviceClass;
        GTIntentService service;
        IUserLoggerInterface logger;
    }

    private final Map<Context, ProcessState> processes = new WeakHashMap<>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        SharedPreferences store = store(context);
        if (store.getString("cid", null) == null) {
            store.edit().putString("cid", UUID.randomUUID().toString().replace("-", ""))
                    .putBoolean("push_on", true).apply();
        }
        process(context).initialized = true;
        String cid = getClientid(context);
        log(context, "initialize, cid " + cid);
        deliver(context, service -> service.onReceiveClientId(context.getApplicationContext(), cid));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        ProcessState process = process(context);
        if (process.serviceClass != serviceClass) {
            process.serviceClass = serviceClass;
            process.service = null;
        }
    }

    public void setDebugLogger(Context context, IUserLoggerInterface logger) {
        process(context).logger = logger;
    }

    public String getClientid(Context context) {
        return process(context).initialized ? store(context).getString("cid", null) : null;
    }

    public String getVersion(Context context) {
        // A fixed string here, where the SDK reports its own version.
        return "stand-in";
    }

    public void turnOnPush(Context context) {
        setPushOn(context, true);
    }

    public void turnOffPush(Context context) {
        setPushOn(context, false);
    }

    public boolean isPushTurnedOn(Context context) {
        return process(context).initialized && store(context).getBoolean("push_on", false);
    }

    public boolean bindAlias(Context context, String alias, String sn) {
        if (!process(context).initialized || alias == null || alias.isEmpty()) return false;
        store(context).edit().putString("alias", alias).apply();
        log(context, "bindAlias " + alias + ", sn " + sn);
        // Receipts here always carry code "0", whereas the SDK's receipts come back from its
        // server and can report a failure.
        deliver(context, service -> service.onReceiveCommandResult(context.getApplicationContext(),
                new BindAliasCmdMessage(sn, "0")));
        return true;
    }

    public boolean unBindAlias(Context context, String alias, boolean isSelf, String sn) {
        if (!process(context).initialized || alias == null || alias.isEmpty()) return false;
        SharedPreferences store = store(context);
        if (alias.equals(store.getString("alias", null))) store.edit().remove("alias").apply();
        log(context, "unBindAlias " + alias + ", sn " + sn);
        deliver(context, service -> service.onReceiveCommandResult(context.getApplicationContext(),
                new UnBindAliasCmdMessage(sn, "0")));
        return true;
    }

    /** Replaces this device's tags; 0 when taken, -1 before initialize or without tags. */
    public int setTag(Context context, Tag[] tags, String sn) {
        if (!process(context).initialized || tags == null) return -1;
        Set<String> names = new LinkedHashSet<>();
        for (Tag tag : tags) names.add(tag.getName());
        store(context).edit().putStringSet("tags", names).apply();
        log(context, "setTag " + names + ", sn " + sn);
        deliver(context, service -> service.onReceiveCommandResult(context.getApplicationContext(),
                new SetTagCmdMessage(sn, "0")));
        return 0;
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        if (!process(context).initialized || taskId == null || messageId == null) return false;
        log(context, "feedback " + actionId + " for task " + taskId + ", message " + messageId);
        return true;
    }

    // ---- the server's side: what it sends this device (null when the device gets nothing: push off) ----

    public GTTransmitMessage sendTransmission(Context context, String payload) {
        if (!isPushTurnedOn(context)) return null;
        GTTransmitMessage message = new GTTransmitMessage(null, newId(), newId(), context.getPackageName(),
                getClientid(context), payload.getBytes());
        deliver(context, service -> service.onReceiveMessageData(context.getApplicationContext(), message));
        return message;
    }

    public GTNotificationMessage sendNotification(Context context, String title, String content, String payload) {
        if (!isPushTurnedOn(context)) return null;
        GTNotificationMessage message = new GTNotificationMessage(null, newId(), newId(), context.getPackageName(),
                getClientid(context), title, content, payload);
        deliver(context, service -> service.onNotificationMessageArrived(context.getApplicationContext(), message));
        return message;
    }

    /** The user taps a notification that sendNotification showed. */
    public void clickNotification(Context context, GTNotificationMessage message) {
        deliver(context, service -> service.onNotificationMessageClicked(context.getApplicationContext(), message));
    }

    private void setPushOn(Context context, boolean on) {
        if (!process(context).initialized) return;
        store(context).edit().putBoolean("push_on", on).apply();
        log(context, on ? "push on" : "push off");
    }

    private void deliver(Context context, Consumer<GTIntentService> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            GTIntentService service = service(context);
            if (service != null) call.accept(service);
        });
    }

    private GTIntentService service(Context context) {
        ProcessState process = process(context);
        if (process.service == null && process.serviceClass != null) {
            try {
                // The service is built with its no-argument constructor. Unlike a service that
                // Android starts, it is never attached to a base context and never gets onCreate,
                // so it can only rely on the Context passed into each callback.
                process.service = process.serviceClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + process.serviceClass, e);
            }
        }
        return process.service;
    }

    private void log(Context context, String line) {
        IUserLoggerInterface logger = process(context).logger;
        if (logger != null) logger.log(line);
    }

    private synchronized ProcessState process(Context context) {
        return processes.computeIfAbsent(context.getApplicationContext(), c -> new ProcessState());
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
