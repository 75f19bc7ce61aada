/*
 * Exposes two uni-app JS methods that record privacy consent at login through PrivacyManager. Each
 * reads the instance context, sets the agreed flag only when it is not yet set, and then asks
 * MPMApplication to initialize its SDKs. ensurePrivacyAfterLogin sets consent unconditionally and
 * sends nothing back. handleLoginWithPrivacy sets it only when the caller passes isAgreed, and
 * replies with the resulting state.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 登录拦截模块
 * 用于在用户登录时自动处理隐私同意状态
 */
public class LoginInterceptorModule extends UniModule {
    private static final String TAG = "LoginInterceptor";

    /**
     * 确保登录后隐私合规：未同意时自动设置隐私同意并触发SDK初始化
     */
    @UniJSMethod(uiThread = true)
    public void ensurePrivacyAfterLogin() {
        try {
            Context context = (mUniSDKInstance != null) ? mUniSDKInstance.getContext() : null;
            if (context == null) {
                Log.e(TAG, "ensurePrivacyAfterLogin: Context 不可用");
                return;
            }

            // 检查隐私状态
            boolean privacyAgreed = PrivacyManager.isPrivacyAgreed(context);

            // Checking first means a user who has already agreed does not trigger SDK
            // initialization again from this path.
            if (!privacyAgreed) {
                Log.i(TAG, "用户已登录，自动设置隐私同意");
                PrivacyManager.setPrivacyAgreed(context, true);

                // 通知Application初始化SDK
                Context appContext = context.getApplicationContext();
                // The init hook is called only on MPMApplication; with any other Application
                // class, consent is still saved but no SDK initialization starts here.
                if (appContext instanceof MPMApplication) {
                    ((MPMApplication) appContext).initSDKsAfterPrivacyConsent();
                    Log.i(TAG, "SDK初始化已触发（通过登录后处理）");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "登录后处理隐私同意失败: " + e.getMessage());
        }
    }

    /**
     * 登录时的隐私处理
     * 用户勾选同意时自动设置隐私同意状态，并回送当前隐私状态
     *
     * 参数：{ isAgreed: true }
     */
    @UniJSMethod(uiThread = true)
    public void handleLoginWithPrivacy(JSONObject options, UniJSCallback callback) {
        try {
            Context context = (mUniSDKInstance != null) ? mUniSDKInstance.getContext() : null;
            if (context == null) {
                Log.e(TAG, "handleLoginWithPrivacy: Context 不可用");
                if (callback != null) {
                    JSONObject res = new JSONObject();
                    res.put("success", false);
                    res.put("error", "Context 不可用");
                    callback.invoke(res);
                }
                return;
            }

            // 获取用户是否同意隐私的标志
            boolean isAgreed = options.getBooleanValue("isAgreed");

            // 如果用户勾选了同意，自动设置隐私同意状态
            if (isAgreed && !PrivacyManager.isPrivacyAgreed(context)) {
                Log.i(TAG, "用户勾选协议登录，自动设置隐私同意");
                PrivacyManager.setPrivacyAgreed(context, true);

                Context appContext = context.getApplicationContext();
                if (appContext instanceof MPMApplication) {
                    ((MPMApplication) appContext).initSDKsAfterPrivacyConsent();
                    Log.i(TAG, "SDK初始化已触发（通过登录拦截）");
                }
            }

            // 返回登录结果
            JSONObject res = new JSONObject();
            res.put("success", true);
            // Read back from PrivacyManager, so privacyAgreed is true for a user who agreed
            // earlier even when isAgreed is false now; success is true either way.
            res.put("privacyAgreed", PrivacyManager.isPrivacyAgreed(context));
            res.put("message", isAgreed ? "隐私已同意，可以继续登录" : "未同意隐私协议");

            if (callback != null) {
                callback.invoke(res);
            }
        } catch (Exception e) {
            Log.e(TAG, "处理登录隐私同意失败: " + e.getMessage());
            if (callback != null) {
                // Failure replies carry an error key, while the success reply uses message, so
                // callers should check success first.
                JSONObject res = new JSONObject();
                res.put("success", false);
                res.put("error", e.getMessage());
                callback.invoke(res);
            }
        }
    }
}
