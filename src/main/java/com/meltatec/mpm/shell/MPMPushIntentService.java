/*
 * Receives the push SDK's callbacks and turns each one into saved SharedPreferences state or an
 * event sent through PushBridge. A new client id is stored in "getui_config" and recorded as a
 * cid_ready event in "getui_events". When the id changes, or the connection comes back online, the
 * alias held by GetuiUniModule is bound again, with up to three delayed retries. Command receipts
 * are parsed by message type for their code and sn, then routed by action number to handlers that
 * write "getui_command_results" and alias events. The unbind handler clears the "getui_alias"
 * record only when the receipt's sn matches the pending one. Pass-through messages and
 * notification clicks are dispatched through PushBridge, and feedback is sent when both task and
 * message ids are present.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.BindAliasCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;
import com.igexin.sdk.message.UnBindAliasCmdMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MPM 推送消息处理服务
 *
 * 接收个推 SDK 的回调：CID、透传消息、在线状态、命令结果（标签/别名绑定/别名解绑）、通知到达与点击，
 * 并将结果写入 SharedPreferences 或通过 PushBridge 分发。
 */
public class MPMPushIntentService extends GTIntentService {

    // ==================== 日志标签 ====================
    private static final String TAG = "MPMPushIntentService";

    // ==================== 构造函数 ====================

    public MPMPushIntentService() {
        // The constructor only writes logs. The class has no instance fields, so callbacks share
        // data only through SharedPreferences files and the static calls they make.
        Log.i(TAG, "==================MPMPushIntentService==================");
        Log.i(TAG, "[服务诊断] MPMPushIntentService 实例被创建");
        Log.i(TAG, "[服务诊断] 这证明个推SDK能找到并实例化我们的服务类");
        Log.i(TAG, "[服务诊断] 服务已准备好接收个推SDK的回调");
        Log.i(TAG, "===============================================");
    }

    // ==================== 核心回调方法 ====================

    /**
     * 接收服务进程PID
     * @param context 上下文
     * @param pid 服务PID
     */
    @Override
    public void onReceiveServicePid(Context context, int pid) {
        // The pid is only logged and is not stored anywhere.
        Log.i(TAG, "==================个推服务回调==================");
        Log.i(TAG, "[服务诊断] onReceiveServicePid被调用: PID=" + pid);
        Log.i(TAG, "[服务诊断] 这证明个推SDK正在与MPMPushIntentService通信");
        Log.i(TAG, "===============================================");
        GeTuiLogger.i("IntentService", "onReceiveServicePid", "Service PID: " + pid);
    }

    /**
     * 接收客户端ID
     * @param context 上下文
     * @param cid 客户端唯一标识（CID）
     */
    @Override
    public void onReceiveClientId(Context context, String cid) {
        Log.i(TAG, "==================个推CID回调==================");
        Log.i(TAG, "[服务诊断] onReceiveClientId被调用");
        Log.i(TAG, "[服务诊断] 收到CID（值已脱敏）");
        Log.i(TAG, "[服务诊断] 这证明个推SDK成功初始化并生成了CID");
        Log.i(TAG, "===============================================");
        
        // 获取旧的CID
        SharedPreferences sp = context.getSharedPreferences("getui_config", Context.MODE_PRIVATE);
        // The old id must be read before the put below. apply() updates the in-memory preferences
        // at once, so a read after it would already see the new id, and the change check would
        // never trigger a rebind.
        String oldCid = sp.getString("clientid", null);
        GeTuiLogger.cid(oldCid, cid);
        
        GeTuiLogger.status("CID更新", "CID已生成");
        
        // 保存新的CID及更新时间
        SharedPreferences.Editor editor = context.getSharedPreferences("getui_config", Context.MODE_PRIVATE).edit();
        // The id and its timestamp are written even when the id is unchanged. cid_update_time
        // therefore marks the latest callback, not the latest change of id.
        editor.putString("clientid", cid).putLong("cid_update_time", System.currentTimeMillis()).apply();
        
        // CID发生变化时尝试重新绑定别名
        if (oldCid != null && !oldCid.equals(cid)) {
            // A rebind runs only when a stored id existed and differs from the new one. Old "A"
            // with new "B" rebinds. Old "A" with new "A" does nothing. A null old id only logs.
            Log.i(TAG, "[CID更新] CID已变化，检查是否需要重新绑定别名");
            Log.i(TAG, "[CID更新] CID值发生变化（值已脱敏）");
            rebindAliasAfterNetworkReconnect(context);
        } else if (oldCid == null) {
            Log.i(TAG, "[CID更新] 首次获取CID，稍后如果别名成功绑定，将保存别名信息");
        }
        
        // ================= CID就绪事件记录 =================
        try {
            // The cid_ready event holds only a type and a timestamp, not the id itself.
            // has_new_cid is set to true here and is never cleared by this class.
            JSONObject cidEvent = new JSONObject();
            cidEvent.put("type", "cid_ready");
            cidEvent.put("timestamp", System.currentTimeMillis());
            SharedPreferences.Editor sharedEditor = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE).edit();
            sharedEditor.putString("last_cid_event", cidEvent.toString()).putBoolean("has_new_cid", true).apply();
            
            GeTuiLogger.i("IntentService", "onReceiveClientId", "CID就绪事件已保存（值已脱敏）");
            GeTuiLogger.d("IntentService", "onReceiveClientId", "CID已保存到SharedPreferences");
        } catch (Exception e) {
            // The id was already saved above, so a failure here loses only the cid_ready event and
            // its flag.
            GeTuiLogger.e("IntentService", "onReceiveClientId", "处理CID失败: " + e.getMessage(), e);
        }
    }

    /**
     * 接收透传消息
     * @param context 上下文
     * @param payload 透传消息
     */
    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage payload) {
        Log.i(TAG, "==================个推透传消息回调==================");
        Log.i(TAG, "[服务诊断] onReceiveMessageData被调用");
        Log.i(TAG, "[服务诊断] 这证明个推SDK正在接收透传消息");
        Log.i(TAG, "===============================================");

        // 获取透传消息的参数
        String appid = payload.getAppid();
        // All ids are read up front, so the feedback block at the end still runs when the payload
        // bytes are null.
        String taskId = payload.getTaskId();
        String messageid = payload.getMessageId();
        byte[] payloadData = payload.getPayload();
        String pkgName = payload.getPkgName();
        String clientId = payload.getClientId();

        // data stays null when the SDK gives no payload bytes. In that case nothing is saved or
        // dispatched, but feedback is still attempted.
        String data = null;
        if (payloadData != null) {
            // 将字节数组转换为字符串
            data = new String(payloadData);
            // new String(byte[]) decodes with the platform default charset, which is UTF-8 on
            // Android. Only the byte length goes to the logs, never the content.
            Log.i(TAG, "[透传消息] 已收到，payloadBytes=" + payloadData.length);
            GeTuiLogger.message("透传消息", "payloadBytes=" + payloadData.length);
            
            try {
                // Save and dispatch sit inside this try, so any exception while building the event
                // skips both of them.
                JSONObject messageEvent = new JSONObject();
                messageEvent.put("appid", appid);
                messageEvent.put("taskid", taskId);
                messageEvent.put("messageid", messageid);
                messageEvent.put("payload", data);
                messageEvent.put("pkg", pkgName);
                messageEvent.put("cid", clientId);
                
                GeTuiLogger.i("IntentService", "onReceiveMessageData", "透传消息已解析（内容已脱敏）");
                
                // The message is stored before dispatch, so the last message stays in
                // "getui_messages" even if PushBridge throws.
                saveMessage(context, "透传消息", data);
                
                // ============ 标准化推送分发 ============
                try {
                    // The inner try keeps a dispatch failure out of the outer catch, so it is
                    // logged under its own tag.
                    Log.i(TAG, "[标准分发] 透传消息通过PushBridge分发");
                    PushBridge.dispatchPushEvent(context, "push-transparent", data, "getui");
                    Log.i(TAG, "[标准分发] 透传消息分发完成");
                    GeTuiLogger.i("IntentService", "StandardDispatch", "透传消息已通过PushBridge分发");
                } catch (Exception dispatchError) {
                    Log.e(TAG, "[标准分发] 透传消息分发失败: " + dispatchError.getMessage());
                    GeTuiLogger.e("IntentService", "StandardDispatch", "透传消息分发异常: " + dispatchError.getMessage(), dispatchError);
                }
                
            } catch (Exception e) {
                GeTuiLogger.e("IntentService", "onReceiveMessageData", "处理透传消息失败: " + e.getMessage(), e);
            }
        }

        // 发送透传消息反馈（需要有效的taskId和messageId）
        if (taskId != null && !taskId.isEmpty() && messageid != null && !messageid.isEmpty()) {
            try {
                Log.i(TAG, "[反馈机制] 发送透传消息反馈 - taskid: " + taskId + ", messageid: " + messageid);
                // Feedback needs both ids to be non-null and non-empty. It passes the fixed value
                // 90001, the same value the notification-click feedback uses.
                boolean feedbackResult = PushManager.getInstance().sendFeedbackMessage(
                    context, taskId, messageid, 90001);
                
                // A false return is only logged as a warning. There is no retry.
                if (feedbackResult) {
                    Log.i(TAG, "[反馈机制] ✅ 透传消息反馈成功");
                    GeTuiLogger.i("IntentService", "sendFeedback", "透传消息反馈成功");
                } else {
                    Log.w(TAG, "[反馈机制] ❌ 透传消息反馈失败（SDK返回false）");
                }
            } catch (Exception e) {
                Log.e(TAG, "[反馈机制] 发送透传消息反馈异常: " + e.getMessage());
                GeTuiLogger.e("IntentService", "sendFeedback", "透传消息反馈异常: " + e.getMessage(), e);
            }
        } else {
            // The skip branch logs whether each id was null or empty, so the two cases can be told
            // apart.
            Log.w(TAG, "[反馈机制] ⚠️ 透传消息缺少有效参数，跳过反馈");
            // 记录两个参数的具体值
            Log.w(TAG, "[反馈机制] taskid: " + (taskId == null ? "null" : taskId.isEmpty() ? "空字符串" : taskId));
            Log.w(TAG, "[反馈机制] messageid: " + (messageid == null ? "null" : messageid.isEmpty() ? "空字符串" : messageid));
            Log.w(TAG, "[反馈机制] 说明: 该透传消息可能来自测试推送或其他不需要反馈的消息源");
        }
    }

    // ==================== 在线状态回调 ====================
    
    /**
     * 接收在线状态
     * @param context 上下文
     * @param online 是否在线
     */
    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        // Each callback logs the state. Nothing about online status is persisted.
        GeTuiLogger.network(online ? "在线" : "离线");
        GeTuiLogger.status("网络状态", online ? "已连接" : "已断开");
        
        try {
            JSONObject stateEvent = new JSONObject();
            stateEvent.put("online", online);
            // stateEvent is built only to be logged. It is neither stored nor dispatched.
            GeTuiLogger.i("IntentService", "onReceiveOnlineState", "在线状态事件: " + stateEvent.toString());
            
            // 网络恢复后尝试重新绑定别名
            if (online) {
                // Every switch to online triggers a rebind attempt. The offline case only logs.
                Log.i(TAG, "[网络恢复] 检查是否需要重新绑定别名");
                rebindAliasAfterNetworkReconnect(context);
            }
        } catch (Exception e) {
            GeTuiLogger.e("IntentService", "onReceiveOnlineState", "处理在线状态失败: " + e.getMessage(), e);
        }
    }

    /**
     * 重新绑定别名（CID变化或网络恢复时调用）
     * 
     * 仅当本进程内存在待绑定别名时执行；首次失败后按 1s/2s/3s 间隔最多重试3次。
     * 
     * @param context 应用上下文
     */
    private void rebindAliasAfterNetworkReconnect(Context context) {
        try {
            // The alias comes from a static getter, so it reflects only what GetuiUniModule holds
            // in this process. A null or empty value means there is nothing to rebind.
            String desiredAlias = GetuiUniModule.getDesiredAlias();
            
            if (desiredAlias == null || desiredAlias.isEmpty()) {
                Log.i(TAG, "[网络恢复] 本进程内无待绑定意图，跳过重新绑定");
                GeTuiLogger.i("IntentService", "rebindAliasAfterNetworkReconnect", "无待绑定意图，跳过");
                return;
            }
            
            // orgId is read from "getui_alias" only for this log line, and defaults to "" when
            // missing.
            Log.i(TAG, "[网络恢复] 存在待绑定意图，补绑 - memberId: " + desiredAlias + ", orgId: " + context.getSharedPreferences("getui_alias", Context.MODE_PRIVATE).getString("orgId", ""));
            
            // The sn has the form "<millis>_reconnect", which separates this request from others
            // in later receipts.
            String sn = System.currentTimeMillis() + "_reconnect";
            // The boolean is the call's immediate return. The server's code arrives later through
            // onReceiveCommandResult and is handled by handleBindAliasResult.
            boolean result = PushManager.getInstance().bindAlias(context, desiredAlias, sn);
            Log.i(TAG, "[网络恢复] 别名重新绑定结果: " + (result ? "成功" : "失败") + ", SN: " + sn);
            GeTuiLogger.i("IntentService", "rebindAliasAfterNetworkReconnect", 
                "别名重新绑定: " + (result ? "成功" : "失败") + " (memberId: " + desiredAlias + ")");
            
            // 绑定失败则延迟重试
            if (!result) {
                // After a false return there are at most three more calls, each after a 1000, 2000
                // and 3000 ms sleep in turn. That means up to four calls in total and 6 seconds of
                // sleeping on the calling thread.
                int retryCount = 0;
                int[] retryDelays = {1000, 2000, 3000}; // 重试延迟（毫秒）
                
                while (!result && retryCount < 3) {
                    try {
                        // Indexing with retryCount before incrementing it matches each delay to
                        // its attempt. The first retry sleeps 1000 ms and uses the suffix
                        // "_reconnect_retry1".
                        Thread.sleep(retryDelays[retryCount]);
                        retryCount++;
                        String retrySn = System.currentTimeMillis() + "_reconnect_retry" + retryCount;
                        result = PushManager.getInstance().bindAlias(context, desiredAlias, retrySn);
                        Log.i(TAG, "[网络恢复] 第" + retryCount + "次重试别名绑定: " + (result ? "成功" : "失败"));
                    } catch (InterruptedException e) {
                        // An interrupt ends the retries early, and the final log reports the
                        // result of the last completed call.
                        Log.e(TAG, "[网络恢复] 重试睡眠被中断: " + e.getMessage());
                        break;
                    }
                }
                
                Log.i(TAG, "[网络恢复] 别名重新绑定重试完成 - 最终结果: " + (result ? "成功" : "失败"));
            }
        } catch (Exception e) {
            Log.e(TAG, "[网络恢复] 重新绑定别名失败: " + e.getMessage());
            GeTuiLogger.e("IntentService", "rebindAliasAfterNetworkReconnect", "重新绑定别名异常: " + e.getMessage(), e);
        }
    }

    /**
     * 接收指令执行结果
     * 
     * 标签设置与别名绑定/解绑消息从回执中解析错误码与 sn；其他指令结果码按 0 处理，sn 默认取当前时间戳。
     * 
     * @param context 应用上下文
     * @param cmdMessage 指令消息对象
     */
    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.i(TAG, "==================个推命令结果==================");
        Log.i(TAG, "[个推-命令] 收到命令结果回调");
        Log.i(TAG, "[个推-命令] Action: " + cmdMessage.getAction());
        Log.i(TAG, "[个推-命令] 命令消息: " + cmdMessage.toString());
        Log.i(TAG, "===============================================");
        
        // The action number chooses the handler. The code and sn are taken only from the three
        // known receipt classes below.
        int action = cmdMessage.getAction();
        // The code stays 0 unless the message is a tag, alias bind or unbind type.
        int code = 0;
        
        // This fallback sn is used when the receipt has no sn, and for other messages. A
        // fallback sn such as "<millis>" will not normally equal a stored pendingUnbindSn, so a
        // success receipt without sn is ignored whenever an sn is pending.
        String sn = String.valueOf(System.currentTimeMillis()); // 默认用当前时间戳
        
        // Each receipt's code is a string passed through parseCode. "0" gives 0, " 30001 " gives
        // 30001, and "abc" or null gives -1. A null sn keeps the timestamp fallback.
        if (cmdMessage instanceof BindAliasCmdMessage) {
            BindAliasCmdMessage bindMsg = (BindAliasCmdMessage) cmdMessage;
            code = parseCode(bindMsg.getCode());
            if (bindMsg.getSn() != null) {
                sn = bindMsg.getSn();
            }
        } else if (cmdMessage instanceof UnBindAliasCmdMessage) {
            UnBindAliasCmdMessage unbindMsg = (UnBindAliasCmdMessage) cmdMessage;
            code = parseCode(unbindMsg.getCode());
            if (unbindMsg.getSn() != null) {
                sn = unbindMsg.getSn();
            }
        } else if (cmdMessage instanceof SetTagCmdMessage) {
            SetTagCmdMessage tagMsg = (SetTagCmdMessage) cmdMessage;
            code = parseCode(tagMsg.getCode());
            if (tagMsg.getSn() != null) {
                sn = tagMsg.getSn();
            }
        }
        
        // 10009 goes to the tag handler, 10010 to bind and 10011 to unbind. Any other action is
        // only logged. Because the code comes from the class, not the action, an action whose
        // class matches none of the three arrives with code 0.
        switch (action) {
            case 10009:
                // 标签设置结果
                handleSetTagResult(context, code, sn);
                break;
                
            case 10010:
                // 别名绑定结果
                handleBindAliasResult(context, code, sn);
                break;
                
            case 10011:
                // 别名解绑结果
                handleUnbindAliasResult(context, code, sn);
                break;
                
            default:
                Log.i(TAG, "[个推-命令] 未知命令类型: " + action);
                break;
        }
        
        // This summary is logged for every action, including unknown ones.
        GeTuiLogger.i("IntentService", "onReceiveCommandResult", 
            "Action: " + action + ", Result: " + code + ", SN: " + sn);
    }
    
    /**
     * 处理标签设置结果
     * 
     * @param context 应用上下文
     * @param code 错误码
     * @param sn 请求序号
     */
    private void handleSetTagResult(Context context, int code, String sn) {
        // Code 0 gives the success text. Any other code, including -1 from parseCode, gives the
        // failure text with the code appended.
        String result = (code == 0) ? "成功" : "失败(错误码:" + code + ")";
        Log.i(TAG, "[个推-标签] 设置标签" + result + "，SN: " + sn);
        
        // The tag keys are overwritten on each receipt, so only the latest tag result is kept.
        context.getSharedPreferences("getui_command_results", Context.MODE_PRIVATE)
            .edit()
            .putString("last_tag_result", result)
            .putString("last_tag_sn", sn)
            .putLong("last_tag_time", System.currentTimeMillis())
            .apply();
        
        GeTuiLogger.status("标签设置", result + ", SN: " + sn);
    }
    
    /**
     * 处理别名绑定结果
     * 
     * 结果写入 getui_command_results，并作为事件写入 getui_events。
     * 
     * @param context 应用上下文
     * @param code 错误码（0=成功，30001=频率过快，30002=参数错误）
     * @param sn 请求序号
     */
    private void handleBindAliasResult(Context context, int code, String sn) {
        // 以返回码为准：0=成功；非0=失败
        String result = (code == 0) ? "成功" : "失败(错误码:" + code + ")";
        Log.i(TAG, "==================个推别名绑定结果==================");
        Log.i(TAG, "[个推-别名] 绑定结果: " + result);
        Log.i(TAG, "[个推-别名] 请求序号: " + sn);
        Log.i(TAG, "[个推-别名] 错误码说明: 0=成功, 30001=频率过快, 30002=参数错误");
        Log.i(TAG, "==================================================");
        
        // The code is stored as an int next to the display text, so readers can branch on it
        // without parsing the text.
        context.getSharedPreferences("getui_command_results", Context.MODE_PRIVATE)
            .edit()
            .putString("last_bind_result", result)
            .putString("last_bind_sn", sn)
            .putInt("last_bind_code", code)
            .putLong("last_bind_time", System.currentTimeMillis())
            .apply();

        // 将别名绑定结果写入 getui_events
        try {
            // result is true only for code 0. last_alias_event is shared with the unbind handler,
            // so whichever receipt is handled last wins.
            JSONObject event = new JSONObject();
            event.put("type", "bind_alias_result");
            event.put("result", code == 0);
            event.put("code", code);
            event.put("sn", sn);
            event.put("message", result);
            event.put("timestamp", System.currentTimeMillis());

            // has_new_alias_event is set to true here and is never reset in this class. This
            // handler does not write "getui_alias".
            context.getSharedPreferences("getui_events", Context.MODE_PRIVATE)
                .edit()
                .putString("last_alias_event", event.toString())
                .putBoolean("has_new_alias_event", true)
                .apply();
        } catch (Exception e) {
            Log.e(TAG, "保存别名事件失败: " + e.getMessage());
        }
        
        GeTuiLogger.status("别名绑定", result + ", SN: " + sn);
    }
    
    /**
     * Null, empty and non-numeric codes all map to -1, which every handler treats as failure.
     * Surrounding whitespace is trimmed before parsing.
     */
    private static int parseCode(String codeStr) {
        if (codeStr == null || codeStr.isEmpty()) return -1;
        try { return Integer.parseInt(codeStr.trim()); } catch (NumberFormatException ignore) {
            Log.w(TAG, "[个推-别名] 回执码非数字，按失败处理: " + codeStr);
            return -1; // 非数字视为失败
        }
    }
    
    /**
     * 处理别名解绑结果
     * 
     * 失败时清理在途标记（sn 匹配或无待确认 sn）；成功且 sn 匹配时清理本地别名记录，
     * 若期间已绑定新别名则只清理待确认标记。
     * 
     * @param context 应用上下文
     * @param code 错误码（0=成功，30001=频率过快，30002=参数错误）
     * @param sn 请求序号
     */
    private void handleUnbindAliasResult(Context context, int code, String sn) {
        // The result text is built the same way as in the bind handler, from 0 versus any other
        // code.
        String result = (code == 0) ? "成功" : "失败(错误码:" + code + ")";
        Log.i(TAG, "==================个推别名解绑结果==================");
        Log.i(TAG, "[个推-别名] 解绑结果: " + result);
        Log.i(TAG, "[个推-别名] 请求序号: " + sn);
        Log.i(TAG, "[个推-别名] 错误码说明: 0=成功, 30001=频率过快, 30002=参数错误");
        Log.i(TAG, "==================================================");
        
        // The receipt is recorded in "getui_command_results" before any sn check, so ignored
        // receipts still show up here.
        context.getSharedPreferences("getui_command_results", Context.MODE_PRIVATE)
            .edit()
            .putString("last_unbind_result", result)
            .putString("last_unbind_sn", sn)
            .putInt("last_unbind_code", code)
            .putLong("last_unbind_time", System.currentTimeMillis())
            .apply();

        SharedPreferences aliasSp = context.getSharedPreferences("getui_alias", Context.MODE_PRIVATE);
        // The pending member id and sn are read here but written elsewhere when the unbind is
        // requested. Both may be null.
        String pendingUnbind = aliasSp.getString("pendingUnbindMemberId", null);
        // 解绑请求时记录的待确认 sn
        String pendingSn = aliasSp.getString("pendingUnbindSn", null);
        
        // 失败：保留别名记录待重试，sn 匹配时清理在途标记
        if (code != 0) {
            // On failure the markers are cleared only when no sn is pending or the sn matches.
            // With "s2" pending, a failed "s1" receipt leaves the markers alone. memberId is kept
            // in every failure case.
            if (pendingSn == null || pendingSn.equals(sn)) {
                aliasSp.edit().remove("pendingUnbindMemberId").remove("pendingUnbindSn").apply();
            }
            Log.w(TAG, "[个推-别名] 解绑未成功，保留别名记录待下次重试（已清在途标记）: " + pendingUnbind);
            return;
        }
        // 成功：sn 需与待确认一致，避免旧回执误清最新状态
        if (pendingSn != null && !pendingSn.equals(sn)) {
            // A successful receipt with a different sn returns before any cleanup and writes no
            // alias event.
            Log.w(TAG, "[个推-别名] 解绑回执 sn 不匹配，忽略。回执=" + sn + " 待确认=" + pendingSn);
            return;
        }
        // 期间已绑定了其他 memberId：只清理待确认标记，保留有效绑定
        String currentMemberId = aliasSp.getString("memberId", null);
        // The check needs both ids to be non-null. Pending "m1" with current "m2" removes only the
        // markers. Pending "m1" with current "m1", or either id null, falls through to the full
        // clear.
        if (pendingUnbind != null && currentMemberId != null && !pendingUnbind.equals(currentMemberId)) {
            aliasSp.edit().remove("pendingUnbindMemberId").remove("pendingUnbindSn").apply();
            Log.i(TAG, "[个推-别名] 期间已绑新别名，仅清待确认标记。旧=" + pendingUnbind + " 新=" + currentMemberId);
            return;
        }
        // All member, user and marker keys are removed in one edit, so readers never see a partly
        // cleared record.
        aliasSp.edit()
            .remove("memberId")
            .remove("memberAlias")
            .remove("bindTime")
            .remove("userId")
            .remove("userAlias")
            .remove("pendingUnbindMemberId")
            .remove("pendingUnbindSn")
            .apply();
        Log.i(TAG, "[个推-别名] 服务端确认解绑成功，本地记录已清理: " + pendingUnbind);

        // 将别名解绑结果写入 getui_events
        try {
            // The unbind event is written only on this full-clear path. Every earlier return
            // leaves last_alias_event unchanged.
            JSONObject event = new JSONObject();
            event.put("type", "unbind_alias_result");
            event.put("result", code == 0);
            event.put("code", code);
            event.put("sn", sn);
            event.put("message", result);
            event.put("timestamp", System.currentTimeMillis());

            context.getSharedPreferences("getui_events", Context.MODE_PRIVATE)
                .edit()
                .putString("last_alias_event", event.toString())
                .putBoolean("has_new_alias_event", true)
                .apply();
        } catch (Exception e) {
            Log.e(TAG, "保存别名事件失败: " + e.getMessage());
        }

        GeTuiLogger.status("别名解绑", result + ", SN: " + sn);
    }

    // ==================== 消息处理方法 ====================

    /**
     * 接收通知消息到达
     * @param context 上下文
     * @param notification 通知消息对象
     */
    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage notification) {
        // The title and content are joined with " - ". A null title or content appears as "null".
        GeTuiLogger.message("通知到达", notification.getTitle() + " - " + notification.getContent());
        
        try {
            JSONObject messageInfo = new JSONObject();
            messageInfo.put("title", notification.getTitle());
            messageInfo.put("content", notification.getContent());
            messageInfo.put("messageId", notification.getMessageId());
            GeTuiLogger.i("IntentService", "onNotificationMessageArrived", "通知到达详情: " + messageInfo.toString());
            
            // If saving fails, the method returns before the badge logic below.
            saveMessage(context, "通知到达", notification.getTitle() + " - " + notification.getContent());
        } catch (Exception e) {
            GeTuiLogger.e("IntentService", "onNotificationMessageArrived", "处理通知到达失败: " + e.getMessage(), e);
            return;
        }
        // payload 中带 badge 绝对值时设置角标
        try {
            // optInt returns -1 when "badge" is missing or not numeric, so the badge changes only
            // for values of 0 or more. {"badge":3} sets 3, {"badge":"5"} sets 5, and malformed
            // JSON is skipped silently.
            String payload = notification.getPayload();
            if (payload != null && payload.length() > 0) {
                JSONObject payloadJson = new JSONObject(payload);
                int badge = payloadJson.optInt("badge", -1);
                if (badge >= 0) {
                    BadgeUtil.setBadge(context.getApplicationContext(), badge);
                    Log.i(TAG, "[v3角标] 通知到达，从 payload 设角标绝对值=" + badge);
                }
            }
        } catch (Exception ignore) {}
    }

    /**
     * 接收通知消息点击
     * @param context 上下文
     * @param notification 通知消息对象
     */
    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage notification) {
        Log.i(TAG, "==================推送点击触发==================");
        Log.i(TAG, "[服务诊断] onNotificationMessageClicked被调用");
        Log.i(TAG, "[推送点击] 个推通道通知被点击");
        Log.i(TAG, "[推送点击] 标题: " + notification.getTitle());
        Log.i(TAG, "[推送点击] 内容: " + notification.getContent());
        Log.i(TAG, "[服务诊断] 这证明个推SDK能正常接收和处理推送点击");
        Log.i(TAG, "===============================================");
        
        GeTuiLogger.message("通知点击", notification.getTitle() + " - " + notification.getContent());
        
        try {
            // payload 以原始字符串形式传递
            String payloadStr = notification.getPayload();
            // An empty payload returns before storage, dispatch and feedback, so such clicks get
            // no feedback.
            if (payloadStr == null || payloadStr.isEmpty()) {
                Log.w(TAG, "个推通知缺少payload内容，忽略处理");
                return;
            }
            
            Log.i(TAG, "[推送点击] 个推通知payload: " + payloadStr);
            
            // ============ payload解析（仅用于调试日志） ============
            try {
                // This parse only produces log lines. A failure is caught here and does not stop
                // the storage and dispatch below.
                JSONObject payloadJson = new JSONObject(payloadStr);
                Log.i(TAG, "[推送调试] payload解析成功，字段列表: " + payloadJson.keys().toString());
                
                String jumpUrl = payloadJson.optString("jumpUrl", "");
                String type = payloadJson.optString("type", "");
                String bizDataType = payloadJson.optString("bizDataType", "");
                String id = payloadJson.optString("id", "");
                
                Log.i(TAG, "[推送调试] jumpUrl: " + (jumpUrl.isEmpty() ? "❌未找到" : "✅" + jumpUrl));
                Log.i(TAG, "[推送调试] type: " + (type.isEmpty() ? "❌未找到" : "✅" + type));
                Log.i(TAG, "[推送调试] bizDataType: " + (bizDataType.isEmpty() ? "❌未找到" : "✅" + bizDataType));
                Log.i(TAG, "[推送调试] messageId: " + (id.isEmpty() ? "❌未找到" : "✅" + id));
                
                if (jumpUrl.isEmpty()) {
                    Log.w(TAG, "[推送调试] ⚠️ 关键问题：payload中缺少jumpUrl字段，无法进行页面跳转!");
                    // toString(2) prints the JSON with two-space indentation for easier reading.
                    Log.w(TAG, "[推送调试] 完整payload内容: " + payloadJson.toString(2));
                } else {
                    Log.i(TAG, "[推送调试] ✅ jumpUrl存在，后续应该能正常跳转");
                }
            } catch (Exception parseErr) {
                Log.e(TAG, "[推送调试] payload解析失败: " + parseErr.getMessage());
                Log.i(TAG, "[推送调试] 原始payload: " + payloadStr);
            }
            
            // 优先保存到PushStateManager，失败时降级写入SharedPreferences
            try {
                // The fallback write to "push_pending_events" runs only when PushStateManager
                // throws, not when it succeeds.
                PushStateManager.getInstance(context).setPendingPushData(payloadStr);
                Log.i(TAG, "[SSOT] 推送点击已保存到PushStateManager（集中管理）");
            } catch (Exception stateManagerErr) {
                Log.w(TAG, "[SSOT] PushStateManager管理失败，降级到直接持久化: " + stateManagerErr.getMessage());
                savePushClickToPreferences(context, payloadStr, "getui", notification);
            }
            
            // ============ 触发标准化分发 ============
            PushBridge.dispatchPushEvent(context, "push-click", payloadStr, "getui");
            
            // Dispatch runs after the click is stored. If dispatch throws, the outer catch is
            // reached and feedback is skipped.
            Log.i(TAG, "[推送点击] 个推通知已通过PushBridge标准分发");
            GeTuiLogger.i("IntentService", "onNotificationMessageClicked", "个推通知已通过PushBridge标准分发");
            
            // Feedback comes last and runs only after storage and dispatch have returned normally.
            sendNotificationFeedback(context, notification);
            
        } catch (Exception e) {
            Log.e(TAG, "[推送点击] 处理个推通知点击失败: " + e.getMessage());
            GeTuiLogger.e("IntentService", "onNotificationMessageClicked", "个推通知点击处理异常: " + e.getMessage(), e);
        }
    }

    /**
     * 发送通知消息反馈
     */
    private void sendNotificationFeedback(Context context, GTNotificationMessage notification) {
        try {
            // The same guard as for pass-through feedback applies. Both ids must be non-null and
            // non-empty, or nothing is sent.
            String taskId = notification.getTaskId();
            String messageId = notification.getMessageId();
            
            if (taskId != null && !taskId.isEmpty() && messageId != null && !messageId.isEmpty()) {
                Log.i(TAG, "[反馈机制] 发送通知消息反馈 - taskId: " + taskId + ", messageId: " + messageId);
                
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);
                Log.i(TAG, "[反馈机制] 通知消息反馈结果: " + (result ? "成功" : "失败"));
                GeTuiLogger.i("IntentService", "sendNotificationFeedback", "通知消息反馈: " + (result ? "成功" : "失败"));
            } else {
                Log.w(TAG, "[反馈机制] 通知消息缺少有效的taskId或messageId，跳过反馈 - taskId: " + taskId + ", messageId: " + messageId);
            }
        } catch (Exception e) {
            Log.e(TAG, "[反馈机制] 发送通知消息反馈失败: " + e.getMessage());
            GeTuiLogger.e("IntentService", "sendNotificationFeedback", "通知消息反馈异常: " + e.getMessage(), e);
        }
    }

    /**
     * 从通知消息中提取jumpUrl
     * 
     * 按顺序检查 payload 中的 jumpUrl、url、link、targetUrl、jump_url、target_url 字段；
     * payload 不是 JSON 时，若以 http://、https:// 或 app:// 开头则直接返回。
     * 
     * @param notification 个推通知消息对象
     * @return 提取到的jumpUrl，失败返回null
     */
    private String extractJumpUrlFromNotification(GTNotificationMessage notification) {
        // An empty or null payload skips parsing and goes straight to the null return.
        try {
            String payloadStr = notification.getPayload();
            if (payloadStr != null && !payloadStr.isEmpty()) {
                Log.i(TAG, "[jumpUrl提取] 检查payload: " + payloadStr);
                
                try {
                    JSONObject payloadJson = new JSONObject(payloadStr);
                    
                    // The fields are checked in this order, and the first present, non-empty value
                    // wins. {"url":"a","jumpUrl":"b"} returns "b".
                    String[] urlFields = {"jumpUrl", "url", "link", "targetUrl", "jump_url", "target_url"};
                    for (String field : urlFields) {
                        if (payloadJson.has(field)) {
                            String url = payloadJson.getString(field);
                            if (url != null && !url.isEmpty()) {
                                Log.i(TAG, "[jumpUrl提取] 从payload." + field + "提取到URL: " + url);
                                return url;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "[jumpUrl提取] payload不是JSON格式，尝试直接解析: " + e.getMessage());
                    
                    if (payloadStr.startsWith("http://") || payloadStr.startsWith("https://") || payloadStr.startsWith("app://")) {
                        Log.i(TAG, "[jumpUrl提取] payload直接是URL: " + payloadStr);
                        return payloadStr;
                    }
                }
            }
            
            Log.d(TAG, "[jumpUrl提取] 未找到jumpUrl，返回null");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "[jumpUrl提取] 提取过程异常: " + e.getMessage());
            return null;
        }
    }

    /**
     * 启动应用并传递OPEN_LINK数据
     * 
     * @param context 上下文
     * @param openLinkData OPEN_LINK数据
     */
    private void handleNotificationClickWithOpenLink(Context context, JSONObject openLinkData) {
        try {
            // Uses the package's launcher intent. When the package has no launcher activity, the
            // call returns null and nothing starts.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.putExtra("openlink_data", openLinkData.toString());
                launchIntent.putExtra("from_notification", true);
                launchIntent.putExtra("notification_type", "OPEN_LINK");
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity
                // context such as a service. CLEAR_TOP brings an existing instance forward.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                context.startActivity(launchIntent);
                Log.i(TAG, "[个推通知→OPEN_LINK] 已启动应用并传递OPEN_LINK数据");
                GeTuiLogger.i("IntentService", "handleNotificationClickWithOpenLink", "已启动应用并传递OPEN_LINK数据");
            }
        } catch (Exception e) {
            Log.e(TAG, "[个推通知→OPEN_LINK] 启动应用失败: " + e.getMessage());
            GeTuiLogger.e("IntentService", "handleNotificationClickWithOpenLink", "启动应用失败: " + e.getMessage(), e);
        }
    }

    /**
     * 推送点击事件持久化到SharedPreferences（PushStateManager失败时的降级方案）
     * 
     * @param context 应用上下文
     * @param payload 原始推送payload数据
     * @param sourceType 来源类型
     * @param notification 个推通知消息对象
     */
    private void savePushClickToPreferences(Context context, String payload, String sourceType, GTNotificationMessage notification) {
        try {
            Log.i(TAG, "[持久化] 开始保存推送点击事件到SharedPreferences");
            
            // The event keeps the raw payload together with the notification fields, so a reader
            // can recover the click without re-parsing.
            JSONObject eventData = new JSONObject();
            eventData.put("type", "push-click");
            eventData.put("source", sourceType);
            eventData.put("payload", payload);
            eventData.put("timestamp", System.currentTimeMillis());
            eventData.put("title", notification.getTitle());
            eventData.put("content", notification.getContent());
            eventData.put("messageId", notification.getMessageId());

            // 从payload中提取jumpUrl（无则取url）
            String detectedUrl = null;

            try {
                // optString with a null fallback returns null only when the key is missing. An
                // empty jumpUrl counts as found, and then url is not consulted.
                JSONObject payloadJson = new JSONObject(payload);
                detectedUrl = payloadJson.optString("jumpUrl", null);
                if (detectedUrl == null) {
                    detectedUrl = payloadJson.optString("url", null);
                }
                if (detectedUrl != null) {
                    eventData.put("jumpUrl", detectedUrl);
                }

            } catch (Exception parseErr) {
                Log.d(TAG, "[持久化] payload解析失败，可能不是JSON格式");
            }

            // The event and its flags go in one edit. has_pending_push and pending_source tell
            // readers that an event is waiting and which channel sent it.
            SharedPreferences pendingPrefs = context.getSharedPreferences("push_pending_events", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pendingPrefs.edit();
            
            editor.putString("pending_push_click", eventData.toString());
            editor.putLong("pending_push_timestamp", System.currentTimeMillis());
            editor.putBoolean("has_pending_push", true);
            editor.putString("pending_source", sourceType);
            
            editor.apply();
            
            Log.i(TAG, "[持久化] 推送点击事件已保存到SharedPreferences");
            Log.i(TAG, "[持久化] 事件数据: " + eventData.toString());
            
            GeTuiLogger.i("IntentService", "savePushClickToPreferences", "推送点击事件已持久化，jumpUrl: " + detectedUrl);
        } catch (Exception e) {
            Log.e(TAG, "[持久化] 保存推送点击事件失败: " + e.getMessage());
            GeTuiLogger.e("IntentService", "savePushClickToPreferences", "持久化推送点击事件异常: " + e.getMessage(), e);
        }
    }

    /**
     * 保存消息到本地存储
     * @param context 上下文
     * @param type 消息类型
     * @param message 消息内容
     */
    private void saveMessage(Context context, String type, String message) {
        try {
            // Only the last message is kept. Each call overwrites the text, type and time, and
            // increments a running count.
            SharedPreferences sp = context.getSharedPreferences("getui_messages", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("last_message", message);
            editor.putString("last_message_type", type);
            // The time is formatted with the default locale into the pattern yyyy-MM-dd HH:mm:ss,
            // using a new formatter on each call.
            editor.putString("last_message_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
            
            // 消息计数加一
            int messageCount = sp.getInt("message_count", 0);
            // The count is read from the stored value before the edit is applied. A stored 4
            // becomes 5, and a missing count starts from 0, so it becomes 1.
            editor.putInt("message_count", messageCount + 1);
            
            editor.apply();
            Log.i(TAG, "消息已保存: " + type + " - " + message);
        } catch (Exception e) {
            Log.e(TAG, "保存消息失败: " + e.getMessage());
        }
    }

    /**
     * 启动应用并传递通知数据
     * @param context 上下文
     * @param notificationData 通知数据
     */
    private void handleNotificationClick(Context context, JSONObject notificationData) {
        try {
            // Same launch path as the OPEN_LINK variant, but the data goes under
            // "notification_click" with no notification_type extra.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent != null) {
                launchIntent.putExtra("notification_click", notificationData.toString());
                launchIntent.putExtra("from_notification", true);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                context.startActivity(launchIntent);
                GeTuiLogger.i("IntentService", "handleNotificationClick", "已启动应用并传递通知数据");
            }
        } catch (Exception e) {
            GeTuiLogger.e("IntentService", "handleNotificationClick", "启动应用失败: " + e.getMessage(), e);
        }
    }
}
