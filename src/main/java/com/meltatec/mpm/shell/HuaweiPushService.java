/*
 * Receives callbacks from the HMS push service. A new push token is logged, then stored with its
 * arrival time in the push_config preferences. A data message is stored only if it parses as JSON:
 * it goes into the getui_messages preferences as the latest message, with a type label and a local
 * timestamp. Send results are only logged. Each store keeps a single value, so every new token or
 * message overwrites the previous one.
 */
package com.meltatec.mpm.shell;

import android.util.Log;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 华为Push服务
 * 处理华为推送消息和令牌
 */
public class HuaweiPushService extends HmsMessageService {
    private static final String TAG = "HuaweiPushService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.i(TAG, "华为Push Token: " + token);
        GeTuiLogger.i("HuaweiPush", "onNewToken", "获取到华为Token: " + token);

        // 保存令牌到本地配置
        saveTokenToPushConfig(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // If the payload is not valid JSON, the JSONObject constructor throws and the catch logs
        // it, so nothing is written and the previously saved message stays.
        String messageBody = remoteMessage.getData();
        Log.i(TAG, "收到华为透传消息: " + messageBody);
        GeTuiLogger.message("华为透传消息", messageBody);

        try {
            // 校验消息是否为合法JSON，不合法时进入异常分支
            new JSONObject(messageBody);

            // 保存消息（供UniApp读取，统一存储格式）
            android.content.SharedPreferences msgPrefs = getSharedPreferences("getui_messages", MODE_PRIVATE);
            // The three last_message keys are written in one apply call, so readers see the text,
            // type and time of the same message together.
            msgPrefs.edit()
                    .putString("last_message", messageBody)
                    .putString("last_message_type", "华为推送")
                    .putString("last_message_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()))
                    .apply();

            GeTuiLogger.i("HuaweiPush", "onMessageReceived", "消息已保存: " + messageBody);

        } catch (Exception e) {
            Log.e(TAG, "处理华为消息失败: " + e.getMessage());
            GeTuiLogger.e("HuaweiPush", "onMessageReceived", "处理消息失败: " + e.getMessage(), e);
        }
    }

    @Override
    public void onMessageSent(String msgId) {
        super.onMessageSent(msgId);
        Log.i(TAG, "消息发送成功: " + msgId);
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        super.onSendError(msgId, e);
        Log.e(TAG, "消息发送失败: " + msgId + ", 错误: " + e.getMessage());
    }

    /**
     * 将华为Token及获取时间保存到本地配置
     * @param token 华为Token
     */
    private void saveTokenToPushConfig(String token) {
        // Any failure is logged and swallowed, so a storage error never propagates out of
        // onNewToken.
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("push_config", MODE_PRIVATE);
            prefs.edit()
                    .putString("huawei_token", token)
                    .putLong("huawei_token_time", System.currentTimeMillis())
                    .apply();

            Log.i(TAG, "华为Token已保存");
        } catch (Exception e) {
            Log.e(TAG, "保存华为Token失败: " + e.getMessage());
        }
    }
}
