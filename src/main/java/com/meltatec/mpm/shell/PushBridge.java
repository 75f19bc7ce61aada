/*
 * Wraps incoming push payloads in a message envelope marked type PUSH and version 5.1, then hands
 * it to GetuiUniModule.fireGlobalPushEvent. dispatchPushEvent is the entry point
 * (dispatchClickToJs is a fixed-argument shortcut): it converts with convertToV51PushMessage,
 * tries delivery through tryDispatchToJs, and when delivery reports false or throws, writes the
 * message into the push_pending_events preferences. All state is static and atomic: a JS-ready
 * flag set by markJsReady and replayPendingEvents, and a generation counter that starts at 1 and
 * only grows.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBridge {

  private static final String TAG = "PushBridge";
  private static final AtomicBoolean sJsReady = new AtomicBoolean(false);
  private static final AtomicInteger sGenerationCounter = new AtomicInteger(1);

  /**
   * Returns nothing; the new value, such as 2 after the first call from the initial 1, is only
   * logged.
   */
  public static void incrementGeneration() {
    int newGeneration = sGenerationCounter.incrementAndGet();
    Log.i(TAG, "[PushBridge] generation已递增: " + newGeneration);
  }

  public static int getCurrentGeneration() {
    return sGenerationCounter.get();
  }

  /**
   * A null context or a null or empty eventType is rejected before any conversion or persistence;
   * a null dispatchSource is accepted and maps to getui in determinePushSource.
   */
  public static void dispatchPushEvent(Context context, String eventType,
      String jsonMessage, String dispatchSource) {
    if (context == null || eventType == null || eventType.isEmpty()) {
      Log.w(TAG, "[PushManager] 分发参数无效");
      return;
    }

    Log.i(TAG, "[PushManager] 开始分发推送事件: " + eventType + ", 来源: " + dispatchSource);

    try {
      JSONObject pushMessage = convertToV51PushMessage(context, jsonMessage,
          eventType, dispatchSource);

      boolean dispatchSuccess = tryDispatchToJs(context, eventType, pushMessage.toString());

      if (!dispatchSuccess) {
        persistToPendingEvents(context, pushMessage.toString());
        Log.i(TAG, "[PushManager] 分发失败,消息已持久化到push_pending_events");
      } else {
        Log.i(TAG, "[PushManager] V5.1事件分发成功");
      }

    } catch (Exception e) {
      Log.e(TAG, "[PushManager] 分发事件异常: " + e.getMessage(), e);
      // On an exception the raw jsonMessage is stored instead of the envelope, so a later reader
      // may find either format in the same slot.
      try {
        persistToPendingEvents(context, jsonMessage);
        Log.i(TAG, "[PushManager] 异常后消息已持久化");
      } catch (Exception persistEx) {
        Log.e(TAG, "[PushManager] 持久化失败: " + persistEx.getMessage());
      }
    }
  }

  private static boolean tryDispatchToJs(Context context, String eventType,
      String pushMessageJson) {
    try {
      JSONObject pushMessage = new JSONObject(pushMessageJson);

      // The handler receives a separate parsed copy, so changes it makes do not reach the caller's
      // pushMessage object.
      JSONObject pushMessageCopy = copyJsonObject(pushMessage);

      boolean fireSuccess = GetuiUniModule.fireGlobalPushEvent(eventType, pushMessageCopy);

      if (fireSuccess) {
        Log.i(TAG, "[PushManager] ✅ JS分发成功: " + eventType);
        return true;
      } else {
        Log.w(TAG, "[PushManager] ❌ JS分发失败 (fireGlobalPushEvent返回false): " + eventType);
        return false;
      }

    } catch (Exception e) {
      Log.w(TAG, "[PushManager] JS分发异常: " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Only one pending slot exists: each call overwrites pending_push_click and its timestamp, so
   * only the most recent undelivered message survives. apply() writes to disk asynchronously, and
   * any failure is logged, not rethrown.
   */
  private static void persistToPendingEvents(Context context, String pushMessageJson) {
    try {
      android.content.SharedPreferences prefs = context.getSharedPreferences(
          "push_pending_events", Context.MODE_PRIVATE);
      prefs.edit()
          .putString("pending_push_click", pushMessageJson)
          .putLong("pending_push_timestamp", System.currentTimeMillis())
          .putBoolean("has_pending_push", true)
          .apply();

      Log.i(TAG, "[PushManager] 消息已持久化到push_pending_events");
    } catch (Exception e) {
      Log.e(TAG, "[PushManager] 持久化失败: " + e.getMessage());
    }
  }

  /**
   * 将原生格式转换为V5.1消息封套格式
   * {type, requestId, fromId, ts, version, payload}
   */
  private static JSONObject convertToV51PushMessage(Context context, String rawData,
      String eventType, String source) {
    try {
      JSONObject rawPayloadObj;

      // Null or empty input becomes an empty object, and text that is not a JSON object is kept
      // whole under rawData, so the rest of the method always works on a JSONObject.
      if (rawData == null || rawData.isEmpty()) {
        rawPayloadObj = new JSONObject();
      } else {
        try {
          rawPayloadObj = new JSONObject(rawData);
        } catch (JSONException e) {
          rawPayloadObj = new JSONObject();
          rawPayloadObj.put("rawData", rawData);
        }
      }

      // 如果已经是V5.1格式(type:"PUSH"),直接透传不二次包装
      String existingType = rawPayloadObj.optString("type", "");
      if ("PUSH".equalsIgnoreCase(existingType) && rawPayloadObj.has("payload")) {
        try {
          // 确保必需字段存在(防御性填充)
          JSONObject payload = rawPayloadObj.optJSONObject("payload");
          // optJSONObject gives null when payload is present but not an object, so a non-object
          // payload is replaced by an empty object with the filled-in fields.
          if (payload == null) payload = new JSONObject();
          if (!payload.has("source")) payload.put("source", source);
          if (!payload.has("pushSource")) payload.put("pushSource", determinePushSource(source));
          if (!payload.has("eventType")) payload.put("eventType", eventType);
          rawPayloadObj.put("payload", payload);

          // 补充data字段(兼容)
          if (!rawPayloadObj.has("data")) {
            // data is an independent copy made through toString and reparse, so later edits to
            // payload do not change it. The pass-through path adds no requestId or ts.
            rawPayloadObj.put("data", new JSONObject(payload.toString()));
          }

          // 确保version字段
          if (!rawPayloadObj.has("version")) {
            rawPayloadObj.put("version", "5.1");
          }

          // 确保fromId字段
          if (!rawPayloadObj.has("fromId")) {
            rawPayloadObj.put("fromId", "webview_home");
          }

        } catch (JSONException parseEx) {
          Log.w(TAG, "[PushManager] 已是V5.1消息但增强元信息失败", parseEx);
        }

        Log.i(TAG, "[PushManager] V5.1消息直接透传,已补充缺失字段");
        return rawPayloadObj;
      }

      JSONObject pushMessage = new JSONObject();

      pushMessage.put("type", "PUSH");
      pushMessage.put("version", "5.1");

      String fromId = getCurrentWebViewId();
      pushMessage.put("fromId", fromId);

      // With currentTimeMillis 1000 and source getui this gives push_1000_getui; ts reads the
      // clock again, so it can differ slightly from the number in requestId.
      String requestId = "push_" + System.currentTimeMillis() + "_" + source;
      pushMessage.put("requestId", requestId);

      pushMessage.put("ts", System.currentTimeMillis());

      // 从GenerationManager获取generation,异常时降级使用payload中的值
      try {
        int realGeneration = GenerationManager.getInstance(context).getCurrentGeneration();
        // A positive manager value wins; otherwise the payload's own generation is used. For
        // example, a manager value of 0 with payload generation 3 gives 3, and 0 with no payload
        // generation adds no generation field.
        if (realGeneration > 0 || rawPayloadObj.has("generation")) {
          // 优先使用真实generation,降级使用payload中的值
          int gen = realGeneration > 0 ? realGeneration : rawPayloadObj.optInt("generation", 0);
          pushMessage.put("generation", gen);
          Log.d(TAG, "[PushManager] V5.1消息已注入generation: " + gen);
        }
      } catch (Exception genEx) {
        Log.w(TAG, "[PushManager] 获取generation异常，使用payload中的值: " + genEx.getMessage());
        if (rawPayloadObj.has("generation")) {
          // getInt throws if the stored value is not numeric, which sends control to the outer
          // fallback envelope.
          pushMessage.put("generation", rawPayloadObj.getInt("generation"));
        }
      }

      JSONObject payload = new JSONObject();

      // push-click maps to open_link and push-notification to notification; any other event type
      // is copied through unchanged.
      if ("push-click".equals(eventType)) {
        payload.put("pushType", "open_link");
      } else if ("push-notification".equals(eventType)) {
        payload.put("pushType", "notification");
      } else {
        payload.put("pushType", eventType);
      }

      payload.put("pushSource", determinePushSource(source));

      // Derived from the event type, not from the dispatch source: push-click becomes push_click.
      // The pass-through path above uses the dispatch source instead.
      payload.put("source", eventType.replace('-', '_'));

      String jumpUrl = extractJumpUrl(rawPayloadObj);
      if (jumpUrl != null && !jumpUrl.isEmpty()) {
        payload.put("jumpUrl", jumpUrl);
      }

      String bizDataType = rawPayloadObj.optString("bizDataType", "");
      if (!bizDataType.isEmpty()) {
        payload.put("bizDataType", bizDataType);
      }

      String bizDataId = rawPayloadObj.optString("bizDataId", "");
      if (!bizDataId.isEmpty()) {
        payload.put("bizDataId", bizDataId);
      }

      // The whole parsed input is nested here, including any rawData wrapper made for non-JSON
      // text.
      payload.put("originalPayload", rawPayloadObj);

      payload.put("eventType", eventType);

      pushMessage.put("payload", payload);

      pushMessage.put("data", new JSONObject(payload.toString()));

      Log.i(TAG, "[PushManager] V5.1完整消息转换成功 - fromId: " + fromId
          + ", pushSource: " + determinePushSource(source) + ", version: 5.1");

      return pushMessage;

    } catch (Exception e) {
      Log.e(TAG, "[PushManager] V5.1消息转换失败", e);
      try {
        // The fallback fixes source to push_click whatever the event type was, and marks the
        // payload with error conversion_failed. If even this cannot be built, an empty object is
        // returned, so the method never returns null.
        JSONObject fallbackMessage = new JSONObject();
        fallbackMessage.put("type", "PUSH");
        fallbackMessage.put("version", "5.1");
        fallbackMessage.put("fromId", "webview_home");
        fallbackMessage.put("requestId", "push_fallback_" + System.currentTimeMillis());
        fallbackMessage.put("ts", System.currentTimeMillis());

        JSONObject fallbackPayload = new JSONObject();
        fallbackPayload.put("pushType", "fallback");
        fallbackPayload.put("pushSource", determinePushSource(source));
        fallbackPayload.put("source", "push_click");
        fallbackPayload.put("rawData", rawData);
        fallbackPayload.put("error", "conversion_failed");

        fallbackMessage.put("payload", fallbackPayload);
        fallbackMessage.put("data", new JSONObject(fallbackPayload.toString()));

        return fallbackMessage;
      } catch (JSONException ex) {
        return new JSONObject();
      }
    }
  }

  /**
   * Both paths return the same constant, webview_home.
   */
  private static String getCurrentWebViewId() {
    try {
      Log.d(TAG, "[PushManager] 获取当前WebView ID");
      return "webview_home";
    } catch (Exception e) {
      Log.w(TAG, "[PushManager] 获取WebView ID异常,使用默认值: " + e.getMessage());
      return "webview_home";
    }
  }

  /**
   * Unknown values fall back to getui. For example, vendor_x maps to vendor, apns stays apns, and
   * getui_legacy maps to getui.
   */
  private static String determinePushSource(String source) {
    if (source == null || source.isEmpty())
      return "getui";
    if ("getui".equals(source) || "getui_legacy".equals(source))
      return "getui";
    if (source.startsWith("vendor"))
      return "vendor";
    if ("apns".equals(source))
      return "apns";
    return "getui";
  }

  /**
   * Keys are tried in array order and the first non-empty string wins, so a payload with both url
   * and link yields url. optString turns non-string values into text.
   */
  private static String extractJumpUrl(JSONObject payload) {
    if (payload == null) return null;

    String[] possibleKeys = new String[]{
        "jumpUrl", "url", "link", "targetUrl", "jump_url", "target_url"
    };

    for (String key : possibleKeys) {
      String value = payload.optString(key, "");
      if (!value.isEmpty()) {
        return value;
      }
    }

    return null;
  }

  /**
   * Copies only the top-level keys of the raw JSON; non-JSON text goes under originalData. The
   * fixed fields are written afterwards, so a raw key such as version or source is overwritten,
   * and version is set to 2.1.
   */
  private static JSONObject enhanceEventPayload(String rawData, String eventType,
      String source) {
    try {
      JSONObject enhanced = new JSONObject();

      if (rawData != null && !rawData.isEmpty()) {
        try {
          JSONObject rawJson = new JSONObject(rawData);
          for (Iterator<String> it = rawJson.keys(); it.hasNext(); ) {
            String key = it.next();
            enhanced.put(key, rawJson.get(key));
          }
        } catch (JSONException e) {
          enhanced.put("originalData", rawData);
        }
      }

      enhanced.put("eventType", eventType);
      enhanced.put("source", source);
      enhanced.put("timestamp", System.currentTimeMillis());
      enhanced.put("dispatcher", "PushBridge");
      enhanced.put("version", "2.1");

      return enhanced;

    } catch (Exception e) {
      Log.e(TAG, "增强事件数据失败", e);
      try {
        JSONObject fallback = new JSONObject();
        fallback.put("originalData", rawData);
        fallback.put("eventType", eventType);
        fallback.put("source", source);
        fallback.put("timestamp", System.currentTimeMillis());
        fallback.put("error", "enhance_failed");
        return fallback;
      } catch (JSONException ex) {
        return new JSONObject();
      }
    }
  }

  /**
   * Makes a deep copy by serializing and reparsing. On failure it logs and returns an empty object
   * rather than null, so the caller still gets something to send.
   */
  private static JSONObject copyJsonObject(JSONObject source) {
    try {
      return new JSONObject(source.toString());
    } catch (Exception e) {
      Log.e(TAG, "JSON格式转换失败", e);
      return new JSONObject();
    }
  }

  /**
   * The context argument is not used; only the static flag changes.
   */
  public static void markJsReady(Context context) {
    Log.i(TAG, "[PushManager] JS已就绪,后续事件可直接分发到JS层");
    sJsReady.set(true);
  }

  public static void dispatchClickToJs(Context context, String jsonMessage) {
    Log.i(TAG, "[PushManager] 分发推送点击事件");
    // Click events always use the dispatch source getui, which determinePushSource keeps as getui.
    dispatchPushEvent(context, "push-click", jsonMessage, "getui");
  }

  /**
   * Delegates to markJsReady, which sets the ready flag and logs.
   */
  public static void replayPendingEvents(Context context) {
    Log.i(TAG, "[PushManager] 标记JS已就绪,将重放待处理事件");
    markJsReady(context);
  }

}
