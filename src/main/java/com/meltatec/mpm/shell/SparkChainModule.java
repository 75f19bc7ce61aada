/*
 * Bridges a uni-app JavaScript layer to a streaming speech-recognition engine. startRecognition
 * checks privacy consent and microphone permission, requesting the permission and replaying the
 * start from onRequestPermissionsResult when needed. startRecognitionInternal then configures the
 * ASR instance, takes audio focus, starts an engine session keyed by an incrementing counter and
 * starts the recorder, whose PCM chunks onAudioData writes to the engine. Engine callbacks, the
 * tail timer and the finalize watchdog all end a session through claimSession, which clears
 * activeSessionId under the module lock so at most one terminal ASR.FINAL or ASR.ERROR is sent per
 * session. Every event is posted on the main thread as the global event sparkChainStreamResult.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.iflytek.sparkchain.core.asr.ASR;
import com.iflytek.sparkchain.core.asr.AsrCallbacks;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * @description 讯飞星火（SparkChain SDK）语音识别插件 - Android实现
 *
 * 会话流：
 *   - 引擎会话id 由 sessionCounter 自增生成，activeSessionId != null 即会话活着（含尾录/定稿期）
 *   - onResult/onError 按引擎会话id 比对归属，不属于当前会话的回调丢弃
 *
 * 已识别文本救回：
 *   - 出错或定稿超时时，只要有已识别文本就以 ASR.FINAL 收尾；仅无文本才发 ASR.ERROR
 *
 * ASR.FINAL 语义：
 *   - 正常收尾：无 finalReason 字段；打断收尾：finalReason='interrupted'
 *   - engine/readyMs/finalizeMs 两种都带
 */
public class SparkChainModule extends UniModule implements AudioRecorderManager.AudioDataCallback {
    private static final String TAG = "SparkChainModule";

    // ==================== 常量 ====================

    // 尾录：stop 后继续采集音频的时长，只为把正在说的词录完整喂给引擎。
    private static final long TAIL_MS = 300;

    // 定稿看门狗：发 stop(false) 后若引擎在此时长内未回终态，则 stop(true) 并按已识别文本收尾。
    private static final long FINALIZE_WATCHDOG_MS = 4000;

    // 权限请求码
    private static final int REQ_CODE_START = 23041;
    /**
     * Both request codes are routed back through onRequestPermissionsResult, which ignores any
     * other code and uses the code to decide between replaying a start and answering
     * requestPermission.
     */
    private static final int REQ_CODE_PERMISSION = 23042;


    // ==================== SDK实例 ====================
    private ASR mAsr = null;

    // ==================== 会话状态 ====================
    private volatile boolean isRunning = false;
    private volatile boolean isWriting = false;          // 为 false 时不再向引擎写音频

    private volatile int sessionCounter = 0;             // 每次启动自增，作为引擎会话id
    private volatile String activeSessionId = null;      // 非 null=会话活着(含尾录/定稿期)；null=空闲
    private volatile String requestSessionId = null;     // 调用方 sessionId，写入事件 payload
    private volatile String lastPartialText = "";        // 最近识别文本（出错/超时时救回）
    private volatile boolean tailing = false;            // 尾录窗口中（stop 后等 TAIL_MS）
    private volatile boolean finalizing = false;         // 已发停止指令、等待终态

    // 音量上报节流
    private long lastVolumeEmitMs = 0;

    // 主线程 Handler（尾录收尾 / 看门狗 / 事件投递）
    private final Handler mMain = new Handler(Looper.getMainLooper());

    // ==================== 会话计时与收尾原因 ====================
    private volatile boolean interrupted = false;        // 为 true 时 FINAL 带 finalReason='interrupted'
    /**
     * All three use SystemClock.elapsedRealtime, and zero means not yet reached; putFinalMeta
     * derives readyMs and finalizeMs from them, so a start at 1000 and ready at 1250 yields
     * readyMs 250.
     */
    private volatile long startAtMs = 0;
    private volatile long readyAtMs = 0;
    private volatile long stopAtMs = 0;


    
    // ==================== 录音 ====================
    
    private AudioRecorderManager audioRecorderManager;
    
    // ==================== 屏幕保持 ====================

    /** 识别期间保持屏幕常亮，keepScreenOn 按此 flag 幂等修改 window flag */
    private boolean screenKeptOn = false;

    // ==================== 会话配置 ====================

    private String language = "zh_cn";
    /**
     * These settings persist across sessions: startRecognitionInternal overwrites each only when
     * the caller supplies it, so a domain given once stays in effect for later starts that omit
     * it.
     */
    private String domain = "iat";
    private String accent = "mandarin";

    /**
     * Starts at -1 so the first start records the account manager's generation; whenever the two
     * differ, the cached ASR instance is dropped and rebuilt.
     */
    private long voiceAccountGeneration = -1;

    // ==================== startRecognition 权限请求期间的状态 ====================
    private JSONObject pendingParams = null;             // 授权后重放启动所需参数
    private UniJSCallback pendingCallback = null;        // 授权后启动结果回给此 callback
    private volatile boolean pendingStartAbandoned = false; // 授权期间已被停止/取消，授权回来不开录
    /**
     * getAndSet(null) is used on every path that answers this callback (onRecordStart, stop,
     * cancel, interrupt, replacement by a new start, session end), so whichever path runs first
     * answers it and the others see null.
     */
    private final AtomicReference<UniJSCallback> pendingStartCb = new AtomicReference<>(); // 等待录音真正启动后回调的 startRecognition callback

    // ==================== requestPermission ====================
    private UniJSCallback pendingPermReqCallback = null; // REQ_CODE_PERMISSION 的结果回给此 callback
    /**
     * Shared by both request codes and cleared after every permission result; it is also the
     * preferred Activity for the go-to-settings dialog.
     */
    private WeakReference<Activity> mPermActivity = null; // 发起权限请求的 Activity

    // ==================== 音频焦点 ====================
    
    private boolean hasAudioFocus = false;

    // ==================== 音频焦点监听 ====================
    
    private AudioManager audioManager;
    
    // 失去焦点 → 走打断路径
    private AudioManager.OnAudioFocusChangeListener audioFocusListener =
        focusChange -> {
            // Only permanent and transient loss interrupt the session; other focus changes,
            // including loss where ducking is allowed, are ignored.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                 || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (isRunning) {
                    handleInterrupt();
                }
            }
        };
    
    /**
     * SparkChain 识别回调
     *
     *   - 中间结果发 ASR.PARTIAL；终态发 ASR.FINAL / ASR.ERROR（带调用方 sessionId）
     *   - onResult/onError 先用 isActiveSession 比对引擎会话id，丢弃过期回调
     */
    private AsrCallbacks mAsrCallbacks = new AsrCallbacks() {

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onResult(ASR.ASRResult result, Object userTag) {
            // userTag is the sid string passed to mAsr.start, so String.valueOf compares it
            // directly with activeSessionId.
            if (!isActiveSession(userTag)) return;

            // Status 0 and 1 are treated as intermediate and 2 as final; any other status produces
            // no event.
            int status = result.getStatus();
            String text = result.getBestMatchText();

            JSONObject payload = new JSONObject();
            payload.put("text", text != null ? text : "");
            payload.put("segmentId", result.getSid());

            // 中间结果
            if (status == 0 || status == 1) {
                // 记录最近识别文本（出错/超时时救回）
                if (text != null) {
                    lastPartialText = text;
                }
                // Confidence values are fixed constants (0.8 partial, 0.95 final), not taken from
                // the engine result.
                payload.put("confidence", 0.8);
                sendASREvent("ASR.PARTIAL", payload);
            }
            // 最终结果：领取会话后以 FINAL 收尾
            else if (status == 2) {
                // Claiming clears activeSessionId, so a later onError or the finalize watchdog for
                // the same sid gets a null claim and sends nothing more.
                Claim claim = claimSession(String.valueOf(userTag));
                if (claim == null) return;
                payload.put("confidence", 0.95);
                putFinalMeta(payload);
                sendTerminalEvent(claim, "ASR.FINAL", payload);
                endSessionFromEngine(claim);
            }
        }

        @Override
        public void onError(ASR.ASRError error, Object userTag) {
            if (!isActiveSession(userTag)) return;

            int code = 0;
            // The code is parsed through its string form; a non-numeric code leaves 0, which then
            // goes through the text-rescue or generic ERROR path below.
            try { code = Integer.parseInt(String.valueOf(error.getCode())); } catch (NumberFormatException ignore) {}

            boolean fallbackReady = false;
            // The claim is taken before branching, so every branch below ends this session and
            // none can be repeated by another callback.
            Claim claim = claimSession(String.valueOf(userTag));
            if (claim == null) return;

            // With no context the account manager is not told about the error, and fallbackReady
            // stays false.
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;

            // 10118：以空文本 FINAL 收尾
            if (code == 10118) {
                JSONObject payload = new JSONObject();
                payload.put("text", "");
                putFinalMeta(payload);
                sendTerminalEvent(claim, "ASR.FINAL", payload);
                endSessionFromEngine(claim);
                return;
            }

            // fallbackReady is reported only in the ASR.ERROR payload; the FINAL paths above and
            // below do not carry it.
            if (ctx != null && VoiceAccountManager.get(ctx).handleProviderError(code)) fallbackReady = true;

            // 定稿期或已有识别文本：按已识别文本以 FINAL 收尾；否则发 ASR.ERROR
            if (finalizing || !lastPartialText.isEmpty()) {
                Log.w(TAG, "识别出错 code=" + code + "，按已识别文本收尾");
                // When finalizing with no text, this still emits FINAL with empty text;
                // settleWithRecognizedText only sets interrupted when text exists, though an
                // earlier handleInterrupt may already have set it.
                settleWithRecognizedText(claim);
                return;
            }

            JSONObject payload = new JSONObject();
            // code carries the mapped plugin error from the raw engine value, while providerCode
            // carries the parsed integer (0 if parsing failed).
            payload.put("code", mapSparkChainError(error.getCode()));
            payload.put("providerCode", code);
            payload.put("fallbackReady", fallbackReady);
            payload.put("message", error.getErrMsg());
            sendTerminalEvent(claim, "ASR.ERROR", payload);

            endSessionFromEngine(claim);
        }

        @Override
        public void onEndOfSpeech() {
        }
    };
    
    
    // ==================== 公开方法 ====================

    /**
     * @description 开始语音识别（异步 + Callback）
     * @param {Object} params 识别参数（可选：sessionId / language(lang) / domain / accent）
     * @param {UniJSCallback} callback 启动结果，录音真正启动后回调；识别内容见事件 ASR.PARTIAL/FINAL/ERROR
     */
    @UniJSMethod(uiThread = true)
    public void startRecognition(JSONObject params, UniJSCallback callback) {

        // 会话进行中：直接丢弃旧会话（不发 FINAL），再启动新会话
        if (isRunning) {
            // stop(true) plus resetSession clear activeSessionId, so any later callback from the
            // replaced engine session fails isActiveSession and no terminal event is sent for it.
            Log.w(TAG, "新会话挤掉进行中的会话");
            UniJSCallback old = pendingStartCb.getAndSet(null);
            if (old != null) invokeCallback(old, false, "已被新会话取代", "CANCELLED");
            stopAudioRecording();
            if (mAsr != null) mAsr.stop(true);
            resetSession();
            keepScreenOn(false);
        }

        synchronized (this) {
            // Written under the module lock so the synchronized claimSession copies a consistent
            // value into its Claim; sendASREvent also reads it for every event.
            requestSessionId = params != null ? params.getString("sessionId") : null;
        }

        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            Log.e(TAG, "startRecognition: Context 不可用");
            // failStart both fires ASR.ERROR and answers the callback, so the caller sees the
            // failure on both channels.
            failStart(callback, "Context 不可用", "ERROR.ASR.PLUGIN_NOT_AVAILABLE");
            return;
        }

        // 未同意隐私政策不启用识别
        if (!PermissionHelper.checkPrivacyAgreed(ctx)) {
            failStart(callback, "请先同意隐私政策", "ERROR.ASR.PLUGIN_NOT_AVAILABLE");
            return;
        }

        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            // With permission already granted, the start runs immediately; the callback is
            // answered later from onRecordStart or from a failure path.
            startRecognitionInternal(params, callback);
            return;
        }

        // 未授权：请求录音权限，结果在 onRequestPermissionsResult 中继续启动
        if (!(ctx instanceof Activity)) {
            failStart(callback, "无法获取Activity", "ERROR.ASR.PLUGIN_NOT_AVAILABLE");
            return;
        }
        Activity activity = (Activity) ctx;
        // 上一个仍在等待授权的启动请求先结清
        if (pendingCallback != null) {
            // Only one permission-backed start can be pending; the older callback is answered with
            // SESSION_ACTIVE and replaced by this one.
            invokeCallback(pendingCallback, false, "正在请求权限", "SESSION_ACTIVE");
        }
        this.pendingParams = params;
        this.pendingCallback = callback;
        // A stop or cancel that arrived for a previous pending start must not abandon this new
        // one, so the flag is cleared here.
        this.pendingStartAbandoned = false;
        this.mPermActivity = new WeakReference<>(activity);
        // The result comes back through onRequestPermissionsResult with REQ_CODE_START, which
        // replays startRecognitionInternal with the saved params.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, REQ_CODE_START);
    }

    /**
     * @description 检查录音权限状态
     * @returns {String} state：granted=已授予 / prompt=未授予
     */
    @UniJSMethod(uiThread = true)
    public void checkPermission(JSONObject params, UniJSCallback callback) {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        // Only granted or prompt is ever returned here; a missing context reports prompt.
        replyPermissionState(callback,
                ctx != null && ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED ? "granted" : "prompt");
    }

    /**
     * @description 请求录音权限（不启动识别）
     * @param {Object} params 请求参数（当前忽略）
     * @param {UniJSCallback} callback 授权结果 - {state} granted=已授 / denied=拒绝 / unknown=无法判断
     */
    @UniJSMethod(uiThread = true)
    public void requestPermission(JSONObject params, UniJSCallback callback) {
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        if (ctx == null) {
            replyPermissionState(callback, "unknown");
            return;
        }
        // 未同意隐私政策 → denied
        if (!PermissionHelper.checkPrivacyAgreed(ctx)) {
            replyPermissionState(callback, "denied");
            return;
        }
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            replyPermissionState(callback, "granted");
            return;
        }
        if (!(ctx instanceof Activity)) {
            replyPermissionState(callback, "unknown");
            return;
        }
        // 上一个未结清的请求先回 unknown
        Activity activity = (Activity) ctx;
        if (pendingPermReqCallback != null) replyPermissionState(pendingPermReqCallback, "unknown");
        pendingPermReqCallback = callback;
        mPermActivity = new WeakReference<>(activity);
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, REQ_CODE_PERMISSION);
    }

    /**
     * @description 权限申请结果回调
     * @param requestCode 请求码（REQ_CODE_START 来自 startRecognition，REQ_CODE_PERMISSION 来自 requestPermission）
     * @param permissions 权限数组
     * @param grantResults 结果数组
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are passed to the base class and otherwise ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CODE_START && requestCode != REQ_CODE_PERMISSION) return;
        // 空数组：授权被打断，结清等待中的回调
        if (permissions == null || permissions.length == 0) {
            if (requestCode == REQ_CODE_START) {
                if (pendingCallback != null) {
                    // If stopRecognition already abandoned this start, it already sent an empty
                    // FINAL, so only the callback is answered here to avoid a second FINAL.
                    if (!pendingStartAbandoned) {
                        JSONObject payload = new JSONObject();
                        payload.put("text", "");
                        payload.put("finalReason", "interrupted");
                        payload.put("engine", "ifly-sparkchain");
                        sendASREvent("ASR.FINAL", payload);
                    }
                    invokeCallback(pendingCallback, false, "授权被打断", "CANCELLED");
                }
                pendingStartAbandoned = false;
                // Pending state is cleared even when no callback was waiting, so the next start
                // begins fresh.
                clearPending();
            } else {
                // replyPermissionState ignores a null callback, so an interrupted prompt with
                // nothing pending is harmless.
                replyPermissionState(pendingPermReqCallback, "unknown");
                pendingPermReqCallback = null;
            }
            if (mPermActivity != null) { mPermActivity.clear(); mPermActivity = null; }
            return;
        }
        // Only the first slot is examined, matching the single-permission arrays both request
        // paths pass.
        if (!Manifest.permission.RECORD_AUDIO.equals(permissions[0])) return;
        boolean granted = grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        Activity activity = mPermActivity != null ? mPermActivity.get() : null;
        // Falls back to the module's own context when the weak reference is empty, so the settings
        // dialog can still be shown.
        if (activity == null && mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            activity = (Activity) mUniSDKInstance.getContext();
        }
        // 被拒且不再提示：引导去设置页
        if (!granted && activity != null
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            PermissionHelper.showGoToSettingsDialog(activity, Manifest.permission.RECORD_AUDIO, () -> {});
        }

        if (requestCode == REQ_CODE_START) {
            // A stop or cancel during the permission prompt wins even when permission is granted.
            // The pending start is then answered as cancelled.
            if (pendingStartAbandoned) {
                // 授权期间会话已被停止/取消：授权回来不开录
                Log.i(TAG, "补授权期间会话已结束，授权回来不开录");
                invokeCallback(pendingCallback, false, "已取消", "CANCELLED");
            } else if (granted) {
                if (pendingCallback != null) {
                    // The params and callback saved before the prompt are replayed, so the start
                    // behaves as if permission had been granted up front.
                    startRecognitionInternal(pendingParams, pendingCallback);
                }
            } else if (pendingCallback != null) {
                failStart(pendingCallback, "录音权限被拒绝", "ERROR.ASR.PERMISSION_DENIED");
            }
            // Cleared after every branch so a stale callback cannot be answered twice by a later
            // result.
            clearPending();
            pendingStartAbandoned = false;
        } else {
            replyPermissionState(pendingPermReqCallback, granted ? "granted" : "denied");
            pendingPermReqCallback = null;
        }
        // The Activity reference is dropped after every handled result so the module does not keep
        // it beyond the prompt.
        if (mPermActivity != null) { mPermActivity.clear(); mPermActivity = null; }
    }

    /** 以 {state} 回调权限状态 */
    private void replyPermissionState(UniJSCallback callback, String state) {
        // Null callbacks are skipped so callers can pass a possibly-cleared pending callback
        // without checking.
        if (callback == null) return;
        JSONObject payload = new JSONObject();
        payload.put("state", state);
        callback.invoke(payload);
    }

    /** 清空等待授权的启动参数与回调 */
    private void clearPending() {
        pendingParams = null;
        pendingCallback = null;
    }

    /** 初始化 SDK、申请音频焦点并启动引擎会话与录音（权限已授予后调用） */
    private void startRecognitionInternal(JSONObject params, UniJSCallback callback) {
        try {
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            // If ensureReady fails, no engine, focus or recorder is touched, and the start fails
            // straight away.
            if (ctx == null || !VoiceAccountManager.get(ctx).ensureReady()) {
                failStart(callback, "语音服务初始化失败", "ERROR.ASR.PLUGIN_NOT_AVAILABLE");
                return;
            }
            // 账号配置变更后重建 ASR 实例
            long gen = VoiceAccountManager.get(ctx).generation();
            if (voiceAccountGeneration != gen) { mAsr = null; voiceAccountGeneration = gen; }

            if (mAsr == null) {
                mAsr = new ASR();
                // Callbacks are registered only when the instance is created, including after a
                // generation change forces a rebuild.
                mAsr.registerCallbacks(mAsrCallbacks);
            }

            if (params != null) {
                String lang = params.getString("language");
                // language takes precedence over lang: {lang:'en_us'} applies only when the params
                // have no language key.
                if (lang == null) lang = params.getString("lang");
                if (lang != null) language = lang;
                String dom = params.getString("domain");
                if (dom != null) domain = dom;
                String accentVal = params.getString("accent");
                if (accentVal != null) accent = accentVal;
            }
            mAsr.language(language);
            mAsr.domain(domain);
            mAsr.accent(accent);
            mAsr.vinfo(true);

            // 关闭 SDK VAD，由调用方 stop 控制结束
            mAsr.vadEnable(false);
            mAsr.vadEos(10000);

            if ("zh_cn".equals(language)) {
                mAsr.dwa("wpgs");
            }

            // 拿不到音频焦点或通话中 → 麦克风被占用
            if (!requestAudioFocus() || isInCall()) {
                abandonAudioFocus();
                failStart(callback, "麦克风被占用", "ERROR.ASR.MIC_BUSY");
                return;
            }

            // 初始化会话状态并以引擎会话id 启动
            sessionCounter++;
            String sid = String.valueOf(sessionCounter);
            // Per-session fields are reset before activeSessionId is set, so a callback arriving
            // right after start sees empty text and fresh timing.
            interrupted = false;
            lastPartialText = "";
            tailing = false;
            finalizing = false;
            startAtMs = SystemClock.elapsedRealtime();
            readyAtMs = 0;
            stopAtMs = 0;

            // 先置会话再 start()，保证立即到达的回调能通过归属比对
            activeSessionId = sid;

            int ret = mAsr.start(sid);
            // A nonzero return means no engine session exists, so the active id is cleared and
            // focus returned before failing.
            if (ret != 0) {
                activeSessionId = null;
                abandonAudioFocus();
                failStart(callback, "启动失败: " + ret, "ERROR.ASR.PLUGIN_NOT_AVAILABLE");
                return;
            }

            // 启动成功：开始录音，callback 等 onRecordStart 再回
            isRunning = true;
            isWriting = true;
            // Stored before recording starts so onRecordStart, which may arrive quickly, can find
            // and answer it.
            pendingStartCb.set(callback);
            startAudioRecording();
        } catch (Exception e) {
            Log.e(TAG, "startRecognitionInternal error", e);
            // Any exception after activeSessionId was set clears it, so later callbacks from a
            // half-started session are dropped.
            activeSessionId = null;
            abandonAudioFocus();
            failStart(callback, String.valueOf(e.getMessage()), "ERROR.ASR.PLUGIN_NOT_AVAILABLE");
        }
    }

    /**
     * @description 停止语音识别（定稿收尾）
     * @param {Object} params 停止参数（可选，{reason}：interrupted 走打断路径）
     *
     * - interrupted：立即定稿，FINAL 带 finalReason='interrupted'
     * - 常规 stop：尾录 TAIL_MS 后再发停止指令定稿
     */
    @UniJSMethod(uiThread = false)
    public void stopRecognition(JSONObject params, UniJSCallback callback) {
        if (!isRunning) {
            // 正在等待授权：标记放弃并发空 FINAL 收口
            if (pendingCallback != null && !pendingStartAbandoned) {
                pendingStartAbandoned = true;
                JSONObject finalPayload = new JSONObject();
                finalPayload.put("text", "");
                finalPayload.put("engine", "ifly-sparkchain");
                sendASREvent("ASR.FINAL", finalPayload);
                invokeCallback(callback, true, "停止成功", null);
                return;
            }
            // With neither a live session nor a pending start, stop reports NO_ACTIVE_SESSION and
            // changes nothing.
            invokeCallback(callback, false, "没有正在进行的识别", "NO_ACTIVE_SESSION");
            return;
        }

        // 录音尚未启动完成时，结清等待中的 start callback
        UniJSCallback unsettledStart = pendingStartCb.getAndSet(null);
        if (unsettledStart != null) {
            invokeCallback(unsettledStart, false, "已停止", "CANCELLED");
        }

        String reason = params != null ? params.getString("reason") : null;
        // reason interrupted skips the tail window; any other value, or none, takes the tail path.
        if ("interrupted".equals(reason)) {
            handleInterrupt();
        } else if (stopAtMs == 0) {
            // 记录停止点，尾录 TAIL_MS 后仍是同一会话才定稿
            markStopped();
            // tailing marks the window that endTail checks, so whichever of the delayed task or a
            // later interrupt comes first is the one that finalizes.
            tailing = true;
            // If the session ended or was replaced during the 300 ms window, the delayed task sees
            // a different id and does nothing.
            String sidEnd = this.activeSessionId;
            mMain.postDelayed(() -> {
                if (sidEnd != null && sidEnd.equals(this.activeSessionId)) endTail();
            }, TAIL_MS);
        }

        // A second stop while tailing or finalizing finds stopAtMs set, schedules nothing and
        // still reports success.
        invokeCallback(callback, true, "停止成功", null);
    }

    /**
     * @description 取消语音识别（丢弃结果、不发 FINAL）
     * @param {Object} params 取消参数（当前忽略）
     */
    @UniJSMethod(uiThread = false)
    public void cancelRecognition(JSONObject params, UniJSCallback callback) {
        // If a start is waiting on the permission prompt, only the abandon flag is set; unlike
        // stop, cancel sends no FINAL.
        if (!isRunning) {
            if (pendingCallback != null) {
                pendingStartAbandoned = true;   // 授权回来不再启动
                invokeCallback(callback, true, "取消成功", null);
                return;
            }
            invokeCallback(callback, false, "没有正在进行的识别", "NO_ACTIVE_SESSION");
            return;
        }
        UniJSCallback unsettledStart = pendingStartCb.getAndSet(null);
        if (unsettledStart != null) {
            invokeCallback(unsettledStart, false, "已取消", "CANCELLED");
        }

        // 丢弃结果：stop(true) 立即结束
        resetSession();
        stopAudioRecording();
        if (mAsr != null) {
            mAsr.stop(true);
        }
        // Posted because this method runs off the UI thread and keepScreenOn changes window flags.
        mMain.post(() -> keepScreenOn(false));

        invokeCallback(callback, true, "取消成功", null);
    }

    /**
     * @description 取消语音识别，同 cancelRecognition（无回调）
     */
    @UniJSMethod(uiThread = false)
    public void cancel() {
        cancelRecognition(null, null);
    }
    
    // ==================== 录音 ====================
    
    /**
     * 开始采集音频
     */
    private void startAudioRecording() {
        if (audioRecorderManager == null) {
            // The manager is a shared instance, fetched again after stopAudioRecording or a failed
            // start drops the reference.
            audioRecorderManager = AudioRecorderManager.getInstance();
        }
        // Registering this module means onRecordStart, onAudioData and onAudioVolume all arrive
        // here.
        audioRecorderManager.registerCallBack(this);
        audioRecorderManager.startRecord();
    }
    
    /**
     * @description 录音启动结果回调
     *
     * 成功 → 记录 readyAtMs、发 ASR.READY、回 start callback 成功；失败 → 清会话、发 ASR.ERROR
     */
    @Override
    public void onRecordStart(boolean startSuccess) {
        // The work is posted to the main thread so it runs in order with the posted stop, tail and
        // watchdog tasks.
        mMain.post(() -> {
            UniJSCallback cb = pendingStartCb.getAndSet(null);

            // 会话已结束或已停止
            if (!isRunning || stopAtMs > 0) {
                invokeCallback(cb, false, "会话已结束", "CANCELLED");
                return;
            }

            if (startSuccess) {
                // readyAtMs is set only on success, so readyMs appears in FINAL only for sessions
                // whose recording actually started.
                readyAtMs = SystemClock.elapsedRealtime();
                sendASREvent("ASR.READY", null);
                keepScreenOn(true);   // 录音已开→保持屏幕
                invokeCallback(cb, true, "识别启动成功", null);
            } else {
                // The session is cleared before stop(true), so the engine's response to this stop
                // is dropped and the only terminal event is the MIC_BUSY error below.
                resetSession();
                abandonAudioFocus();
                if (mAsr != null) mAsr.stop(true);
                audioRecorderManager = null;
                sendASREvent("ASR.ERROR", createErrorPayload("ERROR.ASR.MIC_BUSY", "麦克风被占用，录音启动失败"));
                invokeCallback(cb, false, "录音启动失败", "ERROR.ASR.MIC_BUSY");
            }
        });
    }
    
    /**
     * 停止录音并释放音频焦点
     */
    private synchronized void stopAudioRecording() {
        // isWriting is cleared first so onAudioData stops feeding the engine even if a chunk is
        // delivered during shutdown.
        isWriting = false;
        if (audioRecorderManager != null) {
            audioRecorderManager.stopRecord();
            audioRecorderManager = null;
        }
        abandonAudioFocus();
    }

    // ==================== 会话收口 ====================

    private synchronized void resetSession() {
        // Timestamps, interrupted and lastPartialText are left as they are; the next start resets
        // them.
        isRunning = false;
        isWriting = false;
        tailing = false;
        finalizing = false;
        // 清空后 isActiveSession 不再命中
        activeSessionId = null;
    }

    /**
     * 尾录结束：仅在仍处于尾录窗口时发起定稿
     */
    private void endTail() {
        synchronized (this) {
            // tailing is checked and cleared under the lock, so the delayed tail task and
            // handleInterrupt cannot both start finalizing.
            if (!tailing) return;
            tailing = false;
        }
        requestFinalize();
    }

    /**
     * 定稿：停录音、stop(false) 等引擎终态，并启动看门狗，超时按已识别文本收尾
     */
    private void requestFinalize() {
        // The sid is captured so the watchdog settles only this session, not a later one.
        String sid = this.activeSessionId;
        if (sid == null) return;
        // finalizing makes a later engine error settle as FINAL instead of ERROR.
        finalizing = true;
        stopAudioRecording();
        if (mAsr != null) mAsr.stop(false);
        // If the engine's final result or error arrives first, it has already claimed the session
        // and this task's claimSession returns null; for example, a final at 1.2 s wins over the 4
        // s watchdog.
        mMain.postDelayed(() -> {
            Claim claim = claimSession(sid);
            if (claim == null) return;
            Log.w(TAG, "定稿超过 " + FINALIZE_WATCHDOG_MS + "ms 未回，按已识别文本收尾");
            if (mAsr != null) mAsr.stop(true);
            settleWithRecognizedText(claim);
        }, FINALIZE_WATCHDOG_MS);
    }

    /**
     * 领取会话的终态结算权：sid 与当前活动会话一致时清空 activeSessionId 并返回，否则返回 null，保证只结算一次
     */
    private synchronized Claim claimSession(String sid) {
        // A null sid or any mismatch, such as a second settle attempt after activeSessionId was
        // cleared, returns null.
        if (sid == null || !sid.equals(activeSessionId)) return null;
        activeSessionId = null;
        return new Claim(sid, requestSessionId);
    }

    /**
     * 发送终态事件，带领取时的调用方 sessionId
     */
    private void sendTerminalEvent(Claim claim, String eventType, JSONObject payload) {
        // Putting the claim's sessionId into the payload overrides the one sendASREvent adds, so
        // the event keeps the caller id captured at claim time even if a new start changed it.
        if (claim.requestSessionId != null) {
            payload.put("sessionId", claim.requestSessionId);
        }
        sendASREvent(eventType, payload);
    }

    /** 按已识别文本以 FINAL 收尾；有文本时标记为打断收尾 */
    private void settleWithRecognizedText(Claim claim) {
        // With lastPartialText "hello", the FINAL carries text "hello" and finalReason
        // interrupted; with "", it carries empty text and finalReason only if interrupted was
        // already set.
        String text = lastPartialText;
        if (!text.isEmpty()) {
            interrupted = true;
        }
        JSONObject payload = new JSONObject();
        payload.put("text", text);
        putFinalMeta(payload);
        sendTerminalEvent(claim, "ASR.FINAL", payload);
        endSessionFromEngine(claim);
    }

    /**
     * @description 引擎终态后结束会话：仅当 claim 仍是最新会话时停录音、重置状态
     */
    private void endSessionFromEngine(Claim claim) {
        synchronized (this) {
            // A Claim from session 3 that settles after session 4 has started sends its event but
            // leaves session 4's recording and state untouched.
            if (!claim.sid.equals(String.valueOf(sessionCounter))) return;   // 已有更新的会话，不动

            // A start callback still pending at this point never saw recording begin, so it is
            // answered as cancelled.
            UniJSCallback pendingCb = pendingStartCb.getAndSet(null);
            if (pendingCb != null) {
                invokeCallback(pendingCb, false, "会话已结束", "CANCELLED");
            }
            stopAudioRecording();
            resetSession();
        }
        // Posted outside the lock so the window change runs on the main thread.
        mMain.post(() -> keepScreenOn(false));
    }

    // ==================== 通话检测 ====================

    /** 是否处于通话中 */
    private boolean isInCall() {
        // Returns false when no AudioManager has been obtained yet; requestAudioFocus obtains it
        // before this check runs during start.
        return audioManager != null
                && audioManager.getMode() == AudioManager.MODE_IN_CALL;
    }

    // ==================== 打断 ====================

    /**
     * 打断入口：
     *   1) 已停止（尾录中）：直接结束尾录并定稿
     *   2) 未停止：标记 interrupted、记录停止点并立即定稿
     */
    private void handleInterrupt() {
        // When stop already ran, endTail does nothing if finalizing has begun, because tailing is
        // already false.
        if (stopAtMs != 0) {
            endTail();
            return;
        }
        UniJSCallback unsettledStart = pendingStartCb.getAndSet(null);
        if (unsettledStart != null) {
            invokeCallback(unsettledStart, false, "已被打断", "CANCELLED");
        }
        // Set before finalizing so every FINAL this session produces carries finalReason
        // interrupted.
        interrupted = true;
        markStopped();
        requestFinalize();
    }

    // ==================== 会话状态 ====================

    /**
     * 记录停止时间点（仅首次）
     */
    private void markStopped() {
        // Only the first stop point counts, so finalizeMs measures from the earliest stop or
        // interrupt.
        if (stopAtMs == 0) {
            stopAtMs = SystemClock.elapsedRealtime();
        }
    }

    /** 启动失败：发 ASR.ERROR 并回调失败 */
    private void failStart(UniJSCallback callback, String message, String errorCode) {
        // The ERROR event carries no sessionId from a Claim; sendASREvent adds whatever
        // requestSessionId currently holds.
        sendASREvent("ASR.ERROR", createErrorPayload(errorCode, message));
        invokeCallback(callback, false, message, errorCode);
    }

    // ==================== 屏幕保持 ====================

    /** 切换屏幕常亮；状态未变或无 Activity 时跳过 */
    private void keepScreenOn(boolean on) {
        // The flag makes repeated on or off calls no-ops, so the several cleanup paths can each
        // call it.
        if (screenKeptOn == on) return;
        Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
        // With no Activity the flag is not updated, so a later call will try again.
        if (!(ctx instanceof Activity)) return;
        screenKeptOn = on;
        if (on) {
            ((Activity) ctx).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            ((Activity) ctx).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    // ==================== FINAL 元信息 ====================

    /**
     * 给 ASR.FINAL payload 补充元信息：
     *   - finalReason='interrupted'：打断收尾；缺省 = 正常收尾
     *   - engine='ifly-sparkchain'
     *   - readyMs = readyAtMs − startAtMs（录音就绪后才有）
     *   - finalizeMs = now − stopAtMs（已停止时才有）
     */
    private void putFinalMeta(JSONObject payload) {
        if (interrupted) {
            payload.put("finalReason", "interrupted");
        }
        payload.put("engine", "ifly-sparkchain");
        long ready = readyAtMs;
        long start = startAtMs;
        long stop = stopAtMs;
        // readyMs is omitted when recording never reported a successful start.
        if (ready > 0 && start > 0) {
            payload.put("readyMs", ready - start);
        }
        if (stop > 0) {
            // finalizeMs is measured when the FINAL is built, e.g. stop at 5000 and FINAL at 5600
            // give 600.
            payload.put("finalizeMs", SystemClock.elapsedRealtime() - stop);
        }
    }

    // ==================== 音频焦点 ====================

    /**
     * 申请音频焦点，成功返回 true
     */
    private boolean requestAudioFocus() {
        // The AudioManager is obtained lazily and cached; onActivityDestroy drops it.
        if (audioManager == null) {
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            if (ctx == null) {
                Log.e(TAG, "requestAudioFocus: Context 不可用");
                return false;
            }
            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        }
        if (audioManager == null) return false;
        // Requests transient exclusive focus on the voice-call stream; only
        // AUDIOFOCUS_REQUEST_GRANTED counts as success.
        int result = audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        return hasAudioFocus;
    }

    /** 释放音频焦点（仅在持有时） */
    private void abandonAudioFocus() {
        // hasAudioFocus guards against abandoning focus that was never granted or was already
        // given up.
        if (audioManager != null && hasAudioFocus) {
            audioManager.abandonAudioFocus(audioFocusListener);
            hasAudioFocus = false;
        }
    }

    // ==================== 音频写入 ====================

    /**
     * PCM 音频数据回调：写入引擎，写入失败后停止写入
     */
    @Override
    public void onAudioData(byte[] data, int size) {
        // After any nonzero return from write, isWriting stays false for the rest of the session;
        // only the next successful start sets it true again.
        if (isWriting && mAsr != null) {
            int ret = mAsr.write(data);
            if (ret != 0) {
                isWriting = false;
            }
        }
    }

    /**
     * 音量回调：未停止时按 50ms 节流上报 ASR.VOLUME
     */
    @Override
    public void onAudioVolume(double db, float normalizedValue) {
        // Volume is reported only until stop; with chunks at 0, 30 and 60 ms, events go out at 0
        // and 60 ms.
        if (stopAtMs == 0) {
            long now = System.currentTimeMillis();
            if (now - lastVolumeEmitMs >= 50) {
                lastVolumeEmitMs = now;
                JSONObject payload = new JSONObject();
                payload.put("level", normalizedValue);
                sendASREvent("ASR.VOLUME", payload);
            }
        }
    }

    // ==================== 事件发送 ====================

    /**
     * 回调所属引擎会话id 是否为当前活动会话
     */
    private boolean isActiveSession(Object sid) {
        // A null activeSessionId, whether idle or already claimed, rejects every callback.
        return activeSessionId != null && activeSessionId.equals(String.valueOf(sid));
    }

    /**
     * @description 发送语音识别事件（主线程经全局事件 sparkChainStreamResult 投递）
     */
    private void sendASREvent(String eventType, JSONObject data) {
        try {
            JSONObject event = new JSONObject();
            // "ASR.PARTIAL" → "partial"
            event.put("type", eventType.toLowerCase().replace("asr.", ""));

            if (requestSessionId != null) {
                event.put("sessionId", requestSessionId);
            }

            // Payload keys are copied after sessionId, so a payload's own sessionId replaces the
            // current one.
            if (data != null) {
                for (String key : data.keySet()) {
                    event.put(key, data.get(key));
                }
            }

            Map<String, Object> message = new HashMap<>();
            message.put("data", event);
            message.put("type", "sparkchain_stream_result");
            message.put("timestamp", System.currentTimeMillis());

            // Events are always delivered from the main thread, even when built on the SDK's or
            // recorder's threads.
            mMain.post(() -> {
                if (mUniSDKInstance != null) {
                    mUniSDKInstance.fireGlobalEventCallback("sparkChainStreamResult", message);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "sendASREvent error", e);
        }
    }
    
    
    // ==================== 辅助方法 ====================
    
    private JSONObject createErrorPayload(String code, String message) {
        JSONObject payload = new JSONObject();
        payload.put("code", code);
        payload.put("message", message);
        return payload;
    }
    
    /**
     * A null callback is ignored, which lets paths pass callbacks that may already have been
     * taken.
     */
    private void invokeCallback(UniJSCallback callback, boolean success, String message, String errorCode) {
        if (callback == null) return;
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("message", message);
        result.put("timestamp", System.currentTimeMillis());
        if (errorCode != null) {
            result.put("errorCode", errorCode);
        }
        callback.invoke(result);
    }
    
    /**
     * SDK 错误码 → 插件错误码（已是 ERROR.ASR.* 的字符串原样返回）
     */
    private String mapSparkChainError(Object code) {
        // Specific codes are checked before the catch-all for negatives: -5 maps to
        // PERMISSION_DENIED, 10114 to NETWORK, 20000 and any unparsable value to
        // PLUGIN_NOT_AVAILABLE.
        if (code instanceof String && ((String) code).startsWith("ERROR.ASR.")) return (String) code;
        int intCode;
        try { intCode = code instanceof Number ? ((Number) code).intValue() : Integer.parseInt(String.valueOf(code)); }
        catch (Exception e) { return "ERROR.ASR.PLUGIN_NOT_AVAILABLE"; }
        if (intCode == -1 || intCode == -3 || intCode == -20) return "ERROR.ASR.PERMISSION_DENIED";
        if (intCode == 10102 || intCode == 10105) return "ERROR.ASR.PLUGIN_NOT_AVAILABLE";
        if (intCode == 10107) return "ERROR.ASR.PERMISSION_DENIED";
        if (intCode == 10114 || intCode == 10115 || intCode == 10116) return "ERROR.ASR.NETWORK";
        if (intCode < 0) return "ERROR.ASR.PERMISSION_DENIED";
        return "ERROR.ASR.PLUGIN_NOT_AVAILABLE";
    }
    
    // ==================== 生命周期 ====================

    /**
     * 识别中进入后台：按打断处理
     */
    @Override
    public void onActivityPause() {
        // Going to the background finalizes like an interrupt, so text recognized so far is still
        // delivered as FINAL.
        super.onActivityPause();
        if (isRunning) {
            handleInterrupt();
        }
    }

    /** Activity 销毁：结束会话并清理资源 */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Each step runs even with no live session, so focus, screen flag, engine instance and
        // pending callbacks are all released on destroy.
        try {
            abandonAudioFocus();
            keepScreenOn(false);
            if (isRunning) {
                stopAudioRecording();
                if (mAsr != null) mAsr.stop(true);
                resetSession();
            }
            mAsr = null;
            audioManager = null;
            clearPending();
            // A pending requestPermission caller is answered unknown so it does not wait forever.
            replyPermissionState(pendingPermReqCallback, "unknown");
            pendingPermReqCallback = null;
            // The start callback is dropped without being answered.
            pendingStartCb.set(null);
        } catch (Exception e) {
            Log.e(TAG, "清理资源异常: " + e.getMessage());
        }
    }

    /**
     * 会话终态结算权：claimSession 成功领取后持有，记录引擎会话id 与当时的调用方 sessionId
     */
    private static final class Claim {
        /**
         * Compared with sessionCounter in endSessionFromEngine to tell whether a newer session has
         * started.
         */
        final String sid;                // 引擎会话id
        final String requestSessionId;   // 调用方 sessionId
        Claim(String sid, String requestSessionId) { this.sid = sid; this.requestSessionId = requestSessionId; }
    }
}
