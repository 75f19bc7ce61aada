/*
 * Bridges a uni-app JS call to a native map-picking Activity and sends one result map back to JS.
 * openSystemMap rejects a second open request, stores the callback and a static self-reference,
 * arms a 240-second timeout on the main looper, and starts MapPickerActivity for a result. The
 * result arrives through the static onMapPickerResult, which forwards it to the stored instance.
 * The timeout, a received result, a launch failure and Activity destruction each end in cleanup,
 * which clears the flag, timer, callback and static reference so that a new request is accepted.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 原生地图选点桥接模块
 *
 * 功能：提供 openSystemMap 方法，打开原生地图选点页面
 * 超时：打开MapPickerActivity后设置240秒兜底超时
 */
public class MapBridge extends UniModule {

    private static final String TAG = "MapBridge";

    /**
     * 地图选点请求码
     */
    public static final int REQUEST_CODE_MAP_PICKER = 2001;

    /**
     * 超时时间（毫秒）- 240秒
     */
    private static final int TIMEOUT_MS = 240_000;

    /**
     * 主线程Handler - 用于延迟执行超时任务
     */
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * 当前回调
     */
    private UniJSCallback mCurrentCallback = null;

    /**
     * 当前实例引用（静态 - 用于onMapPickerResult()静态回调）
     */
    private static MapBridge sInstance = null;

    /**
     * 地图选点页面是否已打开（业务并发控制 - 防止重复请求）
     */
    private boolean isMapPickerOpened = false;

    /**
     * 超时执行任务（用于取消）
     */
    private Runnable mTimeoutRunnable = null;

    /**
     * 打开原生地图选点页面
     *
     * @param params {JSONObject} 可包含 action、center、keyword
     * @param callback {UniJSCallback} JS回调函数
     */
    @UniJSMethod(uiThread = false)
    public void openSystemMap(JSONObject params, UniJSCallback callback) {
        Log.i(TAG, "[MapBridge] 收到地图选点请求: " + params.toString());

        try {
            // 0. 并发控制：防止重复请求
            if (isMapPickerOpened) {
                Log.w(TAG, "[MapBridge] ⚠️ 地图选点已打开，忽略重复请求");
                // The new caller gets an ALREADY_OPENED error while the first request stays
                // pending; its stored callback and armed timer are left untouched.
                sendErrorResponse(callback, "ERROR.MAP.ALREADY_OPENED",
                    "地图选点已打开", "concurrent_request");
                return;
            }

            // The flag is set before any step that can fail, so every failure path below must call
            // cleanup to release it again.
            isMapPickerOpened = true;
            Log.i(TAG, "[MapBridge] ✅ 设置isMapPickerOpened = true");

            // 1. 保存回调引用
            mCurrentCallback = callback;
            // onMapPickerResult finds this instance through this static reference; because it is
            // static, it holds whichever instance opened the picker most recently.
            sInstance = this;

            // 2. 解析参数
            String action = params.optString("action", "select");
            // center is optional; when it is absent, lat and lng stay 0 and coordType stays gcj02,
            // and these defaults are passed to the Activity as extras unchanged.
            JSONObject center = params.optJSONObject("center");
            String keyword = params.optString("keyword", "");

            Log.i(TAG, "[MapBridge] 参数解析: action=" + action +
                    ", center=" + center + ", keyword=" + keyword);

            // 3. 提取中心坐标
            double lat = 0;
            double lng = 0;
            String coordType = "gcj02";  // 默认GCJ02

            if (center != null) {
                lat = center.optDouble("lat", 0);
                lng = center.optDouble("lng", 0);
                coordType = center.optString("coordType", "gcj02");

                Log.i(TAG, "[MapBridge] 中心坐标: lat=" + lat + ", lng=" + lng +
                        ", coordType=" + coordType);
            } else {
                Log.i(TAG, "[MapBridge] 未提供中心坐标，将使用默认定位");
            }

            // 4. 设置超时（240秒 - 兜底）
            mTimeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "[MapBridge] ⏰ 地图选点兜底超时(240秒)");
                    cleanup();
                    sendErrorResponse(callback, "ERROR.MAP.TIMEOUT", "地图选点超时", "timeout");
                }
            };
            // The timer is armed before the Activity is fetched, so the no-activity and exception
            // paths rely on cleanup to remove it.
            mTimeoutHandler.postDelayed(mTimeoutRunnable, TIMEOUT_MS);
            Log.i(TAG, "[MapBridge] ⏱️ 已设置兜底超时定时器: 240秒");

            // 5. 通过uni-app SDK获取Activity
            Activity activity = (Activity) mUniSDKInstance.getContext();
            if (activity == null) {
                Log.e(TAG, "[MapBridge] ❌ 无法获取Activity实例");
                cleanup();
                sendErrorResponse(callback, "ERROR.MAP.OPEN_FAILED", "无法打开地图选点", "no_activity");
                return;
            }

            // 6. 启动地图选点Activity
            Intent intent = new Intent(activity, MapPickerActivity.class);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("coordType", coordType);
            intent.putExtra("keyword", keyword);
            intent.putExtra("action", action);

            // The picker's outcome comes back later with request code 2001 through the Activity
            // result, not here; on a successful launch this method returns without invoking the
            // callback.
            activity.startActivityForResult(intent, REQUEST_CODE_MAP_PICKER);

            Log.i(TAG, "[MapBridge] ✅ 地图选点Activity已启动");

        } catch (Exception e) {
            Log.e(TAG, "[MapBridge] ❌ 打开地图选点异常: " + e.getMessage(), e);
            cleanup();
            sendErrorResponse(callback, "ERROR.MAP.OPEN_FAILED", "打开地图选点异常", "unknown");
        }
    }

    /**
     * Activity返回结果回调（静态方法）
     *
     * @param data Activity返回的Intent数据
     */
    public static void onMapPickerResult(Intent data) {
        // sInstance is null when no request is pending, including after a timeout has already
        // answered JS; a late result is then dropped, so that request is not answered twice.
        if (sInstance == null) {
            Log.w(TAG, "[MapBridge] ⚠️ sInstance为null，无法处理返回结果");
            return;
        }

        sInstance.handleMapPickerResult(data);
    }

    /**
     * 处理地图选点结果（实例方法）
     *
     * @param data Activity返回的Intent数据
     */
    private void handleMapPickerResult(Intent data) {
        Log.i(TAG, "[MapBridge] 收到地图选点结果");

        // 1. 取消超时定时器
        if (mTimeoutRunnable != null) {
            // The timer is removed first so the timeout cannot fire and send a second reply while
            // the result is being built.
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
            Log.d(TAG, "[MapBridge] ✅ 超时定时器已取消");
        }

        try {
            // 2. 检查结果状态
            boolean success = data.getBooleanExtra("success", false);
            boolean canceled = data.getBooleanExtra("canceled", false);

            // 3. 构建返回数据
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("success", success);

            if (success) {
                // 成功：返回选点数据
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("name", data.getStringExtra("name"));
                dataMap.put("address", data.getStringExtra("address"));

                // 坐标对象
                Map<String, Object> location = new HashMap<>();
                location.put("lat", data.getDoubleExtra("lat", 0));
                location.put("lng", data.getDoubleExtra("lng", 0));
                location.put("coordType", data.getStringExtra("coordType"));
                dataMap.put("location", location);

                dataMap.put("platform", data.getStringExtra("platform"));
                dataMap.put("provider", data.getStringExtra("provider"));
                // The current time is used when the picker supplied no timestamp; lat and lng
                // above fall back to 0 in the same way.
                dataMap.put("timestamp", data.getLongExtra("timestamp", System.currentTimeMillis()));

                resultMap.put("data", dataMap);

                Log.i(TAG, "[MapBridge] ✅ 返回成功结果");

            } else if (canceled) {
                // 用户取消
                resultMap.put("canceled", true);

                // Cancellation and failure share this error shape with success false; a
                // cancellation differs only by the extra canceled flag, which lets JS tell a user
                // dismissal from a failure.
                Map<String, Object> error = new HashMap<>();
                error.put("code", data.getStringExtra("errorCode"));
                error.put("message", data.getStringExtra("errorMessage"));
                error.put("reason", data.getStringExtra("errorReason"));

                resultMap.put("error", error);

                Log.i(TAG, "[MapBridge] ℹ️ 返回取消结果");

            } else {
                // 失败
                Map<String, Object> error = new HashMap<>();
                error.put("code", data.getStringExtra("errorCode"));
                error.put("message", data.getStringExtra("errorMessage"));
                error.put("reason", data.getStringExtra("errorReason"));

                resultMap.put("error", error);

                Log.i(TAG, "[MapBridge] ⚠️ 返回错误结果");
            }

            // 4. 返回给JS端
            if (mCurrentCallback != null) {
                mCurrentCallback.invoke(resultMap);
            } else {
                Log.w(TAG, "[MapBridge] ⚠️ callback为null，无法返回结果");
            }

        } catch (Exception e) {
            // If reading the Intent throws, for example when it is null, the catch only logs: JS
            // gets no reply, but the cleanup below still runs and frees the picker for the next
            // request.
            Log.e(TAG, "[MapBridge] ❌ 处理返回结果异常: " + e.getMessage(), e);
        }

        // 5. 清除资源
        cleanup();
    }

    /**
     * 清理资源
     */
    private void cleanup() {
        Log.d(TAG, "[MapBridge] 🧹 开始清理资源...");

        // 重置并发控制标志
        isMapPickerOpened = false;
        Log.d(TAG, "[MapBridge] ✅ isMapPickerOpened = false");

        // 取消超时定时器
        if (mTimeoutRunnable != null) {
            mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
            Log.d(TAG, "[MapBridge] ✅ 超时定时器已清除");
        }

        // 清除回调引用
        mCurrentCallback = null;
        // Clearing the static reference makes any later onMapPickerResult a no-op until
        // openSystemMap sets it again.
        sInstance = null;
        Log.d(TAG, "[MapBridge] ✅ callback和实例引用已清除");

        Log.d(TAG, "[MapBridge] ✅ 资源清理完成");
    }

    /**
     * 发送错误响应
     *
     * @param callback JS回调函数
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @param errorReason 错误原因
     */
    private void sendErrorResponse(UniJSCallback callback, String errorCode,
                                  String errorMessage, String errorReason) {
        // The map built here has the same shape as the failure branch of handleMapPickerResult.
        // Callers pass the callback explicitly because they run cleanup first, which has already
        // nulled mCurrentCallback.
        try {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("success", false);

            Map<String, Object> error = new HashMap<>();
            error.put("code", errorCode);
            error.put("message", errorMessage);
            error.put("reason", errorReason);

            resultMap.put("error", error);

            // A null callback only skips the invoke; the error is still logged.
            if (callback != null) {
                callback.invoke(resultMap);
            }

            Log.w(TAG, "[MapBridge] ⚠️ 返回错误: " + errorCode + " - " +
                    errorMessage + " (" + errorReason + ")");

        } catch (Exception e) {
            Log.e(TAG, "[MapBridge] ❌ 构建错误响应失败: " + e.getMessage(), e);
        }
    }

    /**
     * 生命周期：销毁时清除资源
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();

        try {
            // 清除所有Handler回调
            if (mTimeoutHandler != null) {
                // Passing null removes every pending post on this Handler, not just the timeout.
                // The cleanup that follows drops the pending JS callback without sending any
                // reply.
                mTimeoutHandler.removeCallbacksAndMessages(null);
            }

            cleanup();

            Log.i(TAG, "[MapBridge] 模块已销毁");
        } catch (Exception e) {
            Log.e(TAG, "[MapBridge] 清理资源异常: " + e.getMessage(), e);
        }
    }
}
