/*
 * Static logger for push-related events. Each line is formatted as a timestamp, caller tag, level
 * and message under the fixed GeTui_Log tag, and key events are also copied into a bounded
 * in-memory cache that callers can snapshot or clear. Every public logging method first checks the
 * shared DEBUG flag and returns at once when it is false. Because this class only ever sets DEBUG
 * to false, nothing reaches Logcat or the cache while that holds. Only init, i, status, message
 * and cid add to the cache; the other methods write to Logcat only.
 */
package com.meltatec.mpm.shell;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * GeTuiLogger
 *
 * GeTui Push log management tools:
 *   1. Unified logging format
 *   2. Log level output
 *   3. Output only when DEBUG is set
 *   4. Log caching and collection
 */
public class GeTuiLogger {

    private static final String TAG = "GeTui_Log";
    /**
     * Starts false, and setDebugEnabled also stores false, so the guard at the top of each logging
     * method returns.
     */
    private static boolean DEBUG;

    /**
     * Debug output is kept off; the argument is ignored.
     */
    public static void setDebugEnabled(boolean debug) {
        // Whatever the argument, the flag is stored as false.
        DEBUG = false;
    }

    /**
     * Log cache (preparation for log collection)
     */
    private static final int MAX_LOG_SIZE = 100;
    /**
     * Synchronized wrapper, so single add, remove and clear calls from different threads do not
     * corrupt the list; the oldest entry sits at index 0.
     */
    private static final List<String> logCache = Collections.synchronizedList(new ArrayList<String>());
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    /**
     * Add log to cache
     */
    private static void addToCache(String message) {
        // Evicts the oldest entry before adding, so a full cache of 100 entries drops index 0 and
        // is back at 100 after the add.
        if (logCache.size() >= MAX_LOG_SIZE) {
            logCache.remove(0);
        }
        String timestamp = dateFormat.format(new Date());
        logCache.add(timestamp + " " + message);
    }

    /**
     * Get cached logs (for log collection)
     */
    public static List<String> getCachedLogs() {
        // Returns a copy, so callers can iterate or modify the result without affecting the cache.
        return new ArrayList<>(logCache);
    }

    /**
     * Clear log cache
     */
    public static void clearCache() {
        logCache.clear();
    }

    /**
     * Format log message
     */
    private static String formatMessage(String tag, String level, String message) {
        String timestamp = dateFormat.format(new Date());
        // Produces text such as "[09:15:02.031][Push][init] connected"; the caller's tag goes into
        // the text because Logcat always receives the fixed TAG.
        return String.format("[%s][%s][%s] %s", timestamp, tag, level, message);
    }

    public static void init(String tag, String message) {
        if (!DEBUG) return;
        String finalMessage = formatMessage(tag, "init", message);
        Log.i(TAG, "========================================");
        Log.i(TAG, finalMessage);
        Log.i(TAG, "========================================");
        // Caches the raw message with an [INIT] prefix; addToCache adds its own timestamp.
        addToCache("[INIT] " + message);
    }

    /**
     * Verbose log
     */
    public static void v(String tag, String level, String message) {
        if (!DEBUG) return;
        Log.v(TAG, formatMessage(tag, level, message));
    }


    /**
     * Debug log
     */
    public static void d(String tag, String level, String message) {
        if (!DEBUG) return;
        Log.d(TAG, formatMessage(tag, level, message));
    }


    /**
     * Information log (key information)
     */
    public static void i(String tag, String level, String message) {
        if (!DEBUG) return;

        Log.i(TAG, formatMessage(tag, level, message));
        // Among v, d, i, w and e, only the info level is cached.
        addToCache("[INFO] " + message);
    }

    /**
     * Warning log
     */
    public static void w(String tag, String level, String message) {
        if (!DEBUG) return;
        Log.w(TAG, formatMessage(tag, level, message));
    }

    /**
     * Error logs (abnormal conditions)
     */
    public static void e(String tag, String level, String message) {
        if (!DEBUG) return;
        Log.e(TAG, formatMessage(tag, level, message));
    }

    /**
     * Error logs (with exception instance)
     */
    public static void e(String tag, String level, String message, Throwable throwable) {
        if (!DEBUG) return;
        Log.e(TAG, formatMessage(tag, level, message), throwable);
    }

    /**
     * GeTui push status log (important status points)
     */
    public static void status(String action, String detail) {
        if (!DEBUG) return;

        Log.i(TAG, "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        Log.i(TAG, "│ 个推状态: " + action);
        Log.i(TAG, "│ 详细信息: " + detail);
        Log.i(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        // Status entries are cached as "action - detail" under a [STATUS] prefix.
        addToCache("[STATUS] " + action + " - " + detail);
    }

    /**
     * GeTui message logs (received message)
     */
    public static void message(String type, String content) {
        if (!DEBUG) return;
        Log.i(TAG, "\u250c\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        Log.i(TAG, "│ 消息类型: " + type);
        Log.i(TAG, "│ 消息内容: " + content);
        Log.i(TAG, "│ 接收时间: " + dateFormat.format(new Date()));
        Log.i(TAG, "\u2514\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        addToCache("[MESSAGE] " + type + ": " + content);
    }

    /**
     * CID change log
     */
    public static void cid(String oldCid, String newCid) {
        if (!DEBUG) return;
        Log.i(TAG, "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
        Log.i(TAG, "★ CID变更通知");
        // Only whether each CID is present is logged, not its value; null and empty both count as
        // absent.
        Log.i(TAG, "★ 旧CID: " + (oldCid != null && !oldCid.isEmpty() ? "已存在" : "无"));
        Log.i(TAG, "★ 新CID: " + (newCid != null && !newCid.isEmpty() ? "已生成" : "无"));
        Log.i(TAG, "★ 时间: " + dateFormat.format(new Date()));
        Log.i(TAG, "\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605\u2605");
        // The cache entry reflects only whether newCid is non-empty, not the old CID.
        addToCache("[CID] " + (newCid != null && !newCid.isEmpty() ? "已更新" : "未获取"));
    }

    /**
     * Lifecycle logs (key lifecycle methods)
     */
    public static void lifecycle(String method, String status) {
        if (!DEBUG) return;
        // Lifecycle, network and alias/tag lines go to Logcat only and are never cached.
        Log.i(TAG, String.format("▶ [生命周期][%s] %s", method, status));
    }

    /**
     * Network status logs (network changes)
     */
    public static void network(String status) {
        if (!DEBUG) return;

        Log.i(TAG, String.format("◉ [网络状态] %s", status));
    }

    /**
     * Alias/tag operation log
     */
    public static void aliasTag(String operation, String target, boolean success) {
        if (!DEBUG) return;
        // The boolean picks the success or failure mark appended after the operation and target.
        String status = success ? "✓ 成功" : "✗ 失败";
        Log.i(TAG, String.format("◆ [%s] %s %s", operation, target, status));
    }
}
