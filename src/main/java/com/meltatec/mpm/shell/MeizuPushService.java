/*
 * Receives Meizu push SDK callbacks as a MzPushMessageReceiver subclass and reports each event to
 * logcat; registration results, alias success and notification arrival or click also go to
 * GeTuiLogger. A successful registration writes the push id and the current time into the private
 * preferences file meizu_push, under the keys push_id and reg_time.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

/**
 * MeizuPushService
 * 魅族推送回调接收器
 * 处理魅族推送的消息接收、注册状态等事件
 * Besides logging, the only work this receiver does is persisting the push id after a
 * successful registration.
 */
public class MeizuPushService extends MzPushMessageReceiver {
    
    private static final String TAG = "MeizuPushService";
    
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        Log.i(TAG, "魅族推送注册状态: " + registerStatus.getCode());
        
        // Status codes are compared with the string "200"; a null or any other code takes the
        // failure branch and nothing is written.
        if ("200".equals(registerStatus.getCode())) {
            String pushId = registerStatus.getPushId();
            Log.i(TAG, "魅族PushId注册成功: " + pushId);
            
            GeTuiLogger.i(TAG, "onRegisterStatus", "PushId: " + pushId);
            
            // 保存PushId及注册时间
            SharedPreferences prefs = context.getSharedPreferences("meizu_push", Context.MODE_PRIVATE);
            // apply writes to disk asynchronously; each success overwrites the previous push_id
            // and reg_time, so the file holds the most recent registration reported here.
            prefs.edit()
                .putString("push_id", pushId)
                .putLong("reg_time", System.currentTimeMillis())
                .apply();
        } else {
            Log.e(TAG, "魅族推送注册失败: " + registerStatus.getMessage());
            GeTuiLogger.e(TAG, "onRegisterStatus", "注册失败: " + registerStatus.getMessage(), null);
        }
    }
    
    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus unRegisterStatus) {
        // Unregistration and switch-state callbacks only log a boolean; no stored state changes,
        // and the saved push_id is kept after unregistering.
        Log.i(TAG, "魅族推送反注册状态: " + unRegisterStatus.isUnRegisterSuccess());
    }
    
    @Override
    public void onPushStatus(Context context, PushSwitchStatus pushSwitchStatus) {
        Log.i(TAG, "魅族推送开关状态: " + pushSwitchStatus.isSwitchNotificationMessage());
    }
    
    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus subAliasStatus) {
        // Alias success is also sent to GeTuiLogger, while an alias failure, like both tag
        // outcomes, goes only to logcat.
        if ("200".equals(subAliasStatus.getCode())) {
            Log.i(TAG, "魅族别名设置成功: " + subAliasStatus.getAlias());
            GeTuiLogger.i(TAG, "onSubAliasStatus", "别名: " + subAliasStatus.getAlias());
        } else {
            Log.e(TAG, "魅族别名设置失败: " + subAliasStatus.getMessage());
        }
    }
    
    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus subTagsStatus) {
        if ("200".equals(subTagsStatus.getCode())) {
            Log.i(TAG, "魅族标签设置成功: " + subTagsStatus.getTagList());
        } else {
            Log.e(TAG, "魅族标签设置失败: " + subTagsStatus.getMessage());
        }
    }
    
    @Override
    public void onNotificationArrived(Context context, MzPushMessage mzPushMessage) {
        // The self-defined content string is logged to logcat but left out of the GeTuiLogger
        // record, which gets only title and content; the click handler below does the same.
        Log.i(TAG, "魅族通知到达");
        Log.i(TAG, "标题: " + mzPushMessage.getTitle());
        Log.i(TAG, "内容: " + mzPushMessage.getContent());
        Log.i(TAG, "自定义内容: " + mzPushMessage.getSelfDefineContentString());
        
        // 记录日志
        GeTuiLogger.i(TAG, "onNotificationArrived", 
            "标题: " + mzPushMessage.getTitle() + ", 内容: " + mzPushMessage.getContent());
    }
    
    @Override
    public void onNotificationClicked(Context context, MzPushMessage mzPushMessage) {
        Log.i(TAG, "魅族通知被点击");
        Log.i(TAG, "标题: " + mzPushMessage.getTitle());
        Log.i(TAG, "内容: " + mzPushMessage.getContent());
        Log.i(TAG, "自定义内容: " + mzPushMessage.getSelfDefineContentString());
        
        // 记录日志
        GeTuiLogger.i(TAG, "onNotificationClicked", 
            "标题: " + mzPushMessage.getTitle() + ", 内容: " + mzPushMessage.getContent());
    }
    
    @Override
    public void onNotificationDeleted(Context context, MzPushMessage mzPushMessage) {
        // Deletion only logs the title and is not reported to GeTuiLogger.
        Log.i(TAG, "魅族通知被删除: " + mzPushMessage.getTitle());
    }
}
