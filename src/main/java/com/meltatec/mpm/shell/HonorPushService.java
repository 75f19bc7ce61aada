/*
 * Keeps a push token in SharedPreferences and records incoming pass-through messages. init only
 * writes log lines, and getToken reads the "push_token" value from the "honor_push" file, which
 * saveToken in the nested service writes. When a new token arrives, the service writes it to two
 * files, "push_config" and "honor_push", each with a wall-clock timestamp. A received message is
 * saved only if its string form parses as a JSON object, and it replaces the previous one under
 * "last_message" with a type label and a local time string.
 */
package com.meltatec.mpm.shell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class HonorPushService {
    private static final String TAG = "HonorPushService";

    /**
     * 初始化荣耀推送服务
     */
    public static void init(Context context, boolean isDebug) {
        // Any exception thrown while logging is caught, so init never throws.
        try {
            Log.i(TAG, "初始化荣耀推送服务");
            GeTuiLogger.i("HonorPush", "init", "荣耀推送初始化" + (isDebug ? "（调试模式）" : ""));
        } catch (Exception e) {
            Log.e(TAG, "荣耀推送初始化失败: " + e.getMessage());
            GeTuiLogger.e("HonorPush", "init", "初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取荣耀 Push Token
     */
    public static String getToken(Context context) {
        try {
            // Returns null when no token has been saved or when the read throws.
            android.content.SharedPreferences prefs = context.getSharedPreferences("honor_push", Context.MODE_PRIVATE);
            return prefs.getString("push_token", null);
        } catch (Exception e) {
            Log.e(TAG, "获取Token失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 荣耀推送服务
     */
    public static class MyHonorMsgService extends Service {

        // 接收荣耀推送的 token
        public void onNewToken(String token) {
            // Both stores are written on each new token, first the config file and then the local
            // one.
            Log.i(TAG, "荣耀Push Token已获取");
            GeTuiLogger.i("HonorPush", "onNewToken", "获取到荣耀Token");

            // 将 token 记录到推送配置
            saveTokenToPushConfig(token);

            // 保存 token 到本地
            saveToken(token);
        }

        // 接收透传消息
        public void onMessageReceived(Object message) {
            // The raw string form is logged and stored in full.
            String msgString = message.toString();
            Log.i(TAG, "收到荣耀透传消息: " + msgString);
            GeTuiLogger.message("荣耀透传消息", msgString);

            // A string that is not a JSON object makes the JSONObject constructor throw, so
            // nothing is stored and only the failure is logged.
            try {
                // 校验消息是否为合法 JSON
                new JSONObject(msgString);

                // 保存消息到本地SharedPreferences
                android.content.SharedPreferences prefs = getSharedPreferences("getui_messages", Context.MODE_PRIVATE);
                // apply writes asynchronously, and each message overwrites the previous one, so
                // only the latest is kept; the time uses the device's default locale.
                prefs.edit()
                        .putString("last_message", msgString)
                        .putString("last_message_type", "荣耀推送")
                        .putString("last_message_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                        .apply();

                GeTuiLogger.i("HonorPush", "onMessageReceived", "消息已保存: " + msgString);
            } catch (Exception e) {
                Log.e(TAG, "处理荣耀消息失败: " + e.getMessage());
                GeTuiLogger.e("HonorPush", "onMessageReceived", "处理消息失败: " + e.getMessage(), e);
            }
        }

        // 将 token 记录到推送配置
        private void saveTokenToPushConfig(String token) {
            try {
                // 保存 token 到 SharedPreferences
                android.content.SharedPreferences prefs = getSharedPreferences("push_config", Context.MODE_PRIVATE);
                // The time is System.currentTimeMillis, wall-clock milliseconds.
                prefs.edit()
                        .putString("honor_token", token)
                        .putLong("honor_token_time", System.currentTimeMillis())
                        .apply();

                Log.i(TAG, "荣耀Token已保存");
            } catch (Exception e) {
                Log.e(TAG, "保存荣耀Token失败: " + e.getMessage());
            }
        }

        // 保存 token 到本地
        private void saveToken(String token) {
            try {
                android.content.SharedPreferences prefs = getSharedPreferences("honor_push", Context.MODE_PRIVATE);
                // These are the keys getToken reads back through the outer class.
                prefs.edit()
                        .putString("push_token", token)
                        .putLong("token_update_time", System.currentTimeMillis())
                        .apply();

                GeTuiLogger.i("HonorPush", "saveToken", "Token已保存到本地");
            } catch (Exception e) {
                Log.e(TAG, "保存Token失败: " + e.getMessage());
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means no client can bind to this service.
            return null;
        }
    }
}
