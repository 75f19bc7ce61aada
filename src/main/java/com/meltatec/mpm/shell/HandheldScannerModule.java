/*
 * Lets the uni-app JavaScript side receive barcode text that a vendor scanner service broadcasts,
 * on one exact device product only. readStatus checks the product, the scanner package's system
 * flag and signing certificate, its enabled state and its system settings, and turns these into a
 * status object. startListening registers a receiver only when that status is available and the
 * activity is in front, then forwards each scan as a "scan" event to a kept-alive callback. While
 * paused with background wake configured, a pickup-shaped scan is stored and the app is brought
 * forward, and the next startListening delivers it within 15 seconds. release unregisters and
 * sends the previous listener a final event.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.security.MessageDigest;
import java.util.Locale;

public final class HandheldScannerModule extends UniModule {
    /**
     * Upper bound of 8192 characters on scan text; longer extras are reported as invalid and are
     * never treated as pickup results.
     */
    static final int MAX_TEXT_LENGTH = 8 * 1024;
    /**
     * Set only while a receiver is registered; release unregisters from this same context.
     */
    private Context registeredContext;
    private BroadcastReceiver receiver;
    private UniJSCallback listener;
    /**
     * Lets getStatus log only when the supported/available/reason triple changes.
     */
    private String lastStatusSummary;
    /**
     * An empty key means no session, which keeps background wake off.
     */
    private String wakeSession = "";
    private boolean backgroundWake;
    private boolean paused;
    /**
     * Scan text waiting for delivery after the app is brought forward; pendingAt is its
     * elapsedRealtime stamp for the 15 000 ms window.
     */
    private String pendingPickup;
    private long pendingAt;

    @UniJSMethod(uiThread = true)
    public void configureBackgroundWake(JSONObject options, UniJSCallback callback) {
        Context context = context();
        String session = options == null ? "" : options.getString("sessionKey");
        // A key longer than 160 characters is treated as no key.
        if (session == null || session.length() > 160) session = "";
        // Changing the session drops a stored pickup, so a scan taken under one session is not
        // delivered under another.
        if (!session.equals(wakeSession)) pendingPickup = null;
        wakeSession = session;
        JSONObject status = readStatus(context);
        // Wake is on only when it is requested, a session key is set and the status reports both
        // scanner readiness and overlay permission; enabled=true with an empty sessionKey gives
        // false.
        backgroundWake = options != null && options.getBooleanValue("enabled") &&
                !session.isEmpty() && status.getBooleanValue("backgroundWakeAvailable");
        if (!backgroundWake) pendingPickup = null;
        if (callback != null) { JSONObject result = new JSONObject(); result.put("enabled", backgroundWake); callback.invoke(result); }
    }

    @UniJSMethod(uiThread = true)
    public void getStatus(UniJSCallback callback) {
        JSONObject value = readStatus(context());
        String summary = "supported=" + value.getBooleanValue("supported") + ", available=" + value.getBooleanValue("available") + ", reason=" + value.getString("reasonCode");
        if (!summary.equals(lastStatusSummary)) { Log.i("MpmHandheldScanner", summary); lastStatusSummary = summary; }
        // Exceptions thrown by the callback are swallowed so a status poll never fails.
        if (callback != null) try { callback.invoke(value); } catch (RuntimeException ignored) { }
    }

    @UniJSMethod(uiThread = true)
    public void startListening(final UniJSCallback listener) {
        // Any current registration is released first, so the previous listener gets a "stopped"
        // event with code REPLACED even if this call then fails.
        release("REPLACED");
        if (listener == null) return;
        Context context = context();
        JSONObject status = readStatus(context);
        if (!status.getBooleanValue("available")) {
            listener.invoke(event("error", status.getString("reasonCode"), null));
            return;
        }
        // onReceive later casts registeredContext to Activity, which this check makes valid.
        if (paused || !(context instanceof Activity) || ((Activity) context).isFinishing() || !((Activity) context).hasWindowFocus()) {
            listener.invoke(event("error", "NOT_FOREGROUND", null));
            return;
        }
        this.listener = listener;
        registeredContext = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ignored, Intent intent) {
                // Broadcasts arriving after release find a null listener and are dropped.
                if (HandheldScannerModule.this.listener == null || intent == null ||
                        !HandheldScannerPolicy.ACTION.equals(intent.getAction())) return;
                try {
                    String content = intent.getStringExtra(HandheldScannerPolicy.EXTRA);
                    // Empty, whitespace-only or oversized text sends an error event but keeps the
                    // listener registered.
                    if (content == null || content.trim().isEmpty() || content.length() > MAX_TEXT_LENGTH) {
                        HandheldScannerModule.this.listener.invokeAndKeepAlive(event("error", "INVALID_SCAN_TEXT", null));
                        return;
                    }
                    // While paused or unfocused, scans never reach the listener directly; only
                    // wakeForPickup may store them for later.
                    if (paused || !((Activity) registeredContext).hasWindowFocus()) wakeForPickup(content);
                    else HandheldScannerModule.this.listener.invokeAndKeepAlive(event("scan", null, content));
                } catch (RuntimeException error) {
                    // Any other runtime failure tears the registration down and the listener gets
                    // an "error" event.
                    HandheldScannerModule.this.release("INVALID_SCAN_BROADCAST");
                }
            }
        };
        try {
            IntentFilter filter = new IntentFilter(HandheldScannerPolicy.ACTION);
            // Only senders that hold WRITE_SECURE_SETTINGS can reach the receiver; from Android 13
            // the call takes an explicit export flag, and exported lets another app's broadcast
            // arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, filter, Manifest.permission.WRITE_SECURE_SETTINGS, null, Context.RECEIVER_EXPORTED);
            else context.registerReceiver(receiver, filter, Manifest.permission.WRITE_SECURE_SETTINGS, null);
            listener.invokeAndKeepAlive(event("ready", null, null));
            // The stored pickup is consumed here whether or not it is delivered.
            String pending = pendingPickup;
            pendingPickup = null;
            // Stored at 100 000 ms and listening from 114 000 delivers it; listening from 116 000
            // drops it.
            if (pending != null && SystemClock.elapsedRealtime() - pendingAt <= 15_000) {
                listener.invokeAndKeepAlive(event("scan", null, pending));
            }
        } catch (RuntimeException error) { release("REGISTRATION_FAILED"); }
    }

    @UniJSMethod(uiThread = true)
    public void stopListening(UniJSCallback callback) {
        release("STOPPED");
        // The old listener has already received its own "stopped" event from release; this
        // callback gets a separate one.
        if (callback != null) callback.invoke(event("stopped", "STOPPED", null));
    }

    @Override public void onActivityResume() { paused = false; super.onActivityResume(); }
    /**
     * With background wake on, the receiver stays registered through pause so scans can reach
     * wakeForPickup.
     */
    @Override public void onActivityPause() { paused = true; if (!backgroundWake) release("PAUSED"); super.onActivityPause(); }
    @Override public void onActivityDestroy() { paused = true; backgroundWake = false; pendingPickup = null; release("DESTROYED"); super.onActivityDestroy(); }

    /**
     * Null without an SDK instance; readStatus then reports CONTEXT_UNAVAILABLE.
     */
    private Context context() { return mUniSDKInstance == null ? null : mUniSDKInstance.getContext(); }

    private void wakeForPickup(String content) {
        Context context = registeredContext;
        // Wake needs the wake setting, overlay permission and pickup-shaped text.
        if (!backgroundWake || context == null || !Settings.canDrawOverlays(context) ||
                !HandheldScannerPolicy.isPickupResult(content)) return;
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Never wakes while the keyguard is locked or the screen is not interactive.
        if (keyguard == null || keyguard.isKeyguardLocked() || power == null || !power.isInteractive()) return;
        long now = SystemClock.elapsedRealtime();
        // At most one wake per 15 s window; a second pickup inside it is dropped and the first is
        // kept.
        if (pendingPickup != null && now - pendingAt <= 15_000) return;
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) return;
        // The content is stored before launching and cleared again if the launch throws.
        pendingPickup = content;
        pendingAt = now;
        // Brings the app's existing activity to the front instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            context.startActivity(intent);
            Log.i("MpmHandheldScanner", "pickup_wake_requested");
        } catch (RuntimeException error) {
            pendingPickup = null;
            Log.i("MpmHandheldScanner", "pickup_wake_unavailable");
        }
    }

    /**
     * Starts from defaults that describe an unsupported device; each early return leaves those
     * defaults in place.
     */
    static JSONObject readStatus(Context context) {
        JSONObject status = new JSONObject();
        status.put("supported", false);
        status.put("available", false);
        status.put("backgroundWakeAvailable", false);
        status.put("vendor", "olc");
        status.put("reasonCode", "UNSUPPORTED_DEVICE");
        status.put("outputMode", "unknown");
        status.put("sideKeysEnabled", null);
        if (context == null) { status.put("reasonCode", "CONTEXT_UNAVAILABLE"); return status; }
        if (!"full_H104XO_C5X_ALL_R".equals(Build.PRODUCT)) return status;
        try {
            PackageManager manager = context.getPackageManager();
            // A missing package or service throws NameNotFoundException, caught below as
            // unsupported, which is why supports gets true for componentExists.
            PackageInfo pack = manager.getPackageInfo(HandheldScannerPolicy.PACKAGE,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);
            ComponentName component = new ComponentName(HandheldScannerPolicy.PACKAGE, HandheldScannerPolicy.SERVICE);
            ServiceInfo service = manager.getServiceInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
            boolean system = (pack.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!HandheldScannerPolicy.supports(Build.PRODUCT, system, trustedSigner(pack), true)) return status;
            status.put("supported", true);
            Integer outputMode = readSetting(context, "barcode_receive_models_settings");
            Integer left = readSetting(context, "scan_settings_left");
            Integer right = readSetting(context, "scan_settings_right");
            // A setting value of 2 is reported as "broadcast", any other number as "other", and an
            // unreadable one as "unknown".
            status.put("outputMode", outputMode == null ? "unknown" :
                    outputMode == 2 ? "broadcast" : "other");
            // Null when either key setting is unreadable, otherwise true if either is nonzero;
            // left=0, right=1 gives true.
            Boolean sideKeysEnabled = left == null || right == null ? null : left != 0 || right != 0;
            status.put("sideKeysEnabled", sideKeysEnabled);
            // The default enabled state counts as enabled; only the explicit disabled states
            // block.
            boolean enabled = pack.applicationInfo.enabled && service.enabled &&
                    !disabled(manager.getApplicationEnabledSetting(HandheldScannerPolicy.PACKAGE)) &&
                    !disabled(manager.getComponentEnabledSetting(component));
            String reason = HandheldScannerPolicy.unavailableReason(enabled,
                    readTextSetting(context, "REC_SCAN_BROADCAST_NAME"),
                    readTextSetting(context, "REC_SCAN_BROADCAST_EXTRA"),
                    outputMode, left, right);
            status.put("available", reason == null);
            status.put("backgroundWakeAvailable", reason == null && Settings.canDrawOverlays(context));
            status.put("reasonCode", reason == null ? "READY" : reason);
        } catch (PackageManager.NameNotFoundException ignored) {
            // Scanner package or service missing: report the device as unsupported.
        } catch (Exception ignored) {
            // Any other failure marks the scanner unavailable, though "supported" keeps whatever
            // was already set.
            status.put("available", false);
            status.put("reasonCode", "STATUS_UNAVAILABLE");
        }
        return status;
    }

    /**
     * Requires exactly one signer; its certificate bytes are hashed with SHA-256 and written as
     * lowercase hex, two digits per byte, then compared with the policy constant.
     */
    private static boolean trustedSigner(PackageInfo pack) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pack.signingInfo != null ?
                pack.signingInfo.getApkContentsSigners() : pack.signatures;
        if (signatures == null || signatures.length != 1) return false;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
        StringBuilder text = new StringBuilder();
        for (byte item : digest) text.append(String.format(Locale.ROOT, "%02x", item & 255));
        return HandheldScannerPolicy.CERT_SHA256.equals(text.toString());
    }

    /**
     * Returns null for absent, blank or non-integer values; "2" gives 2, but " 2" gives null
     * because Integer.valueOf does not trim.
     */
    private static Integer readSetting(Context context, String name) {
        String value = readTextSetting(context, name);
        try { return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value); }
        catch (NumberFormatException ignored) { return null; }
    }

    private static String readTextSetting(Context context, String name) {
        // Reads from Settings.System and returns null if the read throws.
        try { return Settings.System.getString(context.getContentResolver(), name); }
        catch (RuntimeException ignored) { return null; }
    }

    private void release(String reason) {
        Context context = registeredContext;
        BroadcastReceiver oldReceiver = receiver;
        UniJSCallback oldListener = listener;
        // Fields are cleared before unregistering and notifying, so a callback that re-enters sees
        // no registration.
        registeredContext = null; receiver = null; listener = null;
        // IllegalArgumentException, thrown when the receiver is not registered, is ignored.
        if (context != null && oldReceiver != null) try { context.unregisterReceiver(oldReceiver); } catch (IllegalArgumentException ignored) { }
        if (oldListener != null) try {
            // Only REGISTRATION_FAILED and INVALID_SCAN_BROADCAST are reported as "error"; every
            // other reason is "stopped".
            oldListener.invoke(event("REGISTRATION_FAILED".equals(reason) || "INVALID_SCAN_BROADCAST".equals(reason) ? "error" : "stopped", reason, null));
        } catch (RuntimeException ignored) { }
    }

    private static JSONObject event(String type, String code, String content) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("source", "olc");
        // The code and content keys are left out when null rather than set to null.
        if (code != null) event.put("code", code);
        if (content != null) event.put("content", content);
        return event;
    }

    private static boolean disabled(int state) {
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER ||
                state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }
}
