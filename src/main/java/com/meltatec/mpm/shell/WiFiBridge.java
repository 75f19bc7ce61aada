/*
 * Exposes WiFi lookups to a uni-app JS layer: it reads the connected network's SSID and BSSID,
 * requests location permission, and pushes WiFi connect, disconnect and capability events to a
 * kept-alive callback. When permission is missing, getWiFiInfo and subscribeNetworkChange store
 * their arguments in the shared pending fields and call requestLocationPermission. A main-thread
 * Handler then polls every 500 ms until permission appears or 30 checks pass, and the stored
 * request is either replayed through the matching internal method or answered with a timeout
 * error. Every reply is built as a JSONObject and turned into nested Maps and Lists by jsonToMap
 * before it reaches a callback. Subscription state lives in the ConnectivityManager,
 * NetworkCallback and event callback fields, and onActivityDestroy stops polling and removes the
 * registration.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WiFi信息获取Bridge
 *
 * 基于UniAPP Native Plugin架构,通过JS Bridge对接WiFi信息获取功能
 * 核心功能:
 * - 获取当前连接的WiFi SSID和BSSID
 * - 申请定位权限(WIFI获取必需)
 * - 权限检查和状态返回
 * - 网络变更订阅与退订
 *
 * 技术要求:
 * - WiFi信息获取: 需要定位权限(ACCESS_FINE_LOCATION或ACCESS_COARSE_LOCATION)
 * - 隐私合规: 申请权限前检查PermissionHelper.checkPrivacyAgreed()
 * - 错误处理: 完备的异常处理和日志记录
 */
public class WiFiBridge extends UniModule {

    private static final String TAG = "WiFiBridge";

    // 超时时间(毫秒)
    private static final int DEFAULT_TIMEOUT_MS = 5000;

    // 权限申请重试相关常量
    private static final int MAX_PERMISSION_CHECK_COUNT = 30; // 最大检查次数(15秒)
    private static final int PERMISSION_CHECK_INTERVAL_MS = 500; // 检查间隔(毫秒)

    // 防抖机制：300ms内忽略重复事件
    private static final int DEBOUNCE_MS = 300;

    // 超时Handler
    private Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    // 待处理的WiFi信息获取请求
    private JSONObject pendingOptions = null;
    /**
     * Only one pending request is held. A getWiFiInfo or subscribeNetworkChange call made before
     * permission arrives replaces these fields, and startPermissionPolling replays whatever is
     * stored at the moment the grant is seen.
     */
    private UniJSCallback pendingCallback = null;
    private String pendingOperationType = null; // "GET_WIFI_INFO" 或 "SUBSCRIBE_NETWORK"

    // 权限申请重试计数器和Runnable
    private Runnable permissionCheckRunnable = null;
    /**
     * Counts failed checks in the current polling run. It is reset to 0 when polling starts and
     * when it stops.
     */
    private int permissionCheckCount = 0;

    // 网络变更监听相关
    private ConnectivityManager mConnectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * This is the JS callback that subscribeNetworkChangeInternal keeps alive, and every event
     * from handleNetworkChange is pushed to it with invokeAndKeepAlive. Unsubscribing leaves it
     * set. A new subscription replaces it, and only onActivityDestroy sets it to null.
     */
    private UniJSCallback mNetworkChangeCallback;
    private String mSubscriptionId; // 订阅ID
    private String mLastSSID = null; // 上次WiFi SSID
    private String mLastBSSID = null; // 上次WiFi BSSID
    /**
     * Starts at 0, so currentTime minus this value is far above 300 and the first event after
     * subscribing always passes the debounce check. unsubscribeNetworkChangeInternal resets it to
     * 0 again.
     */
    private long mLastChangeTime = 0; // 上次变更时间戳（防抖用）

    /**
     * JS Bridge方法: 获取WiFi信息
     *
     * 单次权限检查，权限未授予时保存pending请求并申请权限，
     * 确保在权限授予后才进行WiFi SSID/BSSID读取
     *
     * @param options WiFi信息获取参数
     * @param callback 回调函数(Promise模式)
     */
    @UniJSMethod(uiThread = false)
    public void getWiFiInfo(final JSONObject options, final UniJSCallback callback) {
        // Either answers at once through getWiFiInfoInternal or defers the answer. When deferred,
        // the request is parked in the pending fields, and the permission flow later decides
        // whether getWiFiInfoInternal runs or an error is sent to this same callback.
        Log.i(TAG, "[WiFiBridge] 收到WiFi信息获取请求: " + options.toString());

        try {
            // 单次权限检查，快速失败策略
            Context context = mUniSDKInstance.getContext();
            if (!checkLocationPermission(context)) {
                Log.w(TAG, "[WiFiBridge] 定位权限未授予，开始申请权限");

                // 保存pending请求，供权限授予后执行（只保存一次）
                pendingOptions = options;
                pendingCallback = callback;
                pendingOperationType = "GET_WIFI_INFO";

                // 申请权限（只调用一次）
                requestLocationPermission(new JSONObject(), new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        // requestLocationPermission replies with a Map. Its success is false when
                        // it refused before showing any dialog (privacy not agreed, no Activity,
                        // or an exception). It is true when the dialog was requested or permission
                        // turned out to be granted already. Only the true case starts polling; in
                        // the already-granted case the first poll, 500 ms later, finds the grant
                        // and replays the request.
                        if (!Boolean.TRUE.equals(((Map<?, ?>) data).get("success"))) {
                            answerRefusedRequest(callback, (Map<?, ?>) data);
                            return;
                        }
                        Log.d(TAG, "[WiFiBridge] 权限申请对话框已弹出，开始轮询检查权限状态");
                        // 启动轮询检查权限状态
                        startPermissionPolling();
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                        // 不需要保持回调
                    }
                });

                // 不在这里发送错误响应，等待权限检查完成后在startPermissionPolling中处理
                return;
            }

            // 权限已授予，直接执行WiFi信息获取
            getWiFiInfoInternal(options, callback);

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] ❌ WiFi信息获取请求处理异常: " + e.getMessage(), e);
            // Any exception from the permission check or the request setup is reported in the same
            // error shape as other failures, with code ERROR.WIFI.UNKNOWN and reason unknown.
            sendErrorResponse(callback, "ERROR.WIFI.UNKNOWN", "WiFi信息获取请求处理异常", "unknown");
        }
    }

    /**
     * 内部方法：执行实际的WiFi信息获取操作
     *
     * 校验SSID，防止'0x'假值，返回错误码而非本地占位符
     *
     * @param options WiFi信息获取参数
     * @param callback 回调函数
     */
    private void getWiFiInfoInternal(final JSONObject options, final UniJSCallback callback) {
        // Runs its checks in a fixed order and returns after the first failure: location switch
        // (Android 10 and up), WifiManager, ConnectivityManager, active network, WiFi transport,
        // WifiInfo, and then a usable SSID. It is reached directly when permission is already
        // held, or from the polling runnable on the main thread after a grant.
        try {
            Context context = mUniSDKInstance.getContext();

            // 第一步：检查定位开关状态 (Android 10+需要)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // A null LocationManager is not treated as an error. This check fails only when
                // the service exists and reports that location is switched off.
                if (locationManager != null && !locationManager.isLocationEnabled()) {
                    sendErrorResponse(callback, "ERROR.WIFI.LOCATION_OFF", "定位开关未开启", "location_off");
                    return;
                }
            }

            // 第二步：获取WifiManager
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                sendErrorResponse(callback, "ERROR.WIFI.UNAVAILABLE", "WiFi服务不可用", "service_unavailable");
                return;
            }

            // 第三步：检查网络类型是否为WiFi
            ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                sendErrorResponse(callback, "ERROR.WIFI.UNAVAILABLE", "网络服务不可用", "service_unavailable");
                return;
            }

            // Only the default network is inspected. If it is missing, if its capabilities are
            // null, or if it lacks WiFi transport, the request ends with not_wifi before
            // WifiManager is even read.
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                sendErrorResponse(callback, "ERROR.WIFI.NOT_WIFI", "当前未连接网络", "not_wifi");
                return;
            }

            NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                sendErrorResponse(callback, "ERROR.WIFI.NOT_WIFI", "当前未连接WiFi网络", "not_wifi");
                return;
            }

            // 第四步：获取WiFi连接信息
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                sendErrorResponse(callback, "ERROR.WIFI.UNAVAILABLE", "无法获取WiFi信息", "wifi_info_null");
                return;
            }

            // 第五步：获取SSID和BSSID
            String ssid = wifiInfo.getSSID();
            String bssid = wifiInfo.getBSSID();

            // 第六步：校验SSID
            if (ssid == null || ssid.equals("<unknown ssid>") || ssid.equals("0x")) {
                // Android can report a placeholder instead of the real name. Null and these
                // rejected values all map to ssid_unknown rather than being returned as a network
                // name.
                sendErrorResponse(callback, "ERROR.WIFI.UNAVAILABLE", "无法获取WiFi SSID", "ssid_unknown");
                return;
            }

            // 去除SSID的引号 (Android返回值可能带引号)
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                // Strips one pair of surrounding double quotes, so a raw value of Office in quotes
                // becomes Office. A name that lacks either the leading or the trailing quote is
                // returned unchanged.
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            // BSSID原样返回
            // 成功返回格式
            JSONObject result = buildSuccessResponse(ssid, bssid);

            Log.i(TAG, "[WiFiBridge] ✅ WiFi信息获取成功: SSID=" + ssid + ", BSSID=" + bssid);

            // 将JSONObject转换为Map给UniJSCallback
            Map<String, Object> resultMap = jsonToMap(result);
            // The callback receives plain Maps. The nested data object therefore arrives as a
            // nested Map, and a JSONObject.NULL BSSID arrives as a Java null.
            callback.invoke(resultMap);

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] ❌ WiFi信息获取失败: " + e.getMessage(), e);
            sendErrorResponse(callback, "ERROR.WIFI.UNKNOWN", "WiFi信息获取失败", "unknown");
        }
    }

    /**
     * JS Bridge方法: 订阅网络变更广播
     *
     * 监听网络状态变更(WiFi连接/断开/切换),实时推送给小程序
     *
     * @param options 订阅参数 {} (空对象)
     * @param callback 回调函数(JS Bridge标准APIResponse格式，持续回调)
     */
    @UniJSMethod(uiThread = false)
    public void subscribeNetworkChange(final JSONObject options, final UniJSCallback callback) {
        // Follows the same permission flow as getWiFiInfo but tags the pending request as
        // SUBSCRIBE_NETWORK. A later grant then makes the poller call
        // subscribeNetworkChangeInternal with this same callback.
        Log.i(TAG, "[WiFiBridge] 收到网络变更订阅请求");

        try {
            // 检查定位权限(网络变更监听依赖WiFi信息获取)
            Context context = mUniSDKInstance.getContext();
            if (!checkLocationPermission(context)) {
                Log.w(TAG, "[WiFiBridge] 定位权限未授予，开始申请权限");

                // 保存pending请求
                pendingOptions = options;
                pendingCallback = callback;
                pendingOperationType = "SUBSCRIBE_NETWORK";

                // 申请权限
                requestLocationPermission(new JSONObject(), new UniJSCallback() {
                    @Override
                    public void invoke(Object data) {
                        // A refusal clears the pending fields. Any poll already running from an
                        // earlier request then finds nothing to replay on a grant, and sends no
                        // timeout error.
                        if (!Boolean.TRUE.equals(((Map<?, ?>) data).get("success"))) {
                            answerRefusedRequest(callback, (Map<?, ?>) data);
                            return;
                        }
                        Log.d(TAG, "[WiFiBridge] 权限申请对话框已弹出，开始轮询检查权限状态");
                        startPermissionPolling();
                    }

                    @Override
                    public void invokeAndKeepAlive(Object data) {
                    }
                });

                return;
            }

            // 权限已授予，执行网络变更订阅
            subscribeNetworkChangeInternal(options, callback);

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] ❌ 网络变更订阅失败: " + e.getMessage(), e);
            sendErrorResponse(callback, "ERROR.WIFI.UNKNOWN", "网络变更订阅失败", "unknown");
        }
    }

    /**
     * 内部方法：执行实际的网络变更订阅操作
     *
     * @param options 订阅参数
     * @param callback 回调函数
     */
    private void subscribeNetworkChangeInternal(final JSONObject options, final UniJSCallback callback) {
        try {
            final Context context = mUniSDKInstance.getContext();

            // 如果已有订阅，先取消
            if (mNetworkCallback != null) {
                // Replaces rather than adds a registration. The previous NetworkCallback is
                // unregistered first, which also clears the cached SSID and the debounce time. The
                // new ID is sub_ followed by the current epoch milliseconds.
                unsubscribeNetworkChangeInternal();
            }

            // 生成订阅ID
            mSubscriptionId = "sub_" + System.currentTimeMillis();

            // 获取ConnectivityManager
            mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnectivityManager == null) {
                sendErrorResponse(callback, "ERROR.WIFI.UNAVAILABLE", "网络服务不可用", "service_unavailable");
                return;
            }

            // 保存回调
            mNetworkChangeCallback = callback;

            // 构建网络请求（仅监听WiFi网络）
            NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
            // The request matches only WiFi transports, so onAvailable and onLost fire for WiFi
            // networks rather than for every network change.
            requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            NetworkRequest request = requestBuilder.build();

            // 创建NetworkCallback
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                // All three callbacks go through handleNetworkChange, which applies the debounce.
                // A capabilities change that arrives within 300 ms of onAvailable is therefore
                // dropped, and the connect event is the only one sent.
                @Override
                public void onAvailable(Network network) {
                    Log.d(TAG, "[WiFiBridge] 网络可用: " + network);
                    handleNetworkChange("connect");
                }

                @Override
                public void onLost(Network network) {
                    Log.d(TAG, "[WiFiBridge] 网络断开: " + network);
                    handleNetworkChange("disconnect");
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    // 网络能力变更（包括WiFi切换）
                    Log.d(TAG, "[WiFiBridge] 网络能力变更");

                    // 检查是否为WiFi网络
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        handleNetworkChange("switch");
                    }
                }
            };

            // 注册NetworkCallback
            mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);

            Log.i(TAG, "[WiFiBridge] ✅ 网络变更订阅成功，subscriptionId: " + mSubscriptionId);

            // 返回成功响应
            JSONObject result = new JSONObject();
            // The first reply on the kept-alive callback is this confirmation, with subscriptionId
            // and status at the top level. Later events on the same callback carry success plus a
            // data object, so the JS side can tell them apart by whether data is present.
            result.put("success", true);
            result.put("subscriptionId", mSubscriptionId);
            result.put("status", "subscribed");
            result.put("timestamp", System.currentTimeMillis());

            // subscribeNetworkChange 用 invokeAndKeepAlive，保持回调可重复触发
            mNetworkChangeCallback.invokeAndKeepAlive(jsonToMap(result));

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] ❌ 网络变更订阅失败: " + e.getMessage(), e);
            sendErrorResponse(callback, "ERROR.WIFI.UNKNOWN", "网络变更订阅失败", "unknown");
        }
    }

    /**
     * JS Bridge方法: 取消网络变更订阅
     *
     * @param options 取消订阅参数 { subscriptionId: "xxx" } (可选)
     * @param callback 回调函数(JS Bridge标准APIResponse格式)
     */
    @UniJSMethod(uiThread = false)
    public void unsubscribeNetworkChange(final JSONObject options, final UniJSCallback callback) {
        Log.i(TAG, "[WiFiBridge] 收到网络变更退订请求");

        try {
            // 验证subscriptionId（如果提供）
            String requestedId = options.optString("subscriptionId", "");
            // An empty or missing subscriptionId unsubscribes whatever is active. A non-empty ID
            // must equal the current one, so after an unsubscribe (ID null) any explicit ID is
            // rejected as invalid_subscription_id.
            if (!requestedId.isEmpty() && !requestedId.equals(mSubscriptionId)) {
                sendErrorResponse(callback, "ERROR.WIFI.INVALID_PARAMS", "订阅ID不匹配", "invalid_subscription_id");
                return;
            }

            // 执行退订
            unsubscribeNetworkChangeInternal();

            Log.i(TAG, "[WiFiBridge] ✅ 网络变更退订成功");

            // 返回成功响应
            JSONObject result = new JSONObject();
            result.put("success", true);
            // mSubscriptionId is read into the reply before it is cleared below, so the response
            // echoes the ID that was just cancelled.
            result.put("subscriptionId", mSubscriptionId);
            result.put("status", "unsubscribed");
            result.put("timestamp", System.currentTimeMillis());

            // 将JSONObject转换为Map给UniJSCallback
            Map<String, Object> resultMap = jsonToMap(result);
            callback.invoke(resultMap);

            // 清理状态
            mSubscriptionId = null;

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] ❌ 网络变更退订失败: " + e.getMessage(), e);
            sendErrorResponse(callback, "ERROR.WIFI.UNKNOWN", "网络变更退订失败", "unknown");
        }
    }

    /**
     * 内部方法：取消网络变更监听
     *
     * 注销NetworkCallback并清理相关状态
     */
    private void unsubscribeNetworkChangeInternal() {
        try {
            if (mNetworkCallback != null && mConnectivityManager != null) {
                // The NetworkCallback is unregistered only when both fields are set. The cached
                // SSID, BSSID and debounce time are cleared even when nothing was registered, so
                // the next subscription starts with a fresh debounce window.
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
                mNetworkCallback = null;
                Log.d(TAG, "[WiFiBridge] NetworkCallback已注销");
            }

            // 清理缓存状态
            mLastSSID = null;
            mLastBSSID = null;
            mLastChangeTime = 0;

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] 注销NetworkCallback异常: " + e.getMessage(), e);
        }
    }

    /**
     * 处理网络变更事件
     *
     * 实现防抖机制（300ms内忽略重复事件）
     * WiFi服务不可用时不推送事件
     *
     * @param reason 变更原因 (connect/disconnect/switch)
     */
    private void handleNetworkChange(final String reason) {
        try {
            // Debounce example: an event at t=1000 is sent and recorded. One at t=1200 differs by
            // 200, which is below 300, so it is dropped without updating the time. One at t=1350
            // differs by 350 and is sent. A dropped event's reason is not kept, so a disconnect
            // within 300 ms of a connect is not pushed.
            long currentTime = System.currentTimeMillis();

            // 防抖机制：300ms内忽略重复事件
            if (currentTime - mLastChangeTime < DEBOUNCE_MS) {
                Log.d(TAG, "[WiFiBridge] 防抖: 忽略300ms内的重复事件");
                return;
            }

            // 获取当前WiFi信息
            Context context = mUniSDKInstance.getContext();
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                // Without a WifiManager the event is discarded and the debounce time stays
                // unchanged.
                return;
            }

            // networkType depends only on whether a usable SSID was read, not on the reason. For
            // example, a disconnect event whose WifiInfo still returns a valid name reports wifi.
            String networkType = "wifi"; // wifi | unknown
            Object ssidValue = null;

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String ssid = wifiInfo.getSSID();

                // 校验SSID（防止<unknown ssid>和0x假值）
                if (ssid != null && !ssid.equals("<unknown ssid>") && !ssid.equals("0x")) {
                    // 去除SSID的引号
                    if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    ssidValue = ssid;
                }
            }

            // 无法获取有效SSID时标记为unknown
            if (ssidValue == null) {
                networkType = "unknown";
            }

            // 更新缓存
            mLastSSID = ssidValue instanceof String ? (String) ssidValue : null;
            mLastBSSID = null;
            mLastChangeTime = currentTime;

            // 构建JS Bridge标准数据格式（确保字段一致性）
            // 包装在 data 字段中，与 getWiFiInfo 保持一致
            JSONObject eventData = new JSONObject();
            eventData.put("networkType", networkType);
            // JSONObject.NULL keeps the ssid key present when no name was read, and jsonToMap
            // later turns it into a Java null.
            eventData.put("ssid", ssidValue == null ? JSONObject.NULL : ssidValue);
            eventData.put("bssid", JSONObject.NULL); // 变更事件中不返回BSSID
            eventData.put("reason", reason);
            eventData.put("platform", "android");
            eventData.put("timestamp", currentTime);

            Log.i(TAG, "[WiFiBridge] 📡 网络变更事件: " + eventData.toString());

            // 回调推送（JS Bridge标准APIResponse格式，包装在 data 字段中）
            if (mNetworkChangeCallback != null) {
                // An event is pushed only when a callback is registered, but the cache and
                // debounce time above are updated either way.
                JSONObject response = new JSONObject();
                response.put("success", true);
                response.put("data", eventData);

                Map<String, Object> resultMap = jsonToMap(response);
                mNetworkChangeCallback.invokeAndKeepAlive(resultMap);
                Log.d(TAG, "[WiFiBridge] ✅ 网络变更事件已发送(包装格式)");
            }

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] 处理网络变更事件异常: " + e.getMessage(), e);
        }
    }

    /**
     * JS Bridge方法: 申请定位权限
     *
     * 这是WiFi信息获取的前置必需步骤
     *
     * 要求:
     * - 调用前检查PermissionHelper.checkPrivacyAgreed()
     *
     * @param options 权限申请参数 {} (空对象,权限类型固定为ACCESS_FINE_LOCATION)
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void requestLocationPermission(final JSONObject options, final UniJSCallback callback) {
        // The annotation's uiThread = true applies to JS calls. When getWiFiInfo or
        // subscribeNetworkChange call this method directly, it runs on their thread. The privacy
        // check comes first, so no permission state is read before agreement. An already-granted
        // permission then returns success without a dialog.
        Log.i(TAG, "[WiFiBridge] 申请定位权限");

        try {
            Context context = mUniSDKInstance.getContext();

            // 调用前必须检查隐私协议状态
            if (!PermissionHelper.checkPrivacyAgreed(context)) {
                invokeErrorCallback(callback, false, "请先同意隐私政策", "PRIVACY_NOT_AGREED");
                return;
            }

            // 检查定位权限是否已授予
            if (checkLocationPermission(context)) {
                invokeSuccessCallback(callback, true, "定位权限已授予", null);
                return;
            }

            // 权限未授予，申请权限
            // 获取当前Activity实例
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // The success reply below means only that the dialog was requested. Nothing in
                // this class receives the user's choice, which is why callers poll
                // checkLocationPermission afterwards. Request code 1003 is passed on to
                // PermissionHelper.
                PermissionHelper.requestPermissionWithRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    1003 // PERMISSION_REQUEST_LOCATION requestCode
                );

                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "权限申请已发起，请在权限对话框中选择");
                result.put("permissionRequested", true);
                result.put("timestamp", System.currentTimeMillis());

                if (callback != null) {
                    callback.invoke(jsonToMap(result));
                }
            } else {
                // A dialog needs an Activity context. Otherwise the request is refused with
                // NO_ACTIVITY, and answerRefusedRequest turns that into a PERMISSION_DENIED error
                // for getWiFiInfo and subscribeNetworkChange.
                invokeErrorCallback(callback, false, "无法获取Activity实例，无法申请权限", "NO_ACTIVITY");
            }

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] 申请定位权限异常: " + e.getMessage(), e);
            invokeErrorCallback(callback, false, "申请定位权限异常: " + e.getMessage(), "REQUEST_ERROR");
        }
    }

    /**
     * Ends the pending request when requestLocationPermission refused before any dialog (privacy
     * not agreed, no Activity): that reason is its answer, and there is nothing to poll for.
     */
    private void answerRefusedRequest(UniJSCallback callback, Map<?, ?> refusal) {
        pendingOptions = null;
        pendingCallback = null;
        pendingOperationType = null;
        // The refusal's message and errorCode become the error's message and reason. A missing key
        // becomes the text null through String.valueOf.
        sendErrorResponse(callback, "ERROR.WIFI.PERMISSION_DENIED",
            String.valueOf(refusal.get("message")), String.valueOf(refusal.get("errorCode")));
    }

    /**
     * 检查定位权限是否已授予
     *
     * 检查ACCESS_FINE_LOCATION或ACCESS_COARSE_LOCATION任一权限
     *
     * @param context Android Context
     * @return true=已授予, false=未授予
     */
    private boolean checkLocationPermission(Context context) {
        // Either fine or coarse location counts as granted, so a user who allows only approximate
        // location still passes, even though requestLocationPermission asks for fine location.
        boolean hasFineLocation = ActivityCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarseLocation = ActivityCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        return hasFineLocation || hasCoarseLocation;
    }

    /**
     * 开始权限轮询检查
     *
     * 每500ms检查一次权限状态，最多检查30次（15秒超时）
     * 权限授予后自动执行pending的WiFi信息获取或网络变更订阅请求
     */
    private void startPermissionPolling() {
        // 取消之前的轮询
        stopPermissionPolling();

        // Trace: the first check runs 500 ms after start. Each failed check increments the count
        // and reposts while the count is below 30, so the 30th failed check, at about 15 s, ends
        // the run with permission_timeout. stopPermissionPolling is called first, so starting
        // again restarts the count instead of running two pollers.
        permissionCheckCount = 0;
        permissionCheckRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Context context = mUniSDKInstance.getContext();

                    // 检查权限是否已授予
                    if (checkLocationPermission(context)) {
                        Log.i(TAG, "[WiFiBridge] ✅ 权限授予成功，执行pending请求");

                        // 停止轮询
                        stopPermissionPolling();

                        // 执行pending请求
                        if (pendingOptions != null && pendingCallback != null && pendingOperationType != null) {
                            // All three pending fields must be set. A request already cleared by
                            // answerRefusedRequest is skipped, even though permission is now
                            // granted.
                            if ("GET_WIFI_INFO".equals(pendingOperationType)) {
                                // 执行WiFi信息获取
                                getWiFiInfoInternal(pendingOptions, pendingCallback);
                            } else if ("SUBSCRIBE_NETWORK".equals(pendingOperationType)) {
                                // 执行网络变更订阅
                                subscribeNetworkChangeInternal(pendingOptions, pendingCallback);
                            }

                            // 清理pending状态
                            pendingOptions = null;
                            // Cleared after the internal call. Both internal methods catch their
                            // own exceptions, so these lines are reached after either a reply or
                            // an error.
                            pendingCallback = null;
                            pendingOperationType = null;
                        }
                    } else {
                        // 权限未授予，继续轮询
                        permissionCheckCount++;
                        if (permissionCheckCount < MAX_PERMISSION_CHECK_COUNT) {
                            // 继续轮询
                            mTimeoutHandler.postDelayed(this, PERMISSION_CHECK_INTERVAL_MS);
                        } else {
                            // 达到最大轮询次数，停止轮询并返回错误
                            Log.w(TAG, "[WiFiBridge] ⏰ 权限授予超时，停止轮询");
                            stopPermissionPolling();

                            // 返回权限错误
                            if (pendingCallback != null) {
                                // Only a request still pending at timeout gets this error. A
                                // refused or already replayed request has a null callback here and
                                // is not answered a second time.
                                sendErrorResponse(pendingCallback, "ERROR.WIFI.PERMISSION_DENIED",
                                    "定位权限申请超时，请重试", "permission_timeout");
                                pendingOptions = null;
                                pendingCallback = null;
                                pendingOperationType = null;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[WiFiBridge] 权限轮询检查异常: " + e.getMessage(), e);
                    stopPermissionPolling();
                }
            }
        };

        // 启动轮询
        mTimeoutHandler.postDelayed(permissionCheckRunnable, PERMISSION_CHECK_INTERVAL_MS);
        Log.d(TAG, "[WiFiBridge] 权限轮询已启动");
    }

    /**
     * 停止权限轮询检查
     *
     * 移除待执行的轮询任务并重置计数
     */
    private void stopPermissionPolling() {
        if (permissionCheckRunnable != null) {
            // Removes only the current poll runnable. onActivityDestroy also clears every other
            // message on the shared Handler.
            mTimeoutHandler.removeCallbacks(permissionCheckRunnable);
            permissionCheckRunnable = null;
            permissionCheckCount = 0;
        }
    }

    /**
     * 脱敏BSSID显示
     *
     * 仅保留首段和末段，其余用xx替代（例如：ab:xx:xx:xx:yz）
     *
     * @param bssid 原始BSSID
     * @return 脱敏后的BSSID，null或空字符串时返回null，非6段格式时原样返回
     */
    private String maskBSSID(String bssid) {
        if (bssid == null || bssid.isEmpty()) {
            return null;
        }

        String[] segments = bssid.split(":");
        if (segments.length != 6) {
            return bssid;
        }

        // 保留首段和末段，其余用xx替代
        return segments[0] + ":xx:xx:xx:" + segments[5];
    }

    /**
     * 构建WiFi信息获取成功响应
     *
     * BSSID原样返回，为null时写入JSONObject.NULL
     *
     * @param ssid WiFi名称
     * @param bssid WiFi MAC地址
     * @return JSONObject 成功响应
     * @throws JSONException JSON构建异常
     */
    private JSONObject buildSuccessResponse(String ssid, String bssid) throws JSONException {
        // Success replies nest ssid, bssid, platform and timestamp under data. Network events use
        // the same nesting, so JS can read response.data in both cases.
        JSONObject response = new JSONObject();
        response.put("success", true);

        JSONObject data = new JSONObject();
        data.put("ssid", ssid);
        data.put("bssid", bssid != null ? bssid : JSONObject.NULL); // BSSID原样返回
        data.put("platform", "android");
        data.put("timestamp", System.currentTimeMillis());

        response.put("data", data);
        return response;
    }

    /**
     * 返回错误响应
     *
     * @param callback UniJSCallback回调
     * @param errorCode 错误码 (ERROR.WIFI.*)
     * @param errorMessage 错误消息
     * @param reason 错误原因
     */
    private void sendErrorResponse(UniJSCallback callback, String errorCode, String errorMessage, String reason) {
        try {
            JSONObject response = new JSONObject();
            // Error replies carry success false and an error object with code, message, reason and
            // platform. requestLocationPermission's flat shape, with message and errorCode at the
            // top level, is converted into this nested shape by answerRefusedRequest.
            response.put("success", false);

            JSONObject error = new JSONObject();
            error.put("code", errorCode);
            error.put("message", errorMessage);
            error.put("reason", reason);
            error.put("platform", "android");

            response.put("error", error);

            callback.invoke(jsonToMap(response));
            Log.w(TAG, "[WiFiBridge] ⚠️ 返回错误: " + errorCode + " - " + errorMessage + " (" + reason + ")");

        } catch (JSONException e) {
            Log.e(TAG, "[WiFiBridge] ❌ 构建错误响应失败: " + e.getMessage(), e);
        }
    }

    /**
     * 回调成功结果
     *
     * @param callback UniJSCallback回调
     * @param success 是否成功
     * @param message 消息
     * @param permissionStatus 附加数据，非null时写入data字段
     */
    private void invokeSuccessCallback(UniJSCallback callback, boolean success, String message, String permissionStatus) {
        if (callback == null) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("message", message);
            result.put("timestamp", System.currentTimeMillis());
            // data is added only when permissionStatus is non-null. The one shown caller passes
            // null, so the already-granted reply has no data field.
            if (permissionStatus != null) {
                result.put("data", permissionStatus);
            }

            // 将JSONObject转换为Map给callback
            Map<String, Object> resultMap = jsonToMap(result);
            callback.invoke(resultMap);

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] 回调处理异常: " + e.getMessage(), e);
        }
    }

    /**
     * 回调错误结果
     *
     * @param callback UniJSCallback回调
     * @param success 是否成功
     * @param message 消息
     * @param errorCode 错误码
     */
    private void invokeErrorCallback(UniJSCallback callback, boolean success, String message, String errorCode) {
        if (callback == null) {
            return;
        }

        try {
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("message", message);
            result.put("errorCode", errorCode);
            result.put("timestamp", System.currentTimeMillis());

            // 将JSONObject转换为Map给callback
            Map<String, Object> resultMap = jsonToMap(result);
            callback.invoke(resultMap);

        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] 回调处理异常: " + e.getMessage(), e);
        }
    }

    /**
     * 将JSONObject转换为Map
     *
     * @param json JSONObject
     * @return Map对象
     * @throws JSONException JSON解析异常
     */
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        // Recursively converts nested objects and arrays and replaces JSONObject.NULL with Java
        // null, so callbacks never receive org.json types. For example, success true with data
        // holding a NULL bssid becomes a Map whose data entry is a Map with bssid mapped to null.
        if (json == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value == JSONObject.NULL) {
                map.put(key, null);
            } else if (value instanceof JSONObject) {
                map.put(key, jsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.put(key, jsonArrayToList((JSONArray) value));
            } else {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * 将JSONArray转换为List
     *
     * @param array JSONArray
     * @return List对象
     * @throws JSONException JSON解析异常
     */
    private List<Object> jsonArrayToList(JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }

        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Array elements follow the same rules as object values, so lists of objects or lists
            // of lists become Lists of Maps or Lists.
            if (value == JSONObject.NULL) {
                list.add(null);
            } else if (value instanceof JSONObject) {
                list.add(jsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                list.add(jsonArrayToList((JSONArray) value));
            } else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Activity销毁时调用
     *
     * 清理权限申请相关的资源，注销NetworkCallback，停止权限轮询
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        try {
            // Polling stops first, and removeCallbacksAndMessages(null) then clears anything else
            // posted to the shared main-thread Handler. Next the NetworkCallback is unregistered
            // and the event callback is dropped, so no event is pushed after destruction.
            stopPermissionPolling();

            // 清理Handler消息队列
            if (mTimeoutHandler != null) {
                mTimeoutHandler.removeCallbacksAndMessages(null);
            }

            // 注销NetworkCallback
            unsubscribeNetworkChangeInternal();

            // 清理pending状态
            pendingOptions = null;
            pendingCallback = null;
            mNetworkChangeCallback = null;

            Log.i(TAG, "[WiFiBridge] 模块已销毁，资源已清理");
        } catch (Exception e) {
            Log.e(TAG, "[WiFiBridge] 清理资源异常: " + e.getMessage(), e);
        }
    }
}
