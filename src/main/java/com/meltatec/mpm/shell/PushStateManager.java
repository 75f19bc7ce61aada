/*
 * Keeps at most one pending push payload, plus a bounded list of already handled pushes, in the
 * push_state SharedPreferences file through a lazily created process-wide singleton.
 * setPendingPushData validates a JSON payload and stamps it. It derives a dedupe key from
 * pushType, jumpUrl and bizDataId and refuses keys already handled. getPendingPushData returns the
 * payload while it is younger than five minutes. clearPendingPushData removes it and records its
 * key as handled; handled keys are stored as a JSON array string in insertion order and trimmed to
 * the newest 100. Every public method except getStatusInfo is synchronized on the instance, and
 * getStatusInfo only calls synchronized ones.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送状态管理器 - 集中管理待处理推送的状态
 *
 * 【重要】所有状态变更都通过SharedPreferences持久化
 */
public class PushStateManager {
    private static final String TAG = "PushStateManager";

    /**
     * 待处理推送的保存 key
     */
    private static final String PREFS_NAME = "push_state";
    /**
     * Holds the whole pending payload as a JSON string; a new save overwrites it, so only the
     * latest pending push survives.
     */
    private static final String KEY_PENDING_PUSH = "pending_push_data";
    /**
     * Written alongside the payload, while expiry is judged from receivedAt inside the payload.
     */
    private static final String KEY_PENDING_TIMESTAMP = "pending_push_timestamp";
    private static final String KEY_PROCESSED_KEYS = "processed_push_keys";

    /**
     * 待处理推送的过期时间（毫秒）
     * 超过这个时间的推送数据会被自动删除
     */
    private static final int PENDING_TTL_MS = 5 * 60 * 1000;  // 5分钟

    /**
     * volatile makes the instance published inside the synchronized block visible to threads that
     * read it in the unsynchronized first check of getInstance.
     */
    private static volatile PushStateManager sInstance;
    private final SharedPreferences mPrefs;

    private PushStateManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists. The
     * application context is kept so the singleton holds no Activity, and the context passed on
     * later calls is ignored.
     */
    public static PushStateManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (PushStateManager.class) {
                if (sInstance == null) {
                    sInstance = new PushStateManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * 保存待处理推送
     */
    public synchronized void setPendingPushData(String jsonPayload) {
        // A payload without a non-empty jumpUrl is dropped with only a warning. receivedAt and
        // dedupeKey are written into the stored JSON itself, so later reads need nothing else to
        // check expiry or mark it handled. Malformed JSON is caught and logged, and the previous
        // pending push stays in place.
        try {
            JSONObject json = new JSONObject(jsonPayload);

            // 【关键】检查必要字段
            if (!json.has("jumpUrl") || json.getString("jumpUrl").isEmpty()) {
                Log.w(TAG, "[AppStore] 推送数据缺少jumpUrl，拒绝保存");
                return;
            }

            // 添加时间戳用于TTL检查
            json.put("receivedAt", System.currentTimeMillis());

            // 生成去重键
            String dedupeKey = constructDedupeKey(json);
            json.put("dedupeKey", dedupeKey);

            // 【关键】检查是否已处理过
            if (isProcessedKey(dedupeKey)) {
                // A key cleared once before is refused here, so a push delivered again after being
                // handled does not come back; clearAll is the way in this class to forget handled
                // keys.
                Log.i(TAG, "[AppStore] 推送已处理过（dedupe命中）: " + dedupeKey);
                return;
            }

            // 保存
            mPrefs.edit()
                    .putString(KEY_PENDING_PUSH, json.toString())
                    .putLong(KEY_PENDING_TIMESTAMP, System.currentTimeMillis())
                    .apply();

            Log.i(TAG, "[AppStore] ✅ 待处理推送已保存");
            Log.i(TAG, "[AppStore] pushType: " + json.optString("pushType"));
            Log.i(TAG, "[AppStore] jumpUrl: " + json.optString("jumpUrl"));
            Log.i(TAG, "[AppStore] dedupeKey: " + dedupeKey);

        } catch (JSONException e) {
            Log.e(TAG, "[AppStore] 保存待处理推送失败: " + e.getMessage());
        }
    }

    /**
     * 获取待处理推送
     * 【关键】未过期时不自动删除，需要显式调用clearPendingPushData()
     */
    public synchronized JSONObject getPendingPushData() {
        // Returns null when nothing is stored or the JSON cannot be parsed. A missing receivedAt
        // reads as 0, so the age exceeds the 300000 ms limit and the data is discarded. Example: a
        // push received 4 minutes ago has age 240000 and is returned; at 6 minutes the age is
        // 360000 and it is removed.
        try {
            String jsonStr = mPrefs.getString(KEY_PENDING_PUSH, null);
            if (jsonStr == null || jsonStr.isEmpty()) {
                return null;
            }

            JSONObject json = new JSONObject(jsonStr);

            // 【关键】检查过期时间
            long receivedAt = json.optLong("receivedAt", 0);
            long age = System.currentTimeMillis() - receivedAt;
            if (age > PENDING_TTL_MS) {
                Log.w(TAG, "[AppStore] 待处理推送已过期（" + (age/1000) + "秒），清除");
                // Expiry goes through clearPendingPushData, so an expired push's key is also
                // recorded as handled and the same push is refused if saved again. The nested call
                // re-enters the monitor already held, which Java allows.
                clearPendingPushData();
                return null;
            }

            Log.i(TAG, "[AppStore] ✅ 返回待处理推送（年龄: " + (age/1000) + "秒）");
            return json;

        } catch (JSONException e) {
            Log.e(TAG, "[AppStore] 获取待处理推送失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 清理待处理推送，并将其去重键加入已处理集合
     */
    public synchronized void clearPendingPushData() {
        // With nothing pending, the default "{}" yields an empty key, so nothing is added to the
        // handled set; the removal below still runs.
        try {
            // 获取当前推送的去重键
            String jsonStr = mPrefs.getString(KEY_PENDING_PUSH, "{}");
            JSONObject json = new JSONObject(jsonStr);
            String dedupeKey = json.optString("dedupeKey", "");

            // 添加到已处理集合
            if (!dedupeKey.isEmpty()) {
                addProcessedKey(dedupeKey);
            }

            // 清除待处理数据
            mPrefs.edit()
                    .remove(KEY_PENDING_PUSH)
                    .remove(KEY_PENDING_TIMESTAMP)
                    .apply();

            Log.i(TAG, "[AppStore] ✅ 待处理推送已清理，已加入去重集合");
        } catch (Exception e) {
            Log.e(TAG, "[AppStore] 清理待处理推送失败: " + e.getMessage());
        }
    }

    /**
     * 添加已处理的键（防重复）
     */
    private synchronized void addProcessedKey(String dedupeKey) {
        // The set is reread from preferences on each call, so every add costs a parse and a full
        // rewrite of the array.
        try {
            Set<String> processedKeys = getProcessedKeys();
            processedKeys.add(dedupeKey);

            // 限制集合大小（保留最近100个）
            if (processedKeys.size() > 100) {
                // LinkedHashSet keeps insertion order, so the array runs from oldest to newest,
                // and copying from length minus 100 keeps the newest 100. With 101 keys the loop
                // starts at index 1 and drops only the first. Adding a key already present does
                // not move it to the end.
                String[] keysArray = processedKeys.toArray(new String[0]);
                processedKeys.clear();
                for (int i = Math.max(0, keysArray.length - 100); i < keysArray.length; i++) {
                    processedKeys.add(keysArray[i]);
                }
            }

            // 转换为JSONArray保存
            JSONArray array = new JSONArray();
            for (String key : processedKeys) {
                array.put(key);
            }

            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so the next getProcessedKeys in this process already sees the new key.
            mPrefs.edit()
                    .putString(KEY_PROCESSED_KEYS, array.toString())
                    .apply();

            Log.d(TAG, "[AppStore] 已处理键已添加: " + dedupeKey);
        } catch (Exception e) {
            Log.e(TAG, "[AppStore] 添加已处理键失败: " + e.getMessage());
        }
    }

    /**
     * 检查是否已处理过
     */
    public synchronized boolean isProcessedKey(String dedupeKey) {
        Set<String> processedKeys = getProcessedKeys();
        return processedKeys.contains(dedupeKey);
    }

    /**
     * 获取已处理键集合（保持保存时的顺序）
     */
    private synchronized Set<String> getProcessedKeys() {
        // A stored value that is not a valid JSON array of strings is logged and treated as empty,
        // so old keys stop matching.
        try {
            String jsonStr = mPrefs.getString(KEY_PROCESSED_KEYS, "[]");
            Set<String> keys = new LinkedHashSet<>();

            JSONArray array = new JSONArray(jsonStr);
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.getString(i));
            }
            return keys;
        } catch (Exception e) {
            Log.e(TAG, "[AppStore] 获取已处理键失败: " + e.getMessage());
            return new HashSet<>();
        }
    }

    /**
     * 构建推送的去重键
     */
    private String constructDedupeKey(JSONObject json) {
        // 组成: pushType + jumpUrl + bizDataId
        String pushType = json.optString("pushType", "");
        String jumpUrl = json.optString("jumpUrl", "");
        String bizDataId = json.optString("bizDataId", "");

        // Missing fields become empty strings: pushType "chat", jumpUrl "/a" and no bizDataId give
        // "chat:/a:". Pushes sharing all three fields are treated as one.
        return pushType + ":" + jumpUrl + ":" + bizDataId;
    }

    /**
     * 清空所有状态
     */
    public synchronized void clearAll() {
        // Removes the pending push and the handled-key list together, after which previously
        // handled pushes can be saved again.
        mPrefs.edit().clear().apply();
        Log.i(TAG, "[AppStore] 已清理所有推送状态");
    }

    /**
     * 诊断信息（用于调试）
     */
    public String getStatusInfo() {
        // Not a pure read: if the pending push has expired, this call clears it and records its
        // key.
        JSONObject data = getPendingPushData();
        Set<String> keys = getProcessedKeys();

        return "PendingPush: " + (data != null ? "yes" : "no") +
               ", ProcessedKeys: " + keys.size();
    }
}
