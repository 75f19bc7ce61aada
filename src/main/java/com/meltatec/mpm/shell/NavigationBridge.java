/*
 * Connects native Android code with the UniApp JS layer in two directions: native code pushes
 * global events into JS, and JS or native callers request page navigation. The static sInstance,
 * set by init, is the only route native callers have to the live UniApp instance, so
 * fireGlobalEvent does nothing until JS has called init. For navigation, external targets go
 * straight to an ACTION_VIEW intent, while in-app targets are written to the "navigation_events"
 * SharedPreferences slot. JS then takes that slot with getPendingLinkEvent, which clears it after
 * reading, and can drop a stale entry with clearExpiredEvents.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 导航桥接模块
 * 
 * 功能：
 * 1. 向UniApp发送全局事件
 * 2. 管理UniApp与原生的页面跳转通信
 * 3. 提供待处理的推送事件与页面跳转事件
 */
public class NavigationBridge extends UniModule {
    
    private static final String TAG = "NavigationBridge";
    /**
     * Holds the module instance from the most recent init call, so a later init replaces an
     * earlier one; it stays null until JS has called init.
     */
    private static NavigationBridge sInstance;
    
    /**
     * UniApp启动后调用此方法，初始化桥接
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject params, UniJSCallback callback) {
        Log.i(TAG, "NavigationBridge初始化，JS已就绪");

        // Must be set before readiness is reported, so that any native code reacting to readiness
        // can already reach fireGlobalEvent through sInstance.
        sInstance = this;

        // 标记JS通道已就绪
        PushBridge.markJsReady(mUniSDKInstance.getContext());

        // 返回成功结果
        if (callback != null) {
            try {
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("success", true);
                result.put("message", "NavigationBridge初始化完成");
                result.put("timestamp", System.currentTimeMillis());
                callback.invoke(result);
            } catch (Exception e) {
                Log.e(TAG, "初始化回调失败: " + e.getMessage());
            }
        }

        Log.i(TAG, "NavigationBridge初始化完成");
    }
    
    /**
     * 发送全局事件到UniApp
     * 
     * @param eventName 事件名称
     * @param data 事件数据
     * 
     * UniApp前端监听方式：
     * uni.onGlobalEvent('customEvent', (data) => {
     *     console.log('收到事件:', data)
     * })
     */
    public static void fireGlobalEvent(String eventName, JSONObject data) {
        // Without an initialized module there is no UniApp instance to deliver to, so the event is
        // logged and dropped rather than queued.
        if (sInstance == null || sInstance.mUniSDKInstance == null) {
            Log.w(TAG, "NavigationBridge未初始化，事件将由其他机制处理: " + eventName);
            Log.i(TAG, "推送事件处理不依赖NavigationBridge全局事件，处理流程正常");
            return;
        }
        
        try {
            Log.i(TAG, "发送全局事件: " + eventName + ", 数据: " + data.toString());
            
            // The UniApp event API takes a fastjson object, so the org.json payload is converted
            // first, including nested objects.
            com.alibaba.fastjson.JSONObject fastJsonData = convertOrgJsonToFastJson(data);
            
            // 发送全局事件到UniApp
            sInstance.mUniSDKInstance.fireGlobalEventCallback(eventName, fastJsonData);
            
            Log.i(TAG, "全局事件发送成功: " + eventName);
        } catch (Exception e) {
            Log.e(TAG, "发送全局事件失败: " + eventName + ", 错误: " + e.getMessage(), e);
            
            GeTuiLogger.e(TAG, "FireGlobalEventError",
                "发送全局事件失败: " + eventName + ", 错误: " + e.getMessage(), e);
        }
    }
    
    /**
     * 获取待处理的推送事件
     */
    @UniJSMethod(uiThread = false)
    public void getPendingEvents(JSONObject params, UniJSCallback callback) {
        try {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("success", true);
            
            // Reads the pending push click stored under "push_pending_events"; this method only
            // reads that store and never writes to it.
            SharedPreferences prefs = mUniSDKInstance.getContext()
                    .getSharedPreferences("push_pending_events", Context.MODE_PRIVATE);
            boolean hasPending = prefs.getBoolean("has_pending_push", false);
            String pendingEventStr = prefs.getString("pending_push_click", null);
            
            result.put("hasPending", hasPending);
            
            // The stored event is left in place, so repeated calls return the same event until
            // other code clears it; an empty or missing string omits "pendingEvent" while
            // "hasPending" is still reported.
            if (pendingEventStr != null && !pendingEventStr.isEmpty()) {
                // 不自动清除待处理事件
                result.put("pendingEvent", com.alibaba.fastjson.JSONObject.parseObject(pendingEventStr));
            }
            
            result.put("timestamp", System.currentTimeMillis());
            
            if (callback != null) {
                callback.invoke(result);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "获取待处理事件失败: " + e.getMessage());
            if (callback != null) {
                try {
                    com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                    result.put("success", false);
                    result.put("error", e.getMessage());
                    callback.invoke(result);
                } catch (Exception ex) {
                    Log.e(TAG, "回调失败: " + ex.getMessage());
                }
            }
        }
    }
    
    // ================================
    // 页面跳转通道功能
    // ================================
    
    /**
     * 接收UniApp的页面跳转请求
     * 
     * 参数：url、params、title、openType
     * openType: _self(当前应用) 或 _blank(外部浏览器)
     */
    @UniJSMethod(uiThread = true)
    public void openlink(com.alibaba.fastjson.JSONObject params, UniJSCallback callback) {
        // Entry point for JS: it validates url, defaults openType, then delegates to
        // handlePageNavigation and reports the boolean result through invokeCallback, with the url
        // echoed back whenever the url check passed.
        Log.i(TAG, "UniApp调用页面跳转");
        
        try {
            if (params == null) {
                invokeCallback(callback, false, "参数不能为空", null);
                return;
            }
            
            // 获取跳转参数
            String url = params.getString("url");
            
            if (url == null || url.trim().isEmpty()) {
                invokeCallback(callback, false, "URL不能为空", null);
                return;
            }
            
            com.alibaba.fastjson.JSONObject urlParams = params.getJSONObject("params");
            String title = params.getString("title");
            String openType = params.getString("openType"); // _self 或 _blank
            
            // 默认打开方式为当前应用
            if (openType == null || openType.isEmpty()) {
                openType = "_self";
            }
            
            Log.i(TAG, "UniApp页面跳转参数 - URL: " + url + ", 标题: " + title + ", 方式: " + openType);
            
            // 获取Context
            Context context = mUniSDKInstance.getContext();
            
            // 处理页面跳转
            boolean success = handlePageNavigation(context, url, urlParams, title, openType);
            
            // 返回结果给UniApp
            if (success) {
                invokeCallback(callback, true, "页面跳转成功", url);
                GeTuiLogger.i(TAG, "openlink", "UniApp页面跳转成功 - URL: " + url);
            } else {
                invokeCallback(callback, false, "页面跳转失败", url);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "UniApp页面跳转异常: " + e.getMessage());
            invokeCallback(callback, false, "页面跳转异常: " + e.getMessage(), null);
            GeTuiLogger.e(TAG, "openlinkError", "UniApp页面跳转异常: " + e.getMessage(), e);
        }
    }
    
    /**
     * 处理页面跳转 - 根据打开方式不同处理
     */
    private boolean handlePageNavigation(Context context, String url, 
                                       com.alibaba.fastjson.JSONObject params, 
                                       String title, String openType) {
        try {
            // 构建完整URL（包含参数）
            String fullUrl = buildUrlWithParams(url, params);
            
            // Params are merged into fullUrl before branching, so the external branch is handed
            // null params and the query string is not appended a second time.
            if ("_blank".equals(openType)) {
                // 外部浏览器打开
                return openInExternalBrowser(context, fullUrl, null);
            } else if ("_self".equals(openType)) {
                // 当前应用内打开
                return openInCurrentApp(context, fullUrl, title);
            } else {
                // Any openType other than "_blank" or "_self" still navigates in-app; only
                // "_blank" leaves the app.
                Log.w(TAG, "未知的打开方式: " + openType + ", 使用默认方式");
                return openInCurrentApp(context, fullUrl, title);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "页面跳转处理异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 公开的openLink方法，供外部模块调用
     * 
     * @param context Android上下文
     * @param url 页面URL
     * @param params URL参数
     * @param title 页面标题
     * @param openType 打开方式 (_self 或 _blank)
     */
    public static void openLink(Context context, String url, JSONObject params, 
                               String title, String openType) {
        // Native entry point with no callback: invalid input or failure is only logged, so callers
        // cannot tell whether navigation happened.
        if (context == null || url == null || url.isEmpty()) {
            Log.w(TAG, "openLink参数无效");
            return;
        }
        
        Log.i(TAG, "Native调用页面跳转 - URL: " + url + ", 打开方式: " + openType);
        
        try {
            // 构建事件数据
            com.alibaba.fastjson.JSONObject eventData = new com.alibaba.fastjson.JSONObject();
            eventData.put("url", url);
            // Null title and openType are stored as "" and "_self", so readers of the saved event
            // always find these keys.
            eventData.put("title", title != null ? title : "");
            eventData.put("openType", openType != null ? openType : "_self");
            eventData.put("source", "native"); // 标记来源
            eventData.put("timestamp", System.currentTimeMillis());
            
            // 添加URL参数
            if (params != null) {
                com.alibaba.fastjson.JSONObject fastJsonParams = convertOrgJsonToFastJson(params);
                eventData.put("params", fastJsonParams);
            }
            
            // 处理页面跳转
            if ("_blank".equals(openType)) {
                // 外部浏览器打开
                openInExternalBrowser(context, url, params);
            } else {
                // 应用内打开 - 保存事件供UniApp读取
                sendLinkEventToUniApp(context, eventData);
            }
            
            Log.i(TAG, "页面跳转请求处理完成: " + url);
            GeTuiLogger.i(TAG, "openLink", "页面跳转 - URL: " + url + ", 方式: " + openType);
            
        } catch (Exception e) {
            Log.e(TAG, "处理页面跳转失败: " + e.getMessage());
            GeTuiLogger.e(TAG, "openLinkError", "页面跳转失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 在外部浏览器中打开链接
     */
    private static boolean openInExternalBrowser(Context context, String url, JSONObject params) {
        try {
            String fullUrl = url;
            if (params != null) {
                fullUrl = buildUrlWithParams(url, params);
            }
            
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, which is
            // possible for the context native callers pass to openLink.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(fullUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            context.startActivity(intent);
            Log.i(TAG, "已在外部浏览器打开: " + fullUrl);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "在外部浏览器打开失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 在当前应用内打开（通过保存的事件传递给UniApp）
     */
    private boolean openInCurrentApp(Context context, String url, String title) {
        try {
            // 构建事件数据
            com.alibaba.fastjson.JSONObject eventData = new com.alibaba.fastjson.JSONObject();
            eventData.put("url", url);
            eventData.put("title", title != null ? title : "");
            eventData.put("openType", "_self");
            eventData.put("timestamp", System.currentTimeMillis());
            
            // 保存跳转事件供UniApp读取
            sendLinkEventToUniApp(context, eventData);
            
            Log.i(TAG, "应用内页面跳转事件已发送: " + url);
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "应用内页面跳转失败: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 构建带参数的URL
     */
    private static String buildUrlWithParams(String baseUrl, com.alibaba.fastjson.JSONObject params) {
        // Appends each non-null value as key=value, encoding values with Uri.encode but not keys;
        // for example "page?a=1" with {b:"x y"} becomes "page?a=1&b=x%20y", and null or empty
        // params return baseUrl unchanged.
        if (params == null || params.size() == 0) {
            return baseUrl;
        }
        
        try {
            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            // If baseUrl already has a query, the first new pair is joined with "&" instead of
            // "?".
            boolean hasParams = baseUrl.contains("?");
            
            for (String key : params.keySet()) {
                try {
                    Object value = params.get(key);
                    if (value != null) {
                        if (!hasParams) {
                            urlBuilder.append("?");
                            hasParams = true;
                        } else {
                            urlBuilder.append("&");
                        }
                        urlBuilder.append(key).append("=").append(Uri.encode(value.toString()));
                    }
                } catch (Exception e) {
                    // A failing key is skipped and logged, so the other parameters are still
                    // added.
                    Log.w(TAG, "跳过无效参数: " + key + ", 错误: " + e.getMessage());
                }
            }
            
            return urlBuilder.toString();
            
        } catch (Exception e) {
            Log.e(TAG, "构造URL参数失败: " + e.getMessage());
            return baseUrl;
        }
    }
    
    /**
     * 构建带参数的URL（org.json版本）
     */
    private static String buildUrlWithParams(String baseUrl, JSONObject params) {
        // Same query-building rules as the fastjson overload, walking keys through the org.json
        // iterator; used by openInExternalBrowser.
        if (params == null || params.length() == 0) {
            return baseUrl;
        }
        
        try {
            StringBuilder urlBuilder = new StringBuilder(baseUrl);
            boolean hasParams = baseUrl.contains("?");
            
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object value = params.get(key);
                    if (value != null) {
                        if (!hasParams) {
                            urlBuilder.append("?");
                            hasParams = true;
                        } else {
                            urlBuilder.append("&");
                        }
                        urlBuilder.append(key).append("=").append(Uri.encode(value.toString()));
                    }
                } catch (Exception e) {
                    Log.w(TAG, "跳过无效参数: " + key + ", 错误: " + e.getMessage());
                }
            }
            
            return urlBuilder.toString();
            
        } catch (Exception e) {
            Log.e(TAG, "构造URL参数失败: " + e.getMessage());
            return baseUrl;
        }
    }
    
    /**
     * 将org.json.JSONObject转换为FastJSONObject
     * 
     * @param orgJson org.json.JSONObject对象
     * @return 转换后的FastJSONObject对象
     */
    private static com.alibaba.fastjson.JSONObject convertOrgJsonToFastJson(JSONObject orgJson) {
        // A null input gives an empty object, never null, so callers can put the result straight
        // into event data.
        com.alibaba.fastjson.JSONObject fastJson = new com.alibaba.fastjson.JSONObject();
        
        if (orgJson == null) {
            return fastJson;
        }
        
        try {
            Iterator<String> keys = orgJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = orgJson.get(key);
                
                // Nested objects are converted recursively so the whole tree is fastjson; inside
                // arrays only items that are objects are converted, and other items are added as
                // they are.
                if (value instanceof JSONObject) {
                    // 递归转换嵌套的JSONObject
                    value = convertOrgJsonToFastJson((JSONObject) value);
                } else if (value instanceof JSONArray) {
                    // 转换JSONArray中的JSONObject
                    JSONArray jsonArray = (JSONArray) value;
                    com.alibaba.fastjson.JSONArray fastJsonArray = new com.alibaba.fastjson.JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Object item = jsonArray.get(i);
                        if (item instanceof JSONObject) {
                            item = convertOrgJsonToFastJson((JSONObject) item);
                        }
                        fastJsonArray.add(item);
                    }
                    value = fastJsonArray;
                }
                
                fastJson.put(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, "JSON类型转换失败: " + e.getMessage());
        }
        
        return fastJson;
    }
    
    /**
     * 发送页面跳转事件到UniApp
     */
    private static void sendLinkEventToUniApp(Context context, com.alibaba.fastjson.JSONObject eventData) {
        // There is one slot, so each call overwrites any link event not yet read; apply writes
        // asynchronously and event_time feeds clearExpiredEvents.
        try {
            // 通过SharedPreferences保存事件
            SharedPreferences prefs = context.getSharedPreferences("navigation_events", Context.MODE_PRIVATE);
            prefs.edit()
                .putString("pending_link_data", eventData.toString())
                .putBoolean("has_pending_link", true)
                .putLong("event_time", System.currentTimeMillis())
                .apply();
            
            Log.i(TAG, "页面跳转事件已保存到SharedPreferences");
            
        } catch (Exception e) {
            Log.e(TAG, "发送页面跳转事件失败: " + e.getMessage());
        }
    }
    
    /**
     * 返回结果给UniApp
     */
    private void invokeCallback(UniJSCallback callback, boolean success, String message, String url) {
        // Null message becomes "", url is added only when given, and every reply carries success
        // and a timestamp.
        if (callback == null) {
            return;
        }
        
        try {
            com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
            result.put("success", success);
            result.put("message", message != null ? message : "");
            
            if (url != null) {
                result.put("url", url);
            }
            
            result.put("timestamp", System.currentTimeMillis());
            
            callback.invoke(result);
            
        } catch (Exception e) {
            Log.e(TAG, "回调处理异常: " + e.getMessage());
        }
    }
    
    /**
     * 获取待处理的页面跳转事件
     */
    @UniJSMethod(uiThread = false)
    public void getPendingLinkEvent(com.alibaba.fastjson.JSONObject params, UniJSCallback callback) {
        try {
            SharedPreferences prefs = mUniSDKInstance.getContext()
                    .getSharedPreferences("navigation_events", Context.MODE_PRIVATE);
            
            boolean hasPending = prefs.getBoolean("has_pending_link", false);
            String eventDataStr = prefs.getString("pending_link_data", null);
            
            // Both the flag and the data must be present; the slot is cleared before replying, so
            // each saved event is handed to JS once.
            if (hasPending && eventDataStr != null) {
                // 清除待处理标记
                prefs.edit()
                    .putBoolean("has_pending_link", false)
                    .remove("pending_link_data")
                    .apply();
                
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("success", true);
                result.put("hasEvent", true);
                result.put("eventData", com.alibaba.fastjson.JSONObject.parseObject(eventDataStr));
                
                Log.i(TAG, "返回待处理的页面跳转事件");
                
                if (callback != null) {
                    callback.invoke(result);
                }
                
            } else {
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("success", true);
                result.put("hasEvent", false);
                
                if (callback != null) {
                    callback.invoke(result);
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "获取页面跳转事件失败: " + e.getMessage());
            
            if (callback != null) {
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("success", false);
                result.put("error", e.getMessage());
                callback.invoke(result);
            }
        }
    }
    
    /**
     * 清除过期的页面跳转事件
     */
    @UniJSMethod(uiThread = false)
    public void clearExpiredEvents(com.alibaba.fastjson.JSONObject params, UniJSCallback callback) {
        try {
            SharedPreferences prefs = mUniSDKInstance.getContext()
                    .getSharedPreferences("navigation_events", Context.MODE_PRIVATE);
            
            // A missing event_time reads as 0, which makes any current time count as expired, so
            // the slot is reset.
            long eventTime = prefs.getLong("event_time", 0);
            long currentTime = System.currentTimeMillis();
            
            // 如果事件超过5分钟，清除它
            if (currentTime - eventTime > 5 * 60 * 1000) {
                prefs.edit()
                    .remove("pending_link_data")
                    .putBoolean("has_pending_link", false)
                    .remove("event_time")
                    .apply();
                
                Log.i(TAG, "已清理过期的导航事件");
            }
            
            if (callback != null) {
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("success", true);
                result.put("message", "清理完成");
                callback.invoke(result);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "清理过期事件失败: " + e.getMessage());
            
            if (callback != null) {
                com.alibaba.fastjson.JSONObject result = new com.alibaba.fastjson.JSONObject();
                result.put("success", false);
                result.put("error", e.getMessage());
                callback.invoke(result);
            }
        }
    }
}
