/*
 * Keeps one VoiceAccountManager per Application context and initializes the SparkChain SDK from
 * credentials in the manifest meta-data. ensureReady does the work on demand and caches success in
 * ready. start only calls ensureReady and logs the outcome. handleProviderError switches the key
 * prefix to the fallback set and re-runs ensureReady. All state is read and written inside
 * synchronized methods.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.sparkchain.core.SparkChain;
import com.iflytek.sparkchain.core.SparkChainConfig;

/**
 * 语音识别账号管理
 * 持有讯飞 SparkChain 账号（清单 meta-data：SPARKCHAIN_APP_ID / SPARKCHAIN_API_KEY / SPARKCHAIN_API_SECRET），
 * 并用它初始化 SparkChain SDK。仅在用户同意隐私政策后由 MPMApplication 启动。
 * 备用账号（同名加 SPARKCHAIN_FALLBACK_ 前缀）在主账号授权不足或超出日流控时接替，见 handleProviderError。
 */
public final class VoiceAccountManager {

    private static final String TAG = "VoiceAccountManager";

    /**
     * Replaced whenever get receives a context whose application context is a different object, so
     * each Application instance starts with fresh ready, fallback and generation state.
     */
    private static VoiceAccountManager sInstance;

    private final Context appContext;
    /**
     * Set true only by a successful init and cleared only by handleProviderError, so a failed init
     * is retried on the next ensureReady call.
     */
    private boolean ready = false;
    /** 已切到备用账号 */
    private boolean usingFallback = false;
    /** 每次以新账号初始化成功后加一，供识别模块判断是否需要重建引擎 */
    private long generation = 0;

    private VoiceAccountManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized VoiceAccountManager get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.appContext != app) {
            sInstance = new VoiceAccountManager(app);
        }
        return sInstance;
    }

    /**
     * 启动 SparkChain SDK；可重复调用，已就绪时不再初始化
     */
    public void start() {
        boolean ok = ensureReady();
        Log.i(TAG, ok ? "SparkChain SDK 已就绪" : "SparkChain SDK 未就绪（账号未配置或初始化失败）");
    }

    /**
     * 确保 SDK 已用当前账号初始化
     * @return true=可以开始识别
     */
    public synchronized boolean ensureReady() {
        // Once initialized, later calls return at once without touching SparkChain or generation.
        if (ready) return true;
        Bundle meta = null;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "读取语音账号失败: " + e.getMessage());
        }
        // If the package lookup fails or the manifest has no meta-data, an empty Bundle is used,
        // so every getString below yields null and those nulls go to the builder.
        if (meta == null) meta = new Bundle();
        // Key names are prefix plus suffix, e.g. the fallback app id is read from
        // SPARKCHAIN_FALLBACK_APP_ID.
        String prefix = usingFallback ? "SPARKCHAIN_FALLBACK_" : "SPARKCHAIN_";
        int ret = SparkChain.getInst().init(appContext, SparkChainConfig.builder()
            .appID(meta.getString(prefix + "APP_ID"))
            .apiKey(meta.getString(prefix + "API_KEY"))
            .apiSecret(meta.getString(prefix + "API_SECRET")));
        // Only a return code of 0 counts as success; generation then goes 0 to 1 on the first
        // account and 1 to 2 after a successful switch to the fallback.
        if (ret == 0) {
            ready = true;
            generation++;
        } else {
            Log.w(TAG, "SparkChain 初始化失败，错误码: " + ret);
        }
        return ready;
    }

    /**
     * 识别服务报错时调用：授权不足（11200）或超出日流控（11201）且尚未切换时，改用备用账号重新初始化
     * @return true=备用账号已就绪，可重新开始识别
     */
    public synchronized boolean handleProviderError(int code) {
        // Only the two listed codes trigger a switch, and only once per instance: after
        // usingFallback is set, every later call returns false and nothing switches back.
        if ((code != 11200 && code != 11201) || usingFallback) return false;
        Log.w(TAG, "语音账号不可用（" + code + "），切换备用账号");
        usingFallback = true;
        // Clearing ready makes ensureReady re-initialize with the new prefix instead of taking its
        // early return.
        ready = false;
        // If the fallback init fails, usingFallback stays true, so later ensureReady calls keep
        // retrying the fallback keys.
        return ensureReady();
    }

    /** 当前账号代数，账号重新初始化后变化 */
    public synchronized long generation() {
        return generation;
    }
}
