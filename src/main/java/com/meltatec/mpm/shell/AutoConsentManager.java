/*
 * Watches whether the user has accepted the privacy policy and only logs the result. A single
 * shared instance posts a check to a main-looper handler 10 s after startMonitoring and repeats it
 * every 10 s while isMonitoring is set. The check clears that flag once consent is seen or after
 * 30 minutes without it, which ends the chain.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * 隐私状态监控器（非侵入式版本）
 * - 仅监控用户是否已同意隐私政策，不主动弹窗打扰用户
 * - 后台静默检测，只记录日志
 */
public class AutoConsentManager {

    private static final String TAG = "AutoConsentManager";

    /**
     * Created on the first getInstance call; later calls return it and ignore their context
     * argument.
     */
    private static AutoConsentManager instance;

    private boolean isMonitoring = false;
    /** Wall-clock time when monitoring started. */
    private long monitorStartTime;
    private Handler mainHandler;
    private Context context;

    private AutoConsentManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to a caller's
        // activity.
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取单例实例
     */
    public static synchronized AutoConsentManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoConsentManager(context);
        }
        return instance;
    }

    /**
     * 开始监控隐私状态
     */
    public void startMonitoring() {
        // Repeat calls while the flag is set do nothing and keep the first start time.
        if (isMonitoring) return;

        isMonitoring = true;
        monitorStartTime = System.currentTimeMillis();
        Log.i(TAG, "开始监控隐私状态");

        // 延迟执行检查
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPrivacyStatus();

                // 继续监控（每10秒检查一次）
                if (isMonitoring) {
                    mainHandler.postDelayed(this, 10000);
                }
            }
        }, 10000);
    }

    /**
     * 停止监控
     */
    public void stopMonitoring() {
        // Only clears the flag; a check already posted still runs once more, then does not post
        // itself again.
        isMonitoring = false;
        Log.i(TAG, "停止监控登录状态");
    }

    /**
     * 检查隐私状态（仅记录日志，不主动弹窗）
     */
    private void checkPrivacyStatus() {
        try {
            boolean isPrivacyAgreed = PrivacyManager.isPrivacyAgreed(context);

            if (!isPrivacyAgreed) {
                Log.w(TAG, "检测到用户尚未同意隐私政策");
                Log.w(TAG, "提醒：部分功能（如推送通知）可能无法正常使用");

                // 非侵入式：可在最长等待30分钟后停止监控，减少资源消耗
                long runningTime = System.currentTimeMillis() - getMonitorStartTime();
                // Checks fall roughly every 10 s, so without consent the first check after
                // 1,800,000 ms of elapsed time is the last one.
                if (runningTime > 30 * 60 * 1000) { // 30分钟
                    Log.i(TAG, "用户长时间未同意，停止监控");
                    stopMonitoring();
                }
            } else {
                Log.i(TAG, "用户已同意隐私政策，停止监控");
                stopMonitoring();
            }
        } catch (Exception e) {
            Log.e(TAG, "隐私状态检查失败: " + e.getMessage());
        }
    }

    /**
     * 提醒用户同意隐私政策（仅记录日志）
     */
    @Deprecated
    public void remindPrivacyConsent() {
        try {
            boolean isPrivacyAgreed = PrivacyManager.isPrivacyAgreed(context);
            if (!isPrivacyAgreed) {
                Log.w(TAG, "提醒：请同意隐私政策以获得完整功能体验");
            }
        } catch (Exception e) {
            Log.e(TAG, "提醒隐私同意失败: " + e.getMessage());
        }
    }

    /**
     * 获取监控开始时间（毫秒）
     */
    private long getMonitorStartTime() {
        // When monitoring started, so runningTime above is the time this app has been waiting for
        // consent, not the time since device boot.
        return monitorStartTime;
    }
}
