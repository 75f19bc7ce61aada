/*
 * Exposes GeTui push SDK operations to uni-app JavaScript. Each @UniJSMethod takes its Context
 * from mUniSDKInstance, calls PushManager or SharedPreferences, and replies through a
 * UniJSCallback with a fastjson object; caught exceptions become replies too. The instance set by
 * onActivityCreate or initialize is kept in the static sInstance so static code can call
 * fireGlobalPushEvent. That call converts org.json data, fires a uni-app global event on the main
 * thread and stores a copy in getui_events. JS polls getPendingGlobalEvent, which drains several
 * stored event slots in a fixed order and returns one event per call.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 个推Uni-app原生插件模块
 * 提供个推SDK的核心功能：初始化、设备ID获取、徽章设置、推送控制等
 */
public class GetuiUniModule extends UniModule {
    private static final String TAG = "GetuiUniModule";

    // 静态实例引用,供静态事件分发使用
    private static volatile GetuiUniModule sInstance;

    // 事件分发防递归标志
    private static final ThreadLocal<Boolean> sIsProcessingEvent = new ThreadLocal<Boolean>() {
        // Starts false on every thread, so the first fireGlobalPushEvent on a thread is never
        // treated as re-entrant. Because the flag is per thread, a dispatch running on the main
        // thread does not block one running on a worker thread.
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    // 主线程Handler，用于事件分发
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    // 本进程内期望绑定的别名：绑定时写入，解绑时清空
    private static volatile String sDesiredAlias = null;

    /**
     * 获取当前期望的别名
     */
    public static String getDesiredAlias() {
        // Returns the alias last passed to bindAliasWithRetry in this process. It is null before
        // any bind and after unbindUserAlias gets past its two early returns. The value lives only
        // in memory; the persisted counterpart is memberId in the getui_alias preferences.
        return sDesiredAlias;
    }

    /**
     * 检查实例是否已创建并可用
     */
    public static boolean isInstanceReady() {
        // True from the moment onActivityCreate or initialize stores an instance until
        // onActivityDestroy of that same instance clears it. fireGlobalPushEvent also needs
        // mUniSDKInstance to be non-null, so true here does not by itself mean dispatch will
        // happen.
        return sInstance != null;
    }

    /**
     * 插件加载时自动调用
     */
    @Override
    public void onActivityCreate() {
        // Overwrites sInstance unconditionally, so the module of the most recently created
        // activity becomes the target of fireGlobalPushEvent. PushBridge.markJsReady then receives
        // this instance's context.
        super.onActivityCreate();
        // 保存实例引用
        sInstance = this;
        Log.i(TAG, "[GetuiUniModule] 实例已创建,JS层可开始查询push_pending_events中的待处理消息");

        // 通知PushBridge JS层已就绪
        PushBridge.markJsReady(mUniSDKInstance.getContext());
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // 清理实例引用
        if (sInstance == this) {
            // Only the registered instance clears the reference. Destroying an older module after
            // a newer one has replaced it therefore leaves the newer dispatch target in place.
            sInstance = null;
        }
        Log.i(TAG, "[事件分发] GetuiUniModule实例已销毁");
    }

    /**
     * 初始化个推SDK
     * @param options 配置项（未使用）
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void initialize(JSONObject options, UniJSCallback callback) {
        // 📊 状态检查日志
        Log.i(TAG, "==================个推状态检查==================");
        Log.i(TAG, "[个推-状态] JS层调用initialize方法");
        
        // 保存实例引用
        if (sInstance == null) {
            // Unlike onActivityCreate, this path keeps an existing sInstance and only fills the
            // reference when it is empty.
            sInstance = this;
            Log.i(TAG, "[GetuiUniModule] 实例引用已设置");
        } else {
            Log.i(TAG, "[GetuiUniModule] 实例引用已存在,跳过设置");
        }
        Log.i(TAG, "===============================================");
        
        try {
            // 检查隐私同意状态
            Context context = mUniSDKInstance.getContext();
            // The rest of the method runs only when PrivacyManager reports consent. Without
            // consent, the reply carries errorCode PRIVACY_NOT_AGREED and this call does not touch
            // PushManager.
            boolean privacyAgreed = PrivacyManager.isPrivacyAgreed(context);
            
            if (!privacyAgreed) {
                Log.w(TAG, "[个推-状态] 用户未同意隐私政策，无法初始化SDK");
                
                // Here, as in the other bridge methods that reply, a null callback skips only the
                // reply; the work before it still runs.
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", "用户未同意隐私政策");
                    result.put("initialized", false);
                    result.put("errorCode", "PRIVACY_NOT_AGREED");
                    callback.invoke(result);
                }
                return;
            }
            
            // 尝试主动初始化SDK（如果推送尚未开启）
            boolean pushTurnedOn = PushManager.getInstance().isPushTurnedOn(context);
            
            // When push is off, startup goes through MPMApplication.initSDKsAfterPrivacyConsent if
            // the application object is of that class. Any other Application falls back to
            // PushManager.initialize followed by turnOnPush on the page context.
            if (!pushTurnedOn) {
                Log.w(TAG, "[个推-状态] 推送服务未开启，尝试初始化并开启...");
                
                // 尝试通过Application初始化SDK
                Context appContext = context.getApplicationContext();
                if (appContext instanceof MPMApplication) {
                    ((MPMApplication) appContext).initSDKsAfterPrivacyConsent();
                } else {
                    // 直接初始化个推SDK
                    PushManager.getInstance().initialize(context);
                    PushManager.getInstance().turnOnPush(context);
                }
            }
            
            // 尝试获取CID
            String cid = PushManager.getInstance().getClientid(context);
            
            // 如果PushManager未返回CID，尝试从持久化存储读取
            if (cid == null || cid.isEmpty()) {
                // The CID lookup falls back in three steps: PushManager, then the clientid key in
                // the getui_config preferences, then a fresh initialize, a 500 ms pause and one
                // more PushManager query. If all three come back empty, the reply leaves out
                // clientId and cid instead of failing.
                Log.w(TAG, "[个推-CID] PushManager未返回CID，尝试从SharedPreferences读取...");
                SharedPreferences prefs = context.getSharedPreferences("getui_config", Context.MODE_PRIVATE);
                cid = prefs.getString("clientid", null);
                
                if (cid != null && !cid.isEmpty()) {
                    Log.i(TAG, "[个推-CID] 已从SharedPreferences获取CID");
                } else {
                    // 如果还是没有，触发SDK重新初始化
                    Log.w(TAG, "[个推-CID] SharedPreferences中也没有CID，触发SDK重新初始化...");
                    // The 500 ms pause gives asynchronous registration one window to produce a CID
                    // before the second query. Because the method is annotated uiThread = true,
                    // the pause holds that thread. An InterruptedException goes to the outer catch
                    // and is reported as success false.
                    PushManager.getInstance().initialize(context);
                    // 等待获取CID（异步）
                    Thread.sleep(500);
                    cid = PushManager.getInstance().getClientid(context);
                }
            }
            
            // Push state is read again after any initialization above, so pushOn reflects a
            // turnOnPush issued moments ago, to the extent the SDK reports it synchronously.
            boolean isOn = PushManager.getInstance().isPushTurnedOn(context);
            
            // 📊 输出状态信息
            Log.i(TAG, "==================个推状态信息==================");
            Log.i(TAG, "[个推-CID] 当前CID: " + (cid != null ? "已生成" : "等待生成"));
            Log.i(TAG, "[个推-状态] 推送服务: " + (isOn ? "已开启" : "未开启"));
            Log.i(TAG, "================================================");
            
            // CID存在时构造CID就绪事件数据（仅记录日志，不分发）
            if (cid != null && !cid.isEmpty()) {
                JSONObject cidEvent = new JSONObject();
                cidEvent.put("cid", cid);
                cidEvent.put("clientId", cid);
                Log.i(TAG, "[个推-事件] 准备发送CID就绪事件");
            }
            
            // 返回初始化状态
            if (callback != null) {
                // On this path initialized is true even when no CID exists yet. clientId and cid
                // are added together and only when non-empty, so JS has to check whether they are
                // present rather than rely on success.
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "SDK已初始化");
                result.put("initialized", true);
                result.put("pushOn", isOn);
                if (cid != null && !cid.isEmpty()) {
                    result.put("clientId", cid);
                    result.put("cid", cid);
                }
                callback.invoke(result);
            }
        } catch (Exception e) {
            // An exception reply carries only success and message. Unlike the privacy branch, it
            // has no initialized or errorCode field.
            Log.e(TAG, "状态检查失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("message", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 兼容旧版JS入口：init 方法 - 将请求委托给 initialize 方法
     */
    @UniJSMethod(uiThread = true)
    public void init(UniJSCallback callback) {
        Log.i(TAG, "[个推-状态] JS层调用init方法（兼容入口），委托到initialize");
        // initialize never reads its options, so the bridge and entry fields only label the call.
        // This outer catch handles exceptions thrown before initialize's own handler takes over,
        // and it adds errorCode INIT_BRIDGE_FAILED.
        try {
            JSONObject options = new JSONObject();
            options.put("bridge", "GetuiUniModule");
            options.put("entry", "init");
            initialize(options, callback);
        } catch (Exception e) {
            Log.e(TAG, "init兼容入口执行失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("initialized", false);
                errorResult.put("errorCode", "INIT_BRIDGE_FAILED");
                errorResult.put("message", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取设备唯一标识(ClientID)
     * 支持从PushManager或存储中获取已生成的CID
     */
    @UniJSMethod(uiThread = false)  // 子线程执行，避免阻塞UI
    public void getClientId(Object options, UniJSCallback callback) {
        // Uses the same first two CID sources as initialize, but never reinitializes or pauses.
        // success follows cid != null, so an empty clientid string read from preferences counts as
        // success with source native, while a missing key yields success false and source none.
        try {
            Context context = mUniSDKInstance.getContext();
            
            // 方式1：从PushManager获取（SDK已初始化）
            String cid = PushManager.getInstance().getClientid(context);
            
            Log.i(TAG, "==================个推CID查询==================");
            Log.i(TAG, "[个推-CID] PushManager获取CID: " + (cid != null ? "已生成" : "无"));
            
            // 方式2：如果PushManager没有，尝试从SharedPreferences获取（已持久化）
            if (cid == null || cid.isEmpty()) {
                Log.i(TAG, "[个推-CID] PushManager未返回CID，尝试从SharedPreferences读取...");
                SharedPreferences prefs = context.getSharedPreferences("getui_config", Context.MODE_PRIVATE);
                cid = prefs.getString("clientid", null);
                Log.i(TAG, "[个推-CID] SharedPreferences中的CID: " + (cid != null ? "已生成" : "无"));
            }
            
            // 输出最终结果
            Log.i(TAG, "[个推-CID] 最终CID: " + (cid != null ? "已生成" : "尚未生成"));
            Log.i(TAG, "===============================================");
            
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", cid != null);
                result.put("clientId", cid);  // 保持原有字段名兼容
                result.put("cid", cid);  // 添加新字段名
                result.put("source", cid != null ? "native" : "none");
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "[个推-CID] 获取ClientID失败: " + e.getMessage());
            e.printStackTrace();
            
            // 确保回调总是被调用
            if (callback != null) {
                // The nested try keeps an exception raised while building or delivering the error
                // reply inside this method, so it does not propagate to the bridge.
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", e.getMessage());
                    callback.invoke(result);
                } catch (Exception ex) {
                    Log.e(TAG, "[个推-CID] 回调异常: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * 获取CID（兼容命名）
     */
    @UniJSMethod(uiThread = false)
    public void getCid(JSONObject options, UniJSCallback callback) {
        // The options are passed through unchanged, and getClientId ignores them.
        getClientId(options, callback);
    }

    /**
     * 设置应用角标数
     */
    @UniJSMethod(uiThread = false)
    public void setBadge(JSONObject options) {
        // There is no callback parameter, so the caller never learns the outcome. Exceptions,
        // including any from BadgeUtil, are only logged at warn level. A null mUniSDKInstance or
        // context skips the badge call instead of throwing. BadgeUtil receives the application
        // context.
        try {
            // options 可能为空，count 不存在则为0（清除角标）
            int count = (options != null) ? options.getIntValue("count") : 0;
            // 优先使用 mUniSDKInstance 的 context（未就绪时为 null）
            Context ctx = null;
            if (mUniSDKInstance != null) {
                ctx = mUniSDKInstance.getContext();
            }
            if (ctx != null) {
                BadgeUtil.setBadge(ctx.getApplicationContext(), count);
            } else {
                Log.w(TAG, "[setBadge] context 不可用，跳过 count=" + count);
            }
        } catch (Exception e) {
            Log.w(TAG, "[setBadge] 设角标失败: " + e.getMessage());
        }
    }

    /**
     * 开启推送服务
     */
    @UniJSMethod(uiThread = true)
    public void turnOnPush(JSONObject options, UniJSCallback callback) {
        // success true means only that PushManager.turnOnPush returned without throwing. The state
        // is not read back, so isPushTurnedOn is the way to confirm it.
        try {
            Context context = mUniSDKInstance.getContext();
            PushManager.getInstance().turnOnPush(context);
            Log.d(TAG, "开启推送");
            
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "开启推送失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 关闭推送服务
     */
    @UniJSMethod(uiThread = true)
    public void turnOffPush(JSONObject options, UniJSCallback callback) {
        // The counterpart of turnOnPush: success true means only that turnOffPush did not throw.
        try {
            Context context = mUniSDKInstance.getContext();
            PushManager.getInstance().turnOffPush(context);
            Log.d(TAG, "关闭推送");
            
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "关闭推送失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 绑定别名/用户ID，附带SN请求序号
     */
    @UniJSMethod(uiThread = true)
    public void bindAlias(JSONObject params, UniJSCallback callback) {
        // Raw alias binding that does not touch getui_alias or sDesiredAlias, so getCurrentAlias
        // and unbindUserAlias do not see aliases bound this way. A null params object throws
        // NullPointerException and an empty alias throws IllegalArgumentException; both reach the
        // catch and reply with success false and the exception message.
        try {
            String alias = params.getString("alias");
            if (alias == null || alias.isEmpty()) {
                throw new IllegalArgumentException("别名不能为空");
            }
            Context context = mUniSDKInstance.getContext();
            // 生成唯一请求序号，用于追踪请求
            String sn = String.valueOf(System.currentTimeMillis());
            // sn is the current epoch milliseconds as text; a clock reading of 1712 gives sn
            // "1712", and calls within the same millisecond get equal values. success is the
            // boolean PushManager returns when the request is made.
            boolean result = PushManager.getInstance().bindAlias(context, alias, sn);
            Log.i(TAG, "==================个推别名绑定==================");
            Log.i(TAG, "[个推-Alias] 绑定别名: " + alias);
            Log.i(TAG, "[个推-Alias] 请求序号: " + sn);
            Log.i(TAG, "[个推-Alias] 操作结果: " + (result ? "成功" : "失败"));
            Log.i(TAG, "===============================================");
            
            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("success", result);
                resultObj.put("alias", alias);
                resultObj.put("sn", sn);
                callback.invoke(resultObj);
            }
        } catch (Exception e) {
            Log.e(TAG, "绑定别名失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 🔧 绑定用户身份信息
     * 
     * <p><b>设计原则：</b></p>
     * <ul>
     *   <li>✅ JS 层只需调用一次 bindAliasById(memberId, orgId)</li>
     *   <li>✅ 原生层先保存到本地缓存，再异步调用 PushManager.bindAlias</li>
     * </ul>
     * 
     * <p><b>调用链：</b></p>
     * <pre>
     * JS层 bindAliasById(memberId, orgId)
     *   ↓
     * 原生层保存 SharedPreferences("memberId", "orgId", "bindTime")
     *   ↓
     * Java层 bindAlias(memberId)[异步调用GeTui SDK]
     * </pre>
     * 
     * @param options {memberId(必填), orgId(可选)} 用户业务标识
     * @param callback 回调函数，返回 {success, message, code?}
     */
    @UniJSMethod(uiThread = false)  // 在后台线程执行，避免阻塞主线程
    public void bindAliasById(JSONObject options, UniJSCallback callback) {
        // Runs on a uni-app worker thread but still hands the work to a new thread, so this method
        // returns before anything is stored. The only reply sent from here is the rejection of an
        // empty memberId, or an error when options is null or the context lookup throws before any
        // thread starts.
        try {
            // 从JS层获取业务参数
            String memberId = options.getString("memberId");
            String orgId = options.getString("orgId");
            if (orgId == null) orgId = "";  // 可选参数，若未提供则为空
            
            Context context = mUniSDKInstance.getContext();
            
            // ⚠️ 参数校验：memberId 为必填
            if (memberId == null || memberId.isEmpty()) {
                Log.w(TAG, "[PushManager] bindAliasById: memberId为空,无法绑定");
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "memberId不能为空");
                    callback.invoke(result);
                }
                return;
            }
            
            // ✅ 在后台线程中执行
            final String finalOrgId = orgId;
            
            // The anonymous Runnable can capture context, memberId and callback because they are
            // effectively final. orgId was reassigned above, so it is copied into finalOrgId
            // first.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    bindAliasWithRetry(context, memberId, finalOrgId, callback);
                }
            }).start();
            
        } catch (Exception e) {
            Log.e(TAG, "[PushManager] bindAliasById参数解析失败: " + e.getMessage());
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", false);
                result.put("error", e.getMessage());
                callback.invoke(result);
            }
        }
    }
    
    /**
     * ✅ 别名绑定核心逻辑
     * 
     * <p><b>核心设计：</b></p>
     * <ul>
     *   <li>缓存优先：业务参数立即保存到缓存</li>
     *   <li>JS层反馈：请求发出后立即告知"已发送到后台"</li>
     * </ul>
     */
    private void bindAliasWithRetry(Context context, String memberId, String orgId, UniJSCallback callback) {
        // Makes a single PushManager.bindAlias request with no retry loop. It starts one more
        // thread that stores the business identifiers, calls bindAlias once and replies. The
        // callback is invoked at most once on every path: the success reply has its own guard, the
        // inner catch handles errors before it, and the outer catch only runs if the thread fails
        // to start.
        Log.i(TAG, "[PushManager] 开始绑定别名 - memberId: " + memberId + ", orgId: " + orgId);
        
        // This outer try only covers creating and starting the thread. Failures inside the thread
        // are reported by its own catch, which uses code -1.
        try {
            // ✅ 第0步：立即保存业务参数到缓存
            // ✅ 第1步：调用 bindAlias
            // ✅ 第2步：JS层立即得知"已接收请求"，不提及"绑定成功/失败"
            //          （因为实际绑定由GeTui后台异步处理）
            
            // 在独立线程中执行SDK调用和缓存保存，避免阻塞JS层
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // ✅ 第0步：先保存业务参数到缓存
                        SharedPreferences prefs = context.getSharedPreferences("getui_alias", Context.MODE_PRIVATE);

                        // 记录期望别名，同时检查待确认解绑标记
                        String pendingUnbindAlias = prefs.getString("pendingUnbindMemberId", "");
                        // sDesiredAlias is set before the preferences edit is applied. For a brief
                        // moment getDesiredAlias may already show the new alias while getui_alias
                        // still holds the old memberId; both are updated before bindAlias is
                        // called.
                        GetuiUniModule.sDesiredAlias = memberId;

                        android.content.SharedPreferences.Editor editor = prefs.edit()
                            .putString("memberId", memberId)
                            .putString("orgId", orgId)
                            .putLong("bindTime", System.currentTimeMillis());
                        
                        // 若重新绑定同一别名，取消之前的待确认解绑标记
                        if (!pendingUnbindAlias.isEmpty() && pendingUnbindAlias.equals(memberId)) {
                            editor.remove("pendingUnbindMemberId").remove("pendingUnbindSn");
                            Log.i(TAG, "[个推-别名] 重新绑定同一别名，取消待确认解绑标记");
                        }
                        // apply() updates the in-memory preferences at once and writes to disk
                        // later, so later reads in this process, such as getCurrentAlias, already
                        // see the new memberId.
                        editor.apply();
                            
                        Log.i(TAG, "[PushManager] ✅ 别名已立即保存到本地缓存");
                        
                        // ✅ 第1步：调用 bindAlias，GeTui SDK会后台异步处理
                        // 生成唯一请求序号，便于后续对账
                        String sn = String.valueOf(System.currentTimeMillis());
                        // accepted is PushManager's immediate return value. The reply below still
                        // says success true and code 0 when accepted is false, so JS must read
                        // accepted to learn whether the SDK took the request.
                        boolean accepted = PushManager.getInstance().bindAlias(context, memberId, sn);
                            
                        // ℹ️ 此处只是"请求发送成功"，不是"绑定成功"
                        Log.i(TAG, "[PushManager] 别名绑定请求已发送到 GeTui 后台: " + memberId + ", SN: " + sn);
                        Log.i(TAG, "[PushManager] ℹ️ 实际绑定由 GeTui 后台异步处理，可能需要 1-2 秒");
                            
                        // ✅ 第2步：立即告知JS层，客户端已完成保存
                        if (callback != null) {
                            try {
                                JSONObject result = new JSONObject();
                                result.put("success", true);  // 客户端已完成处理
                                result.put("code", 0);
                                result.put("memberId", memberId);
                                result.put("orgId", orgId);
                                result.put("sn", sn);  // 请求序号，便于后续查询
                                result.put("accepted", accepted);
                                result.put("message", "别名绑定请求已发送到 GeTui 后台");
                                result.put("note", "实际绑定由 GeTui 异步处理，请勿立即使用别名发送推送");
                                callback.invoke(result);
                            } catch (Exception e) {
                                Log.e(TAG, "[PushManager] 回调异常: " + e.getMessage());
                            }
                        }
                            
                    } catch (Exception e) {
                        // Any exception in the worker thread, whether from preferences or
                        // PushManager, is reported with code -1. The thread-start failure handled
                        // further down replies without a code field.
                        Log.e(TAG, "[PushManager] 别名绑定异常: " + e.getMessage());
                            
                        if (callback != null) {
                            try {
                                JSONObject result = new JSONObject();
                                result.put("success", false);
                                result.put("code", -1);
                                result.put("error", e.getMessage());
                                callback.invoke(result);
                            } catch (Exception ex) {
                                Log.e(TAG, "[PushManager] 回调异常: " + ex.getMessage());
                            }
                        }
                    }
                    
                    // This line sits after the try/catch, so it is logged on both the success path
                    // and the failure path.
                    Log.i(TAG, "[PushManager] 别名绑定请求处理完成");
                }
            }).start();
            
        } catch (Exception e) {
            Log.e(TAG, "[PushManager] 启动绑定线程异常: " + e.getMessage());
            if (callback != null) {
                try {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", e.getMessage());
                    callback.invoke(result);
                } catch (Exception ex) {
                    Log.e(TAG, "[PushManager] 回调异常: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * @deprecated 使用 bindAliasById(options, callback) 代替
     * 绑定用户ID（已废弃，保留兼容性）
     */
    @Deprecated
    @UniJSMethod(uiThread = false)  // 在后台线程执行
    public void bindUserAlias(JSONObject options, UniJSCallback callback) {
        // Behaves exactly like bindAliasById, including the extra thread and the required
        // memberId; only the warning log differs.
        Log.w(TAG, "[PushManager] bindUserAlias已废弃,请使用bindAliasById");
        // 调用新方法，避免重复逻辑
        bindAliasById(options, callback);
    }
    
    // 解绑本地记录的当前别名，并登记待确认解绑
    @UniJSMethod(uiThread = true)
    public void unbindUserAlias(JSONObject options, UniJSCallback callback) {
        // Unbinds whichever alias is stored as memberId in getui_alias, not one supplied by JS,
        // and never reads options. There are three outcomes. With no stored alias, it replies
        // success. With an unbind of that same alias already pending, it replies success without
        // calling the SDK. Otherwise it calls unBindAlias and, only if the SDK accepts, records
        // pendingUnbindMemberId and pendingUnbindSn.
        try {
            Context context = mUniSDKInstance.getContext();
            android.content.SharedPreferences prefs = context.getSharedPreferences("getui_alias", Context.MODE_PRIVATE);
            String currentAlias = prefs.getString("memberId", null);
            Log.i(TAG, "==================个推别名解绑==================");

            if (currentAlias == null || currentAlias.isEmpty()) {
                Log.w(TAG, "[个推-别名] 当前没有绑定的别名");
                // 无别名 → 视为幂等成功
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("message", "没有需要解绑的别名");
                    result.put("code", 0);
                    callback.invoke(result);
                }
                return;
            }

            // 幂等短路，若已有同一别名在途解绑，禁止重复发起
            String pendingUnbind = prefs.getString("pendingUnbindMemberId", "");
            // Comparing against the pending marker makes repeated logouts idempotent. With
            // memberId A and pendingUnbindMemberId A, a second call returns early. A leftover
            // pendingUnbindMemberId B does not block unbinding A, and the marker is then
            // overwritten with A.
            if (currentAlias.equals(pendingUnbind)) {
                Log.i(TAG, "[个推-别名] 该别名已有在途解绑请求，跳过重复请求: " + currentAlias);
                Log.i(TAG, "===============================================");
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("code", 0);
                    result.put("message", "解绑请求已在途，等待服务端回执");
                    result.put("unboundAlias", currentAlias);
                    callback.invoke(result);
                }
                return;
            }

            // 清理期望别名
            sDesiredAlias = null;

            // 生成唯一请求序号，用于追踪请求
            String sn = String.valueOf(System.currentTimeMillis());
            // sDesiredAlias has already been cleared by the time this runs, even if the SDK
            // rejects the request. This method never removes memberId from getui_alias. The true
            // argument is passed to PushManager.unBindAlias unchanged.
            boolean result = PushManager.getInstance().unBindAlias(context, currentAlias, true, sn);
            Log.i(TAG, "[个推-别名] 解绑别名: " + currentAlias);
            Log.i(TAG, "[个推-别名] 请求序号: " + sn);
            Log.i(TAG, "[个推-别名] 请求受理: " + (result ? "是" : "否（SDK 本地拒绝，未发出）"));

            if (result) {
                // 登记待确认解绑身份到本地，但不立即清 memberId
                prefs.edit()
                    .putString("pendingUnbindMemberId", currentAlias)
                    .putString("pendingUnbindSn", sn)
                    .apply();
                Log.i(TAG, "[个推-别名] 解绑请求已发出，待服务端回执确认后再清本地记录");
            } else {
                Log.w(TAG, "[个推-别名] SDK 本地拒绝了解绑请求，未登记待确认；本地记录保留，下次登出或换绑时重试");
            }
            Log.i(TAG, "===============================================");

            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("success", result);
                // code 仅代表 SDK 本地受理，不代表已解绑
                resultObj.put("code", result ? 0 : -1);
                // unboundAlias and memberId, and likewise sn and memberIdSn, carry the same values
                // under two names, and memberIdResult repeats success. They are filled even when
                // result is false, so a caller can retry with the same alias.
                resultObj.put("unboundAlias", currentAlias);
                resultObj.put("sn", sn);
                // 兼容使用 memberId 字段的调用方
                resultObj.put("memberId", currentAlias);
                resultObj.put("memberIdResult", result);
                resultObj.put("memberIdSn", sn);
                callback.invoke(resultObj);
            }
        } catch (Exception e) {
            Log.e(TAG, "[个推-别名] 解绑失败: " + e.getMessage());
            e.printStackTrace();

            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                // code -2 marks an exception, distinct from -1 for an SDK rejection and 0 for an
                // accepted request.
                errorResult.put("code", -2);
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取当前绑定的别名/ID
     */
    @UniJSMethod(uiThread = false)
    public void getCurrentAlias(JSONObject options, UniJSCallback callback) {
        // Reports only what getui_alias holds, not the server-side binding, so memberId still
        // appears while an unbind is pending. memberAlias falls back to memberId when its key is
        // absent. hasAlias and hasMemberAlias are computed identically.
        try {
            Context context = mUniSDKInstance.getContext();
            // 从本地缓存获取当前绑定的用户信息
            SharedPreferences prefs = context.getSharedPreferences("getui_alias", Context.MODE_PRIVATE);
            String memberId = prefs.getString("memberId", null);          // 当前绑定的用户ID
            String memberAlias = prefs.getString("memberAlias", null);    // 当前绑定的用户别名（可选）
            long bindTime = prefs.getLong("bindTime", 0);                 // 绑定时间戳
            
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("code", 0);                // 返回码：0=成功，-1=异常
            
            // 返回绑定的身份信息
            result.put("memberId", memberId);
            result.put("memberAlias", memberAlias != null ? memberAlias : memberId);
            result.put("hasAlias", memberId != null && !memberId.isEmpty());
            
            // 附加信息
            if (bindTime > 0) {
                // bindTime is added only when positive. A missing key reads as 0, so an unbound
                // state has neither bindTime nor bindTimeStr.
                result.put("bindTime", bindTime);
                // Formats the time in the device's default time zone as yyyy-MM-dd HH:mm:ss. The
                // formatter is local to this call, so no SimpleDateFormat instance is shared
                // across the worker threads this method runs on.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                result.put("bindTimeStr", sdf.format(new Date(bindTime)));
            }
            
            // ✅ memberId非空才算"已绑定"
            result.put("hasMemberAlias", memberId != null && !memberId.isEmpty());
            
            Log.i(TAG, "[个推-别名] 当前别名信息 - memberId: " + (memberId != null ? memberId : "未绑定"));
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "[个推-别名] 获取别名信息失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                errorResult.put("code", -1);
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 解绑别名，附带SN请求序号
     */
    @UniJSMethod(uiThread = true)
    public void unbindAlias(JSONObject params, UniJSCallback callback) {
        // Unbinds an alias supplied by JS. Unlike unbindUserAlias, it neither reads nor writes
        // getui_alias, sDesiredAlias or the pending-unbind markers, so a stored memberId stays in
        // place.
        try {
            String alias = params.getString("alias");
            if (alias == null || alias.isEmpty()) {
                throw new IllegalArgumentException("别名不能为空");
            }
            Context context = mUniSDKInstance.getContext();
            // 生成唯一请求序号，用于追踪请求
            String sn = String.valueOf(System.currentTimeMillis());
            boolean result = PushManager.getInstance().unBindAlias(context, alias, true, sn);
            Log.i(TAG, "==================个推别名解绑==================");
            Log.i(TAG, "[个推-Alias] 解绑别名: " + alias);
            Log.i(TAG, "[个推-Alias] 请求序号: " + sn);
            Log.i(TAG, "[个推-Alias] 操作结果: " + (result ? "成功" : "失败"));
            Log.i(TAG, "===============================================");
            
            if (callback != null) {
                JSONObject resultObj = new JSONObject();
                resultObj.put("success", result);
                resultObj.put("alias", alias);
                resultObj.put("sn", sn);
                callback.invoke(resultObj);
            }
        } catch (Exception e) {
            Log.e(TAG, "解绑别名失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 设置标签
     */
    @UniJSMethod(uiThread = true)
    public void setTag(JSONObject params, UniJSCallback callback) {
        try {
            // fastjson converts the tags array to String[]; a missing key gives null and an empty
            // array is rejected, both as IllegalArgumentException. For tags ["a","b"], two Tag
            // objects with only their names set are passed in one PushManager.setTag call.
            String[] tagArray = params.getObject("tags", String[].class);
            if (tagArray == null || tagArray.length == 0) {
                throw new IllegalArgumentException("标签不能为空");
            }
            Context context = mUniSDKInstance.getContext();
            
            // 构建Tag对象数组
            Tag[] tags = new Tag[tagArray.length];
            for (int i = 0; i < tagArray.length; i++) {
                tags[i] = new Tag();
                tags[i].setName(tagArray[i]);
            }
            
            // 生成唯一请求序号，用于追踪请求
            String sn = String.valueOf(System.currentTimeMillis());
            int errorCode = PushManager.getInstance().setTag(context, tags, sn);
            Log.i(TAG, "==================个推标签设置==================");
            Log.i(TAG, "[个推-Tag] 设置标签: [" + String.join(", ", tagArray) + "]");
            Log.i(TAG, "[个推-Tag] 请求序号: " + sn);
            Log.i(TAG, "[个推-Tag] 操作结果: " + (errorCode == 0 ? "成功" : "失败(" + errorCode + ")"));
            Log.i(TAG, "===============================================");
            
            // success is errorCode == 0. The raw code is returned as well, so JS can tell
            // different failures apart.
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", errorCode == 0);
                result.put("code", errorCode);
                result.put("sn", sn);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置标签失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 检查推送是否开启
     */
    @UniJSMethod(uiThread = false)
    public void isPushTurnedOn(JSONObject options, UniJSCallback callback) {
        // Neither path sets a success field. JS tells an error apart from a normal reply by
        // whether error is present.
        try {
            Context context = mUniSDKInstance.getContext();
            boolean isOn = PushManager.getInstance().isPushTurnedOn(context);
            Log.d(TAG, "推送状态: " + (isOn ? "开启" : "关闭"));
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("isOn", isOn);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查推送状态失败: " + e.getMessage());
            if (callback != null) {
                JSONObject error = new JSONObject();
                error.put("error", e.getMessage());
                callback.invoke(error);
            }
        }
    }

    /**
     * 设置推送模式
     */
    @UniJSMethod(uiThread = true)
    public void setPushMode(JSONObject options, UniJSCallback callback) {
        try {
            mUniSDKInstance.getContext();
            // A null options object throws here and is reported as success false. getIntValue
            // returns 0 when mode is missing, so the reply then echoes mode 0.
            int mode = options.getIntValue("mode");
            // 模式仅记录并回传，不调用SDK
            Log.d(TAG, "设置推送模式: " + mode);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("mode", mode);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "设置推送模式失败: " + e.getMessage());
            if (callback != null) {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", e.getMessage());
                callback.invoke(error);
            }
        }
    }

    /**
     * 获取SDK版本
     */
    @UniJSMethod(uiThread = false)
    public void getVersion(JSONObject options, UniJSCallback callback) {
        // As with isPushTurnedOn, there is no success flag. version is whatever string PushManager
        // reports, and may be null.
        try {
            Context context = mUniSDKInstance.getContext();
            String version = PushManager.getInstance().getVersion(context);
            Log.d(TAG, "SDK版本: " + version);
            
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("version", version);
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取版本失败: " + e.getMessage());
            if (callback != null) {
                JSONObject error = new JSONObject();
                error.put("error", e.getMessage());
                callback.invoke(error);
            }
        }
    }

    /**
     * 注册透传消息监听
     */
    @UniJSMethod(uiThread = false)
    public void onReceiveMessageData(UniJSCallback callback) {
        // 仅记录日志，不保存回调
        Log.d(TAG, "注册透传消息监听");
    }

    /**
     * 注册CID监听
     */
    @UniJSMethod(uiThread = false)
    public void onReceiveClientId(UniJSCallback callback) {
        // 仅记录日志，不保存回调
        Log.d(TAG, "注册ClientID监听");
    }

    /**
     * 注册在线状态监听
     */
    @UniJSMethod(uiThread = false)
    public void onReceiveOnlineState(UniJSCallback callback) {
        // 仅记录日志，不保存回调
        Log.d(TAG, "注册在线状态监听");
    }

    /**
     * 注册通知点击监听
     */
    @UniJSMethod(uiThread = false)
    public void onNotificationMessageClicked(UniJSCallback callback) {
        // 仅记录日志，不保存回调
        Log.d(TAG, "注册通知点击监听");
    }

    /**
     * 注册通知到达监听
     */
    @UniJSMethod(uiThread = false)
    public void onNotificationMessageArrived(UniJSCallback callback) {
        // 仅记录日志，不保存回调
        Log.d(TAG, "注册通知到达监听");
    }

    /**
     * 获取缓存的日志
     */
    @UniJSMethod(uiThread = false)
    public void getLogs(JSONObject options, UniJSCallback callback) {
        // The logger's list is put into the reply as is, with count set to its size; a null list
        // throws at size() and is reported as success false. The logger is queried before the
        // callback check, so it is read even when no callback is passed.
        try {
            List<String> logs = GeTuiLogger.getCachedLogs();
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("logs", logs);
            result.put("count", logs.size());
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取日志失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 清空日志缓存
     */
    @UniJSMethod(uiThread = false)
    public void clearLogs(JSONObject options, UniJSCallback callback) {
        // Unlike the other methods here, a failure is not logged; it is only reported through the
        // callback.
        try {
            GeTuiLogger.clearCache();
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("message", "日志已清空");
                callback.invoke(result);
            }
        } catch (Exception e) {
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取别名操作结果
     * 供JS层查询别名绑定/解绑的结果
     */
    @UniJSMethod(uiThread = false)
    public void getAliasOperationResult(JSONObject options, UniJSCallback callback) {
        // Reads two preference files. getui_command_results holds the last bind and unbind
        // outcomes. getui_events holds the last alias event and its has_new_alias_event flag. The
        // bind and unbind objects are included whenever their result string exists and reading
        // does not clear them, so every call returns them again. The alias event is returned once,
        // after which its flag is reset.
        try {
            Context context = mUniSDKInstance.getContext();
            android.content.SharedPreferences prefs = context.getSharedPreferences("getui_command_results", Context.MODE_PRIVATE);
            android.content.SharedPreferences eventPrefs = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE);
            
            // 获取最新的绑定/解绑结果
            String bindResult = prefs.getString("last_bind_result", null);
            String bindSn = prefs.getString("last_bind_sn", null);
            // Codes default to -1 and times to 0 when keys are missing. A stored result without a
            // time still gets a timeStr, formatted from timestamp 0.
            int bindCode = prefs.getInt("last_bind_code", -1);
            long bindTime = prefs.getLong("last_bind_time", 0);
            
            String unbindResult = prefs.getString("last_unbind_result", null);
            String unbindSn = prefs.getString("last_unbind_sn", null);
            int unbindCode = prefs.getInt("last_unbind_code", -1);
            long unbindTime = prefs.getLong("last_unbind_time", 0);
            
            // 检查是否有新的别名事件
            boolean hasNewEvent = eventPrefs.getBoolean("has_new_alias_event", false);
            String lastEvent = eventPrefs.getString("last_alias_event", null);
            
            JSONObject result = new JSONObject();
            result.put("success", true);
            
            // 返回绑定结果
            if (bindResult != null) {
                JSONObject bindResultObj = new JSONObject();
                bindResultObj.put("result", bindResult);
                bindResultObj.put("sn", bindSn);
                bindResultObj.put("code", bindCode);
                bindResultObj.put("time", bindTime);
                bindResultObj.put("timeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(bindTime)));
                result.put("bindResult", bindResultObj);
            }
            
            // 返回解绑结果
            if (unbindResult != null) {
                JSONObject unbindResultObj = new JSONObject();
                unbindResultObj.put("result", unbindResult);
                unbindResultObj.put("sn", unbindSn);
                unbindResultObj.put("code", unbindCode);
                unbindResultObj.put("time", unbindTime);
                unbindResultObj.put("timeStr", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(unbindTime)));
                result.put("unbindResult", unbindResultObj);
            }
            
            // 返回最新的别名事件
            if (hasNewEvent && lastEvent != null) {
                result.put("hasNewEvent", true);
                // The payload is parsed before the flag is reset. If the stored text is malformed,
                // the call ends in the catch with has_new_alias_event still set, and the next call
                // fails the same way.
                result.put("lastEvent", JSONObject.parseObject(lastEvent));
                // 清除已读标志
                eventPrefs.edit().putBoolean("has_new_alias_event", false).apply();
            } else {
                result.put("hasNewEvent", false);
            }
            
            Log.i(TAG, "获取别名操作结果: " + result.toString());
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取别名操作结果失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取通知点击事件
     * 供JS层查询用户点击通知的事件
     */
    @UniJSMethod(uiThread = false)
    public void getNotificationClickEvent(JSONObject options, UniJSCallback callback) {
        // Reads the click slot of getui_events once per stored event. getPendingGlobalEvent
        // consumes the same has_new_click flag, so whichever of the two runs first gets the event.
        try {
            Context context = mUniSDKInstance.getContext();
            android.content.SharedPreferences eventPrefs = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE);
            
            // 检查是否有新的点击事件
            boolean hasNewClick = eventPrefs.getBoolean("has_new_click", false);
            String lastClickEvent = eventPrefs.getString("last_click_event", null);
            
            if (hasNewClick && lastClickEvent != null) {
                // 清除已读标志
                eventPrefs.edit().putBoolean("has_new_click", false).apply();
                
                JSONObject eventObj = JSONObject.parseObject(lastClickEvent);
                Log.i(TAG, "获取通知点击事件: " + eventObj.toString());
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("event", eventObj);
                    callback.invoke(result);
                }
            } else {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", false);
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取通知点击事件失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取CID更新事件
     * 供JS层查询ClientID更新事件
     */
    @UniJSMethod(uiThread = false)
    public void getCidUpdateEvent(JSONObject options, UniJSCallback callback) {
        // Same consume-once pattern as getNotificationClickEvent, but on has_new_cid and
        // last_cid_event. getPendingGlobalEvent shares this flag as well.
        try {
            Context context = mUniSDKInstance.getContext();
            android.content.SharedPreferences eventPrefs = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE);
            
            // 检查是否有新的CID事件
            boolean hasNewCid = eventPrefs.getBoolean("has_new_cid", false);
            String lastCidEvent = eventPrefs.getString("last_cid_event", null);
            
            if (hasNewCid && lastCidEvent != null) {
                // 清除已读标志
                eventPrefs.edit().putBoolean("has_new_cid", false).apply();
                
                JSONObject eventObj = JSONObject.parseObject(lastCidEvent);
                Log.i(TAG, "获取CID更新事件: " + eventObj.toString());
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("event", eventObj);
                    callback.invoke(result);
                }
            } else {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", false);
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取CID更新事件失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取全局推送事件
     * 供JS层查询所有通过事件系统分发的推送事件
     */
    @UniJSMethod(uiThread = false)
    public void getGlobalPushEvent(JSONObject options, UniJSCallback callback) {
        // Unlike getPendingGlobalEvent, this ignores real_time_sent, so it also returns events
        // already delivered live. dispatchTime is the save time written by
        // saveEventToSharedPreferences, or 0 if none was saved.
        try {
            Context context = mUniSDKInstance.getContext();
            android.content.SharedPreferences eventPrefs = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE);
            
            // 检查是否有新的全局事件
            boolean hasNewGlobalEvent = eventPrefs.getBoolean("has_new_global_event", false);
            String lastGlobalEvent = eventPrefs.getString("last_global_event", null);
            String lastGlobalEventName = eventPrefs.getString("last_global_event_name", null);
            long dispatchTime = eventPrefs.getLong("event_dispatch_time", 0);
            
            if (hasNewGlobalEvent && lastGlobalEvent != null) {
                // 清除已读标志
                eventPrefs.edit().putBoolean("has_new_global_event", false).apply();
                
                JSONObject eventObj = JSONObject.parseObject(lastGlobalEvent);
                Log.i(TAG, "获取全局推送事件: " + lastGlobalEventName + " - " + eventObj.toString());
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("eventName", lastGlobalEventName);
                    result.put("eventData", eventObj);
                    result.put("dispatchTime", dispatchTime);
                    callback.invoke(result);
                }
            } else {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", false);
                    callback.invoke(result);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取全局推送事件失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取待处理的全局事件
     * 供JS层查询所有待处理的推送事件（统一方法），每次最多返回一个事件
     */
    @UniJSMethod(uiThread = false)
    public void getPendingGlobalEvent(JSONObject options, UniJSCallback callback) {
        // Sources are tried in a fixed order and the first hit ends the call: PushStateManager
        // data, then the cold-start slot in default preferences, then the global, click and CID
        // slots of getui_events. With both a PushStateManager push and a new CID event stored, the
        // first call returns pending_push_click and the second returns cid-ready.
        try {
            Context context = mUniSDKInstance.getContext();

            // 先检查 PushStateManager 中的待处理事件
            if (checkPendingPushEvents(context, callback)) {
                return;
            }

            // 再检查冷启动遗留的待处理事件
            if (consumeStartupPendingEvent(context, callback)) {
                return;
            }

            // 检查全局事件缓存
            android.content.SharedPreferences eventPrefs = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE);
            // getui_events holds a single slot per kind. If two global events arrive between
            // polls, only the newer one is returned. One the page already heard live is not pending.
            boolean hasNewGlobalEvent = eventPrefs.getBoolean("has_new_global_event", false)
                    && !eventPrefs.getBoolean("real_time_sent", false);
            String lastGlobalEvent = eventPrefs.getString("last_global_event", null);
            String lastGlobalEventName = eventPrefs.getString("last_global_event_name", null);
            
            // When real_time_sent is true, has_new_global_event is left set rather than cleared.
            // The event stays visible to getGlobalPushEvent, while this method skips it until a
            // later save replaces both flags.
            if (hasNewGlobalEvent && lastGlobalEvent != null) {
                // 清除已读标记
                eventPrefs.edit().putBoolean("has_new_global_event", false).apply();
                
                JSONObject eventObj = JSONObject.parseObject(lastGlobalEvent);
                Log.i(TAG, "查询到全局推送事件: " + lastGlobalEventName);
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("eventType", "global_push");
                    result.put("eventName", lastGlobalEventName);
                    result.put("eventData", eventObj);
                    callback.invoke(result);
                }
                return;
            }
            
            // 检查通知点击事件缓存
            boolean hasNewClick = eventPrefs.getBoolean("has_new_click", false);
            String lastClickEvent = eventPrefs.getString("last_click_event", null);
            
            // Click and CID events are reported under the fixed names push-click and cid-ready,
            // regardless of what the stored payload contains.
            if (hasNewClick && lastClickEvent != null) {
                eventPrefs.edit().putBoolean("has_new_click", false).apply();
                
                JSONObject eventObj = JSONObject.parseObject(lastClickEvent);
                Log.i(TAG, "查询到通知点击事件");
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("eventType", "notification_click");
                    result.put("eventName", "push-click");
                    result.put("eventData", eventObj);
                    callback.invoke(result);
                }
                return;
            }
            
            // 检查CID更新事件缓存
            boolean hasNewCid = eventPrefs.getBoolean("has_new_cid", false);
            String lastCidEvent = eventPrefs.getString("last_cid_event", null);
            
            if (hasNewCid && lastCidEvent != null) {
                eventPrefs.edit().putBoolean("has_new_cid", false).apply();
                
                JSONObject eventObj = JSONObject.parseObject(lastCidEvent);
                Log.i(TAG, "查询到CID更新事件");
                
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("eventType", "cid_update");
                    result.put("eventName", "cid-ready");
                    result.put("eventData", eventObj);
                    callback.invoke(result);
                }
                return;
            }

            // 没有待处理事件
            if (callback != null) {
                // This idle answer means no source had anything. One call returns at most one
                // event, so draining everything takes repeated calls until this reply arrives.
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("hasEvent", false);
                callback.invoke(result);
            }
        } catch (Exception e) {
            // An exception from any source in this method, such as a malformed stored payload,
            // ends the call here and skips the lower-priority sources until the next call. The two
            // helpers catch their own errors and return false instead.
            Log.e(TAG, "查询待处理事件失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 消费冷启动遗留在 DefaultSharedPreferences 中的待处理事件（has_pending_event 等旗标），
     * 读取后清除旗标，避免重复消费。
     *
     * @return true 表示已取到事件（有回调时已通过 callback 回传），无需继续执行后续逻辑
     */
    private boolean consumeStartupPendingEvent(Context context, UniJSCallback callback) {
        // Uses getAll because the flag may be stored as a boolean or as a string; getBoolean on a
        // string value would throw ClassCastException. Boolean true and the string "TRUE" both
        // count as pending. A missing key becomes the text "null" and does not.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Object hasPending = prefs.getAll().get("has_pending_event");
        // 旗标可能以布尔值或字符串形式保存
        boolean pending = Boolean.TRUE.equals(hasPending) || "true".equalsIgnoreCase(String.valueOf(hasPending));
        String payload = prefs.getString("last_event_payload", null);
        if (!pending || payload == null || payload.isEmpty()) {
            return false;
        }

        // Parsing happens before any key is removed. A malformed payload therefore leaves every
        // key in place and returns false, letting the caller go on to getui_events, and the same
        // payload is parsed again on later calls.
        try {
            JSONObject eventObj = JSONObject.parseObject(payload);
            // When last_event_type is absent it defaults to webview_broker_message and becomes
            // eventName in the reply. The reply's eventType is always startup_pending.
            String eventType = prefs.getString("last_event_type", "webview_broker_message");

            // 清除已消费的旗标
            prefs.edit()
                    .remove("has_pending_event")
                    .remove("last_event_type")
                    .remove("last_event_payload")
                    .remove("last_event_source")
                    .remove("last_event_time")
                    .commit();

            // The removal above uses commit(), a synchronous write, so the cold-start keys are
            // gone from storage before the callback reaches JS.
            Log.i(TAG, "查询到冷启动待处理事件: " + eventType);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("hasEvent", true);
                result.put("eventType", "startup_pending");
                result.put("eventName", eventType);
                result.put("eventData", eventObj);
                callback.invoke(result);
            }
            return true;
        } catch (Exception parseEx) {
            Log.e(TAG, "解析冷启动待处理事件失败: " + parseEx.getMessage(), parseEx);
            return false;
        }
    }

    /**
     * 检查并处理 PushStateManager 中待处理的推送事件
     * 取到后立即清除，并通过回调以 push-click 事件返回给JS层
     *
     * @return true 表示已取到并处理待处理事件
     */
    private boolean checkPendingPushEvents(Context context, UniJSCallback callback) {
        // Handles the single pending push held by PushStateManager. The push is cleared before the
        // reply is built. If the conversion then throws, this method returns false with the event
        // already removed, and the caller moves on to other sources.
        try {
            // 检查 PushStateManager 中的待处理推送数据
            PushStateManager pushStateManager = PushStateManager.getInstance(context);
            org.json.JSONObject pendingData = pushStateManager.getPendingPushData();
            if (pendingData != null) {
                Log.i(TAG, "==================待处理推送事件发现==================");
                Log.i(TAG, "[待处理推送] 从PushStateManager获取到待处理推送");

                // 计算事件年龄（仅用于日志和返回）
                long receivedAt = pendingData.optLong("receivedAt", System.currentTimeMillis());
                long ageMs = System.currentTimeMillis() - receivedAt;
                String source = pendingData.optString("source", "unknown");
                
                Log.i(TAG, "[待处理推送] 事件来源: " + source);
                Log.i(TAG, "[待处理推送] 事件年龄: " + (ageMs / 1000) + "秒");
                Log.i(TAG, "[待处理推送] 事件数据: " + pendingData.toString());

                // 清除缓存，防止重复处理
                pushStateManager.clearPendingPushData();
                Log.i(TAG, "[待处理推送] 待处理推送已清理");
                Log.i(TAG, "===============================================");

                // 构造事件数据，返回给JS层
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("hasEvent", true);
                    result.put("eventType", "pending_push_click");
                    result.put("eventName", "push-click");
                    result.put("eventData", convertOrgJsonToFastJson(pendingData));
                    result.put("source", source);
                    result.put("processedFromCache", true);
                    result.put("eventAge", ageMs);
                    callback.invoke(result);
                }

                Log.i(TAG, "[待处理推送] 待处理推送事件已成功处理");
                return true;  // 已处理
            }
            return false;  // 没有待处理事件
        } catch (Exception e) {
            Log.e(TAG, "[待处理推送] 检查待处理推送事件异常: " + e.getMessage());
            return false;  // 处理异常，继续其他方式检查
        }
    }

    /**
     * 主动检查并处理待处理的推送事件（供JS层调用）
     * 这个方法会主动从PushStateManager取出待处理事件并返回
     */
    @UniJSMethod(uiThread = false)
    public void checkPendingPushEvents(UniJSCallback callback) {
        // The JS-facing overload takes only a callback. It reuses the private check and adds the
        // hasEvent false reply that the private method leaves to its caller. It does not look at
        // the cold-start slot or getui_events.
        try {
            Context context = mUniSDKInstance.getContext();
            boolean handled = checkPendingPushEvents(context, callback);

            // 如果没有处理任何事件，告诉调用方
            if (!handled && callback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("hasEvent", false);
                result.put("message", "没有待处理的推送事件");
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "检查待处理推送事件失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取个推状态 - 返回完整的状态信息
     */
    @UniJSMethod(uiThread = false)
    public void getStatus(JSONObject options, UniJSCallback callback) {
        // Builds a snapshot from PushManager and the getui_messages preferences. A missing
        // last_message or last_message_time gives null fields, and a missing message_count gives
        // 0. The CID fallback matches getClientId and never reinitializes.
        try {
            Context context = mUniSDKInstance.getContext();
            String clientId = PushManager.getInstance().getClientid(context);
            
            // 如果PushManager没有返回CID，尝试从SharedPreferences获取
            if (clientId == null || clientId.isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences("getui_config", Context.MODE_PRIVATE);
                clientId = prefs.getString("clientid", null);
            }
            
            boolean isPushOn = PushManager.getInstance().isPushTurnedOn(context);
            String version = PushManager.getInstance().getVersion(context);
            
            // 从SharedPreferences获取最近消息信息（如果有消息接收器存储的话）
            SharedPreferences prefs = context.getSharedPreferences("getui_messages", Context.MODE_PRIVATE);
            String lastMsg = prefs.getString("last_message", null);
            String lastMsgTime = prefs.getString("last_message_time", null);
            int msgCount = prefs.getInt("message_count", 0);
            
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("cid", clientId);  // CID字段
            result.put("pushOn", isPushOn);  // 推送状态
            result.put("sdkVersion", version);  // SDK版本
            result.put("lastMessage", lastMsg);  // 最近消息
            result.put("lastMessageTime", lastMsgTime);  // 最近消息时间
            result.put("messageCount", msgCount);  // 消息计数
            
            // This is the only logging call in this class that goes through GeTuiLogger; every
            // other one uses android.util.Log.
            GeTuiLogger.i("UniModule", "getStatus", 
                "状态查询 - CID: " + (clientId != null && !clientId.isEmpty() ? "已生成" : "无") + 
                ", 推送: " + isPushOn);
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取状态失败: " + e.getMessage());
            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage());
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 全局事件分发工具方法
     * 提供从任何地方触发UniApp全局事件的能力
     *
     * @param eventName 事件名称
     * @param eventData 事件数据（JSONObject格式）
     * @return 是否分发成功
     */
    public static boolean fireGlobalPushEvent(String eventName, org.json.JSONObject eventData) {
        // Entry point for code outside the JS bridge. It returns false for an empty name, a
        // re-entrant call on the same thread, or no ready instance; otherwise it returns the
        // result of dispatchEventToJS. A null eventData becomes an empty object, so JS still
        // receives the _dispatchTime and _eventName fields.
        if (eventName == null || eventName.isEmpty()) {
            Log.w(TAG, "[事件分发] 事件名称为空，返回false");
            return false;
        }

        if (eventData == null) {
            Log.w(TAG, "[事件分发] 事件数据为空，创建空对象");
            eventData = new org.json.JSONObject();
        }

        // 防止递归调用：检查是否正在处理事件
        if (sIsProcessingEvent.get()) {
            Log.w(TAG, "[事件分发] ⚠️ 检测到递归调用，返回false: " + eventName);
            return false;
        }

        Log.i(TAG, "[事件分发] 全局推送事件: " + eventName + ", 数据: " + eventData.toString());

        try {
            sIsProcessingEvent.set(true);

            GetuiUniModule instance = sInstance;

            // 检查实例是否就绪
            if (instance == null || instance.mUniSDKInstance == null) {
                Log.w(TAG, "[GetuiUniModule] 实例未就绪，返回false: " + eventName +
                          (instance == null ? " (sInstance为null)" : " (mUniSDKInstance为null)"));
                return false;
            }

            // 使用统一的事件分发方法（等待返回值）
            return dispatchEventToJS(instance, eventName, eventData);
        } catch (Exception e) {
            Log.e(TAG, "[事件分发] 分发异常，返回false: " + e.getMessage(), e);
            return false;
        } finally {
            // Resetting the flag in finally ensures that an exception or an early return never
            // leaves this thread marked as busy.
            sIsProcessingEvent.set(false);
        }
    }

    /**
     * 将事件分发到JS层
     *
     * @param instance 事件目标实例
     * @param eventName 事件名称
     * @param eventData 事件数据
     * @return 是否分发成功（不在主线程时投递到主线程，直接返回true）
     */
    private static boolean dispatchEventToJS(final GetuiUniModule instance, final String eventName, final org.json.JSONObject eventData) {
        // fireGlobalEventCallback is only called on the main thread. There, the real dispatch
        // result is returned. On any other thread the work is posted to sMainHandler and true
        // means only that it was queued; a later failure shows up only in the log and in
        // real_time_sent.
        try {
            // 检查是否在主线程
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // 已在主线程，直接分发（传递返回值）
                return doDispatchEvent(instance, eventName, eventData);
            } else {
                // 在子线程，post到主线程（异步分发）
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        doDispatchEvent(instance, eventName, eventData);
                    }
                });
                // 异步分发，返回true表示已进入分发流程
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "[事件分发] 分发事件异常: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 实际执行事件分发的方法
     *
     * @param instance 事件目标实例
     * @param eventName 事件名称
     * @param eventData 事件数据
     * @return 是否分发成功
     */
    private static boolean doDispatchEvent(GetuiUniModule instance, String eventName, org.json.JSONObject eventData) {
        // Adds _dispatchTime and _eventName to a converted copy, so JS listeners receive them next
        // to the original keys, and a source key with either name is overwritten. Whether or not
        // fireGlobalEventCallback throws, the copy is then saved with real_time_sent set to the
        // outcome.
        try {
            // 将org.json.JSONObject转换为fastjson.JSONObject
            JSONObject fastjsonData = convertOrgJsonToFastJson(eventData);

            // 添加事件元数据
            fastjsonData.put("_dispatchTime", System.currentTimeMillis());
            fastjsonData.put("_eventName", eventName);

            Log.i(TAG, "[事件分发] 转换后的事件数据: " + fastjsonData.toString());

            boolean dispatched = false;

            // 使用 fireGlobalEventCallback 分发全局事件
            if (instance != null && instance.mUniSDKInstance != null) {
                try {
                    Log.i(TAG, "[事件分发] 使用fireGlobalEventCallback: " + eventName);
                    instance.mUniSDKInstance.fireGlobalEventCallback(eventName, fastjsonData);
                    dispatched = true;
                    Log.i(TAG, "[事件分发] ✅ fireGlobalEventCallback分发成功: " + eventName);
                } catch (Exception e) {
                    Log.w(TAG, "[事件分发] ❌ 分发失败: " + e.getMessage());
                }
            }

            // 即使实时分发失败，也要保存到本地，供 getPendingGlobalEvent 补查
            saveEventToSharedPreferences(instance.mUniSDKInstance.getContext(), eventName, fastjsonData, dispatched);
            return dispatched;

        } catch (Exception e) {
            Log.e(TAG, "[事件分发] 执行事件分发失败: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * 将org.json.JSONObject转换为com.alibaba.fastjson.JSONObject
     * 确保JS层能够正确接收事件数据
     */
    private static JSONObject convertOrgJsonToFastJson(org.json.JSONObject orgJson) throws JSONException {
        // Walks the keys recursively, converting nested objects and arrays at every depth.
        // JSONObject.NULL becomes a Java null. Strings, numbers and booleans are copied as the
        // same objects. For example, {"a":{"b":[1,null]}} becomes a fastjson object whose a holds
        // an object whose b is a fastjson JSONArray of 1 and null.
        JSONObject fastJson = new JSONObject();
        Iterator<String> keys = orgJson.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = orgJson.get(key);

            // 递归处理嵌套的JSONObject
            if (value instanceof org.json.JSONObject) {
                fastJson.put(key, convertOrgJsonToFastJson((org.json.JSONObject) value));
            }
            // 处理JSONArray
            else if (value instanceof JSONArray) {
                fastJson.put(key, convertOrgJsonArrayToFastJson((JSONArray) value));
            }
            // 处理null值
            else if (value == org.json.JSONObject.NULL) {
                fastJson.put(key, null);
            }
            // 直接复制其他类型
            else {
                fastJson.put(key, value);
            }
        }

        return fastJson;
    }

    /**
     * 将org.json.JSONArray转换为com.alibaba.fastjson.JSONArray
     */
    private static com.alibaba.fastjson.JSONArray convertOrgJsonArrayToFastJson(JSONArray orgArray) throws JSONException {
        // Applies the same rules as the object converter, but by index so element order is kept.
        // The two converters call each other to handle mixed nesting.
        com.alibaba.fastjson.JSONArray fastArray = new com.alibaba.fastjson.JSONArray();

        for (int i = 0; i < orgArray.length(); i++) {
            Object value = orgArray.get(i);

            if (value instanceof org.json.JSONObject) {
                fastArray.add(convertOrgJsonToFastJson((org.json.JSONObject) value));
            } else if (value instanceof JSONArray) {
                fastArray.add(convertOrgJsonArrayToFastJson((JSONArray) value));
            } else if (value == org.json.JSONObject.NULL) {
                fastArray.add(null);
            } else {
                fastArray.add(value);
            }
        }

        return fastArray;
    }

    /**
     * 保存事件到SharedPreferences作为备份
     * 供 H5 端通过 getPendingGlobalEvent 获取
     */
    private static void saveEventToSharedPreferences(Context context, String eventName, JSONObject eventData, boolean eventDispatched) {
        // Each field is a single slot, so only the latest event survives. Two events fired between
        // polls leave just the second, with has_new_global_event true and real_time_sent taken
        // from that second dispatch. Errors are logged and swallowed, so a failed save does not
        // change what doDispatchEvent returns.
        try {
            SharedPreferences prefs = context.getSharedPreferences("getui_events", Context.MODE_PRIVATE);
            prefs.edit()
                .putString("last_global_event", eventData.toString())
                .putString("last_global_event_name", eventName)
                .putBoolean("has_new_global_event", true)
                .putBoolean("real_time_sent", eventDispatched)
                .putLong("event_dispatch_time", System.currentTimeMillis())
                .apply();

            Log.i(TAG, "[事件分发] 事件处理完成(" + (eventDispatched ? "实时推送+备份存储" : "仅备份存储") + "): " + eventName);
        } catch (Exception e) {
            Log.e(TAG, "[事件分发] 保存事件到SharedPreferences失败: " + e.getMessage(), e);
        }
    }
}
