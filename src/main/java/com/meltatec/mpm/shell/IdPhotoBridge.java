/*
 * Lets the UniApp JS side open IdPhotoActivity for a photo and get one JSON-string reply per
 * request. openIdPhoto rejects a call while another is pending, then stores the callback and reads
 * parameters from a Map. It requires token and baseUrl, arms a 28-second main-thread timeout and
 * starts the activity for result. onActivityResult matches the request code and turns the returned
 * extras into a success or error object. The pending flag, stored callback and timeout task are
 * shared by these paths, and cleanup resets the flag and cancels the timeout on each exit.
 */
package com.meltatec.mpm.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证件照拍摄桥接模块
 * 负责调用IdPhotoActivity并返回结果
 *
 * 功能说明：
 * 1. 从UniApp接收证件照拍摄请求
 * 2. 调用IdPhotoActivity进行拍摄和上传
 * 3. 接收Activity返回的结果并回调给UniApp
 *
 * 业务逻辑：
 * - 支持超时控制（28秒）
 * - 拍摄参数：quality（图片质量）、requestId（请求ID）
 * - 认证参数：token、memberId、orgId、baseUrl
 */
public class IdPhotoBridge extends UniModule {

    private static final String TAG = "IdPhotoBridge";

    /** Activity请求码 */
    public static final int REQUEST_CODE_IDPHOTO = 3001;

    /** 超时时间（毫秒）- 28秒 */
    private static final int TIMEOUT_MS = 28000;

    /** 超时处理Handler */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    /** 当前回调 */
    private UniJSCallback mCurrentCallback = null;

    /** 是否已经打开证件照拍摄 */
    private boolean isIdPhotoOpened = false;

    /** 超时任务 */
    private Runnable mTimeoutRunnable = null;

    /**
     * 打开证件照拍摄
     *
     * @param params 参数：
     *   - quality: 图片质量
     *   - requestId: 请求ID（用于跟踪）
     *   - token: 认证令牌
     *   - memberId: 成员ID
     *   - orgId: 组织ID
     *   - scene: 场景
     *   - baseUrl: 后端地址
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void openIdPhoto(Object params, final UniJSCallback callback) {
        // 日志：输出请求信息（仅记录参数名，避免把token写入日志）
        Log.i(TAG, "[IdPhotoBridge] 📥 参数类型: " + (params != null ? params.getClass().getName() : "null"));
        Log.i(TAG, "[IdPhotoBridge] 收到证件照拍摄请求: " + (params instanceof Map
                ? ((Map<?, ?>) params).keySet().toString()
                : (params != null ? params.getClass().getName() : "null")));

        // Unexpected exceptions below, such as the Activity cast failing when the context is not
        // an Activity, reach the final catch, which resets state and replies OPEN_FAILED.
        try {
            // 1. 防止重复调用
            if (isIdPhotoOpened) {
                Log.w(TAG, "[IdPhotoBridge] ⚠️ 证件照拍摄已打开，忽略重复请求");
                // The rejected call's own callback gets this error; the pending request's stored
                // callback and timer stay untouched because the return comes before they are
                // replaced.
                sendErrorResponse(callback, "ERROR.IDPHOTO.ALREADY_OPENED",
                    "证件照拍摄已打开", "concurrent_request");
                return;
            }
            // Set before any validation, so each later failure path must call cleanup, or all
            // following calls would be rejected as concurrent.
            isIdPhotoOpened = true;
            Log.i(TAG, "[IdPhotoBridge] ✅ 设置isIdPhotoOpened = true");

            // 2. 保存回调
            mCurrentCallback = callback;

            // 3. 解析参数
            String quality = "high";
            // Default is time-based, e.g. idphoto_ followed by the current epoch milliseconds; a
            // requestId in params replaces it.
            String requestId = "idphoto_" + System.currentTimeMillis();
            String memberId = "";
            String orgId = "";
            String scene = "CERT_PHOTO_SETTING";
            String token = "";
            String baseUrl = "";

            if (params != null) {
                // The cast throws ClassCastException only when params is not a Map; then every
                // default stays, token and baseUrl remain empty, and the check below replies
                // AUTH_FAILED.
                try {
                    // 参数按Map解析
                    Map<String, Object> paramMap = (Map<String, Object>) params;

                    // getStringFromMap converts any non-null value with toString, so a numeric
                    // memberId such as 42 becomes "42"; missing keys take the default.
                    quality = getStringFromMap(paramMap, "quality", "high");
                    requestId = getStringFromMap(paramMap, "requestId", requestId);
                    memberId = getStringFromMap(paramMap, "memberId", "");
                    orgId = getStringFromMap(paramMap, "orgId", "");
                    scene = getStringFromMap(paramMap, "scene", "CERT_PHOTO_SETTING");
                    token = getStringFromMap(paramMap, "token", "");
                    baseUrl = getStringFromMap(paramMap, "baseUrl", "");

                    Log.i(TAG, "[IdPhotoBridge] 参数解析: quality=" + quality + ", requestId=" + requestId);
                    Log.i(TAG, "[IdPhotoBridge] 非敏感参数: memberId=" + memberId + ", orgId=" + orgId + ", scene=" + scene);
                    Log.i(TAG, "[IdPhotoBridge] 🔐 敏感参数: token存在=" + !token.isEmpty() + ", baseUrl存在=" + !baseUrl.isEmpty());
                } catch (ClassCastException e) {
                    Log.w(TAG, "[IdPhotoBridge] ⚠️ 参数类型转换失败，使用默认值: " + e.getMessage());
                }
            }

            // 4. 验证必要参数
            if (token.isEmpty() || baseUrl.isEmpty()) {
                Log.e(TAG, "[IdPhotoBridge] ❌ token或baseUrl为空");
                // Needed because the flag is already set; no timer exists yet, so this only clears
                // the flag.
                cleanup();
                sendErrorResponse(callback, "ERROR.IDPHOTO.AUTH_FAILED",
                    "获取认证信息失败", "token_or_baseUrl_not_available");
                return;
            }

            // 5. 启动超时定时器
            long startTime = System.currentTimeMillis();
            // This captures the callback of this call. On timeout, cleanup() clears the flag, so a
            // new request can start even if IdPhotoActivity is still open; the stored callback is
            // cleared too, so a late result of this request reaches no caller.
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "[IdPhotoBridge] ⏰ 证件照拍摄超时(28秒)");
                    cleanup();
                    mCurrentCallback = null;
                    // Replies through the callback captured for this call, since mCurrentCallback
                    // was just cleared.
                    sendErrorResponse(callback, "ERROR.IDPHOTO.TIMEOUT",
                        "证件照拍摄超时", "timeout");
                }
            };
            // Runs on the main looper, the same thread as these UI-thread module calls; cleanup's
            // removeCallbacks cancels it on any earlier exit.
            mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);
            Log.i(TAG, "[IdPhotoBridge] ⏱️ 已设置28秒超时定时器");

            // 6. 获取Activity实例
            Activity activity = (Activity) mUniSDKInstance.getContext();
            if (activity == null) {
                Log.e(TAG, "[IdPhotoBridge] ❌ 无法获取Activity实例");
                // The timer is already armed at this point, so cleanup here also cancels it.
                cleanup();
                sendErrorResponse(callback, "ERROR.IDPHOTO.OPEN_FAILED",
                    "无法打开证件照拍摄", "no_activity");
                return;
            }

            // 7. 创建Intent并启动IdPhotoActivity
            Intent intent = new Intent(activity, IdPhotoActivity.class);
            intent.putExtra("quality", quality);
            intent.putExtra("requestId", requestId);
            // fromId is a fixed value, not taken from the caller's parameters.
            intent.putExtra("fromId", "idphoto_bridge");
            intent.putExtra("token", token);
            intent.putExtra("memberId", memberId);
            intent.putExtra("orgId", orgId);
            intent.putExtra("baseUrl", baseUrl);

            // The result returns through onActivityResult with REQUEST_CODE_IDPHOTO; the timer
            // stays armed until then.
            activity.startActivityForResult(intent, REQUEST_CODE_IDPHOTO);
            Log.i(TAG, "[IdPhotoBridge] ✅ 证件照拍摄Activity已启动");

        } catch (Exception e) {
            Log.e(TAG, "[IdPhotoBridge] ❌ 打开证件照拍摄异常: " + e.getMessage(), e);
            cleanup();
            sendErrorResponse(callback, "ERROR.IDPHOTO.OPEN_FAILED",
                "打开证件照拍摄异常", "unknown");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "[IdPhotoBridge] onActivityResult: requestCode=" + requestCode +
            ", resultCode=" + resultCode +
            ", hasData=" + (data != null));

        // Results with any other request code are ignored without touching the shared state.
        if (requestCode == REQUEST_CODE_IDPHOTO) {
            // Cleanup comes first, so the timeout cannot fire once a result has arrived, and the
            // flag is freed even if building or sending the reply fails below.
            try {
                // 清理资源
                cleanup();

                // 检查回调有效性
                if (mCurrentCallback == null) {
                    // Null here means the timeout already replied, the module was destroyed, or no
                    // request was pending; the late result is dropped.
                    Log.e(TAG, "[IdPhotoBridge] ❌ 回调为null，无法返回结果");
                    return;
                }

                // 构造响应数据
                JSONObject response = new JSONObject();

                // RESULT_OK with data is decided by the success extra; RESULT_OK without data, or
                // any other result code, goes to the cancel branch.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // 拍摄成功（可能上传成功或失败，由data.success决定）
                    boolean success = data.getBooleanExtra("success", false);
                    response.put("success", success);

                    if (success) {
                        // 成功：优先读取uploadResult（包含完整的OSS信息）
                        String uploadResultJson = data.getStringExtra("uploadResult");

                        // A non-empty uploadResult is embedded as a parsed object; if it is
                        // missing, empty or invalid JSON, data is built from the ossUrl, timestamp
                        // and platform extras instead.
                        if (uploadResultJson != null && !uploadResultJson.isEmpty()) {
                            // 包含完整OSS信息
                            try {
                                JSONObject uploadResultObj = new JSONObject(uploadResultJson);
                                response.put("data", uploadResultObj);

                                Log.i(TAG, "[IdPhotoBridge] ✅ 拍摄成功");
                                Log.i(TAG, "[IdPhotoBridge] ossUrl: " + uploadResultObj.optString("ossUrl", ""));
                                Log.i(TAG, "[IdPhotoBridge] ossKey: " + uploadResultObj.optString("ossKey", ""));
                                Log.i(TAG, "[IdPhotoBridge] fileSize: " + uploadResultObj.optString("fileSize", ""));
                                Log.i(TAG, "[IdPhotoBridge] 📦 Response构造完成: " + response.toString());
                            } catch (JSONException parseError) {
                                Log.e(TAG, "[IdPhotoBridge] ❌ 解析uploadResult失败，回退到仅返回ossUrl", parseError);
                                // 降级处理：仅返回ossUrl
                                JSONObject dataObj = new JSONObject();
                                dataObj.put("ossUrl", data.getStringExtra("ossUrl"));
                                // A missing timestamp extra defaults to the current time.
                                dataObj.put("timestamp", data.getLongExtra("timestamp", System.currentTimeMillis()));
                                dataObj.put("platform", data.getStringExtra("platform"));
                                response.put("data", dataObj);
                            }
                        } else {
                            // 降级处理：仅返回ossUrl（向后兼容）
                            JSONObject dataObj = new JSONObject();
                            dataObj.put("ossUrl", data.getStringExtra("ossUrl"));
                            dataObj.put("timestamp", data.getLongExtra("timestamp", System.currentTimeMillis()));
                            dataObj.put("platform", data.getStringExtra("platform"));
                            response.put("data", dataObj);
                            Log.w(TAG, "[IdPhotoBridge] ⚠️ 未找到uploadResult，使用向后兼容模式");
                        }
                    } else {
                        // 失败
                        JSONObject errorObj = new JSONObject();
                        // If the activity supplied no errorCode or errorMessage, org.json's put
                        // with a null value leaves that key out.
                        errorObj.put("code", data.getStringExtra("errorCode"));
                        errorObj.put("message", data.getStringExtra("errorMessage"));
                        errorObj.put("timestamp", data.getLongExtra("timestamp", System.currentTimeMillis()));
                        response.put("error", errorObj);

                        Log.e(TAG, "[IdPhotoBridge] ❌ 拍摄失败: " + data.getStringExtra("errorCode"));
                    }
                } else {
                    // 用户取消或失败
                    response.put("success", false);

                    JSONObject errorObj = new JSONObject();
                    // Without data the reply is a fixed USER_CANCELED error; with data but a
                    // non-OK result, the activity's own error extras are used.
                    errorObj.put("code", data != null ? data.getStringExtra("errorCode") : "ERROR.IDPHOTO.USER_CANCELED");
                    errorObj.put("message", data != null ? data.getStringExtra("errorMessage") : "用户取消拍照");
                    errorObj.put("timestamp", System.currentTimeMillis());
                    response.put("error", errorObj);

                    Log.w(TAG, "[IdPhotoBridge] ⚠️ 拍摄被取消或失败");
                }

                // 使用invoke返回数据（单次回调）
                Log.i(TAG, "[IdPhotoBridge] 📤 准备调用callback.invoke");
                Log.i(TAG, "[IdPhotoBridge] 📤 Response内容: " + response.toString());
                Log.i(TAG, "[IdPhotoBridge] 📤 Callback对象: " + (mCurrentCallback != null ? "valid" : "null"));

                if (mCurrentCallback != null && response != null) {
                    // An exception from invoke is only logged; the callback is still cleared
                    // afterwards, so this request's callback is not reused.
                    try {
                        // 将JSONObject转换为字符串传递
                        String jsonString = response.toString();
                        // Results are sent as a JSON string, as sendErrorResponse sends its errors.
                        mCurrentCallback.invoke(jsonString);
                        Log.i(TAG, "[IdPhotoBridge] ✅ callback.invoke调用成功（JSON字符串）");
                        Log.i(TAG, "[IdPhotoBridge] 📦 传递的JSON字符串: " + jsonString);
                    } catch (Exception e) {
                        Log.e(TAG, "[IdPhotoBridge] ❌ callback.invoke调用异常: " + e.getMessage(), e);
                    }
                } else {
                    Log.e(TAG, "[IdPhotoBridge] ❌ callback或response为null: callback=" +
                        (mCurrentCallback != null) + ", response=" + (response != null));
                }

                // 清空回调
                mCurrentCallback = null;

            } catch (Exception e) {
                Log.e(TAG, "[IdPhotoBridge] ❌ 处理Activity返回结果异常: " + e.getMessage(), e);
                // JSONException from building the response lands here; the error goes to the
                // stored callback, and sendErrorResponse only logs if that is null.
                sendErrorResponse(mCurrentCallback, "ERROR.IDPHOTO.RESULT_PARSE_FAILED",
                    "结果解析失败", "parse_error");
                mCurrentCallback = null;
            }
        }
    }

    /**
     * 发送错误响应
     */
    private void sendErrorResponse(UniJSCallback callback, String errorCode, String errorMessage, String errorDetail) {
        try {
            // Callers may pass mCurrentCallback after it was cleared, so a null callback just logs
            // and returns.
            if (callback == null) {
                Log.w(TAG, "[IdPhotoBridge] ⚠️ 回调为null，无法发送错误响应");
                return;
            }

            // Same shape as onActivityResult errors, success false plus an error object, with an
            // added reason, e.g. reason timeout for ERROR.IDPHOTO.TIMEOUT.
            JSONObject response = new JSONObject();
            response.put("success", false);

            JSONObject errorObj = new JSONObject();
            errorObj.put("code", errorCode);
            errorObj.put("message", errorMessage);
            errorObj.put("reason", errorDetail);
            errorObj.put("timestamp", System.currentTimeMillis());

            response.put("error", errorObj);

            // 使用invoke返回错误（单次回调）；JSON字符串，与结果回调一致
            callback.invoke(response.toString());

            Log.e(TAG, "[IdPhotoBridge] 发送错误响应: " + errorCode + " - " + errorMessage);
        } catch (JSONException e) {
            Log.e(TAG, "[IdPhotoBridge] ❌ 构造错误响应失败", e);
        }
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        Log.i(TAG, "[IdPhotoBridge] 🧹 清理资源");

        // A second call finds mTimeoutRunnable null and only resets the flag, so every exit path
        // can call it without checking state first.
        if (mTimeoutRunnable != null && mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }

        // mCurrentCallback is left alone; the timeout clears it, while onActivityResult still
        // needs it after calling cleanup.
        isIdPhotoOpened = false;
        Log.i(TAG, "[IdPhotoBridge] ✅ 设置isIdPhotoOpened = false");
    }

    /**
     * 从Map中安全获取String值
     */
    private String getStringFromMap(Map<String, Object> map, String key, String defaultValue) {
        // Checking for null after containsKey means an explicit null value also yields the
        // default.
        if (map != null && map.containsKey(key)) {
            Object value = map.get(key);
            if (value != null) {
                return value.toString();
            }
        }
        return defaultValue;
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Cancels any pending timeout and drops the stored callback, so a pending request gets no
        // reply after the host activity is destroyed.
        cleanup();
        mCurrentCallback = null;
        Log.i(TAG, "[IdPhotoBridge] 模块已销毁");
    }
}
