/*
 * Bridges a uni-app JS call to the LarkSSOEntryActivity flow. larkLogin checks its input, stores
 * the JS callback in a static field and starts the activity. The activity later calls
 * deliverResult, which takes the stored callback, clears the field and sends one JSON result. The
 * field is static and is reset only on delivery or a failed launch, so at most one login is in
 * flight across all module instances.
 */
package com.meltatec.mpm.shell;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 飞书单点登录原生模块桥接层。
 *
 * <p>职责：
 * <ol>
 *   <li>JS 调 {@code larkLogin({appId}, cb)}：保存回调，拉起 {@link LarkSSOEntryActivity}。</li>
 *   <li>{@code LarkSSOEntryActivity} 拿到授权结果后回调 {@link #deliverResult}，
 *       由本模块组装 {@code {success, authCode, codeVerifier, cancelled, errorCode}} 回送 JS。</li>
 * </ol>
 */
public class LarkSSOUniModule extends UniModule {
    private static final String TAG = "LarkSSOUniModule";

    /** 通用失败错误码（未单独约定的异常） */
    private static final int ERR_GENERIC = -100;

    /**
     * 当前进行中的授权回调。授权结果异步到达，需在 JS 调用与 Activity 结果之间持有。
     * 静态持有+单次分发，重复点击时拒绝新调用。
     */
    private static UniJSCallback sPendingCallback;

    /**
     * JS 调 larkLogin({appId}, callback)
     *
     * @param params JS 传入参数，必须含 {@code appId}（飞书 appId）
     * @param callback 回送 {success, authCode, codeVerifier, cancelled, errorCode}
     */
    @UniJSMethod(uiThread = true)
    public void larkLogin(JSONObject params, UniJSCallback callback) {
        String appId = params != null ? params.getString("appId") : null;
        if (TextUtils.isEmpty(appId)) {
            replyError(callback, "缺少 appId");
            return;
        }
        // The entry activity is started from an Activity context; any other context type gets an
        // error reply instead.
        Activity activity = (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity)
                ? (Activity) mUniSDKInstance.getContext() : null;
        if (activity == null) {
            replyError(callback, "Activity 不可用");
            return;
        }
        if (sPendingCallback != null) {
            replyError(callback, "飞书登录进行中，请勿重复点击");
            return;
        }
        // Stored before startActivity so the activity's result finds it; set back to null if the
        // launch throws, so the next attempt is not refused.
        sPendingCallback = callback;
        try {
            Intent intent = new Intent(activity, LarkSSOEntryActivity.class);
            intent.putExtra(LarkSSOEntryActivity.EXTRA_APP_ID, appId);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "启动 LarkSSOEntryActivity 异常", e);
            sPendingCallback = null;
            replyError(callback, "拉起飞书授权异常: " + e.getMessage());
        }
    }

    /**
     * 由 {@link LarkSSOEntryActivity} 在授权结果到达时调用，回送 JS。单次分发（取走即清空）。
     */
    public static void deliverResult(boolean success, String authCode, String codeVerifier,
                                     boolean cancelled, int errorCode, String message) {
        UniJSCallback callback = sPendingCallback;
        // Cleared before the null check, so a second report, such as finishWith followed by
        // onDestroy, finds nothing and returns without invoking JS.
        sPendingCallback = null;
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("cancelled", cancelled);
        result.put("errorCode", errorCode);
        // Null values are left out instead of sent as null, so a failure result carries only
        // success, cancelled, errorCode and sometimes message.
        if (authCode != null) {
            result.put("authCode", authCode);
        }
        if (codeVerifier != null) {
            result.put("codeVerifier", codeVerifier);
        }
        if (message != null) {
            result.put("message", message);
        }
        callback.invoke(result);
    }

    /**
     * Used for failures before any activity starts; it leaves sPendingCallback as it is.
     */
    private void replyError(UniJSCallback callback, String message) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("cancelled", false);
        result.put("errorCode", ERR_GENERIC);
        result.put("message", message);
        callback.invoke(result);
    }
}
