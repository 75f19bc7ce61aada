/*
 * Receives vivo push SDK callbacks by overriding OpenClientPushMessageReceiver. Notification
 * clicks and pass-through messages are only logged, both to Log and through GeTuiLogger. A new
 * registration ID is logged and also stored in private preferences together with the time it
 * arrived. The class keeps no state beyond its tag.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * VIVO推送消息接收服务（兼容回调方式）
 */
public class VivoPushService extends OpenClientPushMessageReceiver {
    private static final String TAG = "VivoPushService";

    /**
     * 通知被点击回调（兼容回调）
     *
     * @param context 应用上下文
     * @param message 推送消息对象
     */
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
        Log.i(TAG, "VIVO通知被点击（兼容回调）");
        // Click handling only logs the title, content, skip content and params. Nothing here opens
        // a page or acts on them.
        Log.i(TAG, "标题: " + message.getTitle());
        Log.i(TAG, "内容: " + message.getContent());
        Log.i(TAG, "跳转内容: " + message.getSkipContent());
        Log.i(TAG, "自定义参数: " + message.getParams());

        // 使用GeTuiLogger记录日志
        GeTuiLogger.i(TAG, "onNotificationMessageClicked", 
            "标题: " + message.getTitle() + ", 内容: " + message.getContent());
    }

    /**
     * RegId获取回调（兼容回调）
     *
     * @param context 应用上下文
     * @param regId 推送SDK返回的RegId token
     */
    @Override
    public void onReceiveRegId(Context context, String regId) {
        Log.i(TAG, "VIVO RegId注册成功: " + regId);
        
        // 使用GeTuiLogger记录日志
        GeTuiLogger.i(TAG, "onReceiveRegId", "RegId: " + regId);

        // 存储 token 及注册时间
        android.content.SharedPreferences prefs = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        // Each callback overwrites reg_id and reg_time in the vivo_push preferences, so only the
        // latest ID and its epoch-millisecond time are kept. apply writes asynchronously, so the
        // callback returns before the write reaches disk.
        prefs.edit()
             .putString("reg_id", regId)
             .putLong("reg_time", System.currentTimeMillis())
             .apply();
    }

    /**
     * 收到透传消息回调（兼容回调）
     *
     * @param context 应用上下文
     * @param message 透传消息对象
     */
    @Override
    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
        Log.i(TAG, "收到VIVO透传消息");
        // The pass-through payload and its params are only logged. Nothing here stores them or
        // passes them on.
        Log.i(TAG, "消息内容: " + message.getMessage());
        Log.i(TAG, "自定义参数: " + message.getParams());

        // 使用GeTuiLogger记录日志
        GeTuiLogger.i(TAG, "onTransmissionMessage", 
            "消息: " + message.getMessage() + ", 参数: " + message.getParams());

    }
}
