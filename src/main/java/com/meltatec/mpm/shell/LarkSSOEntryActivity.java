/*
 * Runs one LarkSSO authorization and reports its outcome once to LarkSSOUniModule. A fresh launch,
 * with no saved state and no redirect link, calls startSSO, which hands a builder and a callback
 * to the SDK. A redirect link arriving through onCreate, onNewIntent or onActivityResult goes to
 * parseRedirect for the SDK to parse. Two flags are shared across these paths: ssoStarted keeps
 * one instance from starting a second authorization, and delivered makes finishWith and onDestroy
 * report at most once per instance.
 */
package com.meltatec.mpm.shell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.android.larksso.CallBackData;
import com.ss.android.larksso.IGetDataCallback;
import com.ss.android.larksso.LarkSSO;

import java.util.ArrayList;

/**
 * 飞书登录的入口 Activity。
 *
 * <p>职责：
 * <ol>
 *   <li>onCreate 拉起 {@code LarkSSO.startSSOVerify()}（跳飞书授权）。</li>
 *   <li>飞书回跳到达本类时交 {@code LarkSSO.parseIntent()} 解析，得到 authCode + codeVerifier。</li>
 *   <li>结果未交付就被销毁时，在 onDestroy 兜底报 cancelled，防 JS callback 悬空。</li>
 * </ol>
 */
public class LarkSSOEntryActivity extends Activity {
    private static final String TAG = "LarkSSOEntry";

    /** Intent extra 键：飞书 appId。 */
    public static final String EXTRA_APP_ID = "larksso_app_id";

    /** 用户取消授权的错误码。 */
    private static final int ERR_USER_CANCEL = -3;
    /**
     * Used for any failure without a more specific code: missing appId, empty code, a thrown
     * exception, or an SDK error code that is not a number.
     */
    private static final int ERR_GENERIC = -100;

    private boolean ssoStarted = false;
    /**
     * Set before the result is handed to the module, so a later finishWith or onDestroy on this
     * instance reports nothing.
     */
    private boolean delivered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 飞书回跳把本类作为入口重新创建时，intent data 是回调链接：此时只解析，不重新拉起 SSO。
        Uri data = getIntent() != null ? getIntent().getData() : null;
        // This check runs before the savedInstanceState test, so an instance created by the link
        // never starts an authorization of its own.
        if (isFeishuRedirect(data)) {
            parseRedirect(getIntent());
            return;
        }
        // Recreated (rotation, reclaim): the authorization started before is still in progress.
        if (savedInstanceState == null) {
            startSSO();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // 飞书回跳把本 Activity 顶到前台时走 onNewIntent，交 LarkSSO.parseIntent() 解析授权 code。
        parseRedirect(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 授权结果经 onActivityResult 送达时，同样交给 parseIntent 解析。
        if (data != null) {
            parseRedirect(data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 兜底：结果未交付就被销毁时按用户取消上报。Not when destroyed only to be recreated: the
        // authorization goes on and its result still comes back.
        if (!delivered && isFinishing()) {
            delivered = true;
            LarkSSOUniModule.deliverResult(false, null, null, true, ERR_USER_CANCEL, null);
        }
    }

    private void startSSO() {
        if (ssoStarted) {
            return;
        }
        ssoStarted = true;

        // The appId is the extra that LarkSSOUniModule.larkLogin puts on the launch intent; if it
        // is missing or empty, the activity ends at once with ERR_GENERIC.
        String appId = getIntent() != null ? getIntent().getStringExtra(EXTRA_APP_ID) : null;
        if (TextUtils.isEmpty(appId)) {
            finishWith(false, null, null, false, ERR_GENERIC, "缺少 appId");
            return;
        }

        try {
            ArrayList<String> scopeList = new ArrayList<>();
            scopeList.add("contact:user.base:readonly");
            scopeList.add("contact:user.phone:readonly");

            LarkSSO.Builder builder = new LarkSSO.Builder()
                    .setAppId(appId)
                    .setServer("Feishu")
                    .setChallengeMode(true)
                    .setScopeList(scopeList)
                    .setContext(this);

            LarkSSO.inst().startSSOVerify(builder, new IGetDataCallback() {
                @Override
                public void onSuccess(CallBackData data) {
                    // Success needs a non-empty code; null data or an empty code becomes
                    // ERR_GENERIC, so JS never gets success without an authCode.
                    if (data != null && !TextUtils.isEmpty(data.code)) {
                        finishWith(true, data.code, data.codeVerifier, false, 0, null);
                    } else {
                        finishWith(false, null, null, false, ERR_GENERIC, "授权返回空 code");
                    }
                }

                @Override
                public void onError(CallBackData data) {
                    // The error's code field is read as a number: "-3" gives ERR_USER_CANCEL and
                    // marks the result cancelled, while null or "abc" falls back to ERR_GENERIC.
                    int errorCode = parseIntOr(data != null ? data.code : null, ERR_GENERIC);
                    Log.w(TAG, "飞书授权失败 errorCode=" + errorCode);
                    finishWith(false, null, null, errorCode == ERR_USER_CANCEL, errorCode, null);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "拉起飞书授权异常", e);
            finishWith(false, null, null, false, ERR_GENERIC, "拉起飞书授权异常: " + e.getMessage());
        }
    }

    private void parseRedirect(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        Log.i(TAG, "飞书回跳到达 LarkSSOEntryActivity uri=" + uri);
        if (!isFeishuRedirect(uri)) {
            // 非飞书授权回调 URI，忽略。
            return;
        }
        try {
            LarkSSO.inst().parseIntent(this, intent);
            // 清 data，避免重复解析。
            intent.setData(null);
            // An instance that started no authorization (made by the link, or recreated) has no
            // result of its own: the authorization's callback delivered it, so this one only closes.
            if (!ssoStarted) {
                delivered = true;
                finish();
            }
        } catch (Exception e) {
            // 解析异常仅记录。
            Log.w(TAG, "parseIntent 异常: " + e.getMessage());
        }
    }

    private static boolean isFeishuRedirect(Uri uri) {
        // Only the host is compared, so any scheme with host "oauth" counts as a redirect; a null
        // uri gives false.
        return uri != null && "oauth".equals(uri.getHost());
    }

    private void finishWith(boolean success, String authCode, String codeVerifier,
                            boolean cancelled, int errorCode, String message) {
        if (delivered) {
            return;
        }
        delivered = true;
        // The module is told before finish(), so delivered is already true when onDestroy checks
        // it and no cancel follows.
        LarkSSOUniModule.deliverResult(success, authCode, codeVerifier, cancelled, errorCode, message);
        finish();
    }

    private static int parseIntOr(String s, int fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            // trim lets " -3 " parse as -3; text that is not a number, or a value outside int
            // range, gives the fallback.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
