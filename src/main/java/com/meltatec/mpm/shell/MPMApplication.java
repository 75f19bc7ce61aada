/*
 * Starts the app under a privacy-consent gate. When PrivacyManager reports consent, onCreate
 * starts VoiceAccountManager and runs the full sequence: system properties, location SDK,
 * DCloudApplication.onCreate, the notification channel, Getui push, vendor push and a background
 * cleanup of old ID-photo files. Without consent it only creates the notification channel and
 * skips super.onCreate. Consent given later arrives through initSDKsStatically,
 * initSDKsAfterPrivacyConsent and onPrivacyAgreed. The static isFullyInitialized flag keeps
 * performFullInitialization from running its sequence twice in one process.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.igexin.sdk.PushManager;

import io.dcloud.application.DCloudApplication;

import java.io.File;

/**
 * Application类
 *
 * <p>隐私合规：</p>
 * <ul>
 *   <li>用户未同意隐私政策时只执行最小化初始化，不调用DCloudApplication.onCreate()</li>
 *   <li>DCloud及第三方SDK的初始化在用户同意隐私政策后执行</li>
 * </ul>
 *
 * @see PrivacyManager 隐私政策管理类
 * @see #performFullInitialization() 完整初始化方法
 * @see #initGetuiPush() 个推SDK初始化方法
 * @see #onPrivacyAgreed() 隐私政策同意回调
 * @see GeTuiLogger 个推日志管理工具类
 */
public class MPMApplication extends DCloudApplication {

    /**
     * Tag for android.util.Log output only; Getui-related events go through GeTuiLogger under its
     * own labels.
     */
    private static final String TAG = "MPMApplication";

    /**
     * Current channel ID; the legacy ID below is deleted each time createNotificationChannel runs,
     * so only this channel remains after an upgrade.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "getui_push_channel_v2";
    private static final String NOTIFICATION_CHANNEL_ID_LEGACY = "getui_push_channel";

    /**
     * Static, so it is shared by the whole process; it is set only at the end of
     * performFullInitialization and read there and in onPrivacyAgreed.
     */
    private static boolean isFullyInitialized = false;

    /**
     * The edge-to-edge setup runs in both branches, before the consent check.
     */
    @Override
    public void onCreate() {
        // 实现边到边显示
        EdgeToEdgeCompat.install(this);

        // ========== 【隐私合规】启动时首先检查隐私政策状态 ==========
        // 当隐私政策未同意时，不执行任何第三方SDK初始化
        if (PrivacyManager.isPrivacyAgreed(this)) {
            // Consented branch: VoiceAccountManager is started before the full sequence, so it
            // does not wait for DCloud or push setup.
            Log.i(TAG, "【隐私合规】用户已同意隐私政策，执行完整初始化");
            Log.i(TAG, "进程启动检测：隐私政策已同意，立即初始化SparkChain SDK");
            // 立即初始化SparkChain SDK
            VoiceAccountManager.get(this).start();
            // 继续执行完整的应用初始化
            performFullInitialization();
        } else {
            // Unconsented branch: super.onCreate is skipped on purpose, so DCloud stays
            // uninitialised until onPrivacyAgreed runs performFullInitialization.
            Log.i(TAG, "【隐私合规】用户未同意隐私政策，只执行最小化初始化");
            Log.w(TAG, "【隐私合规】不调用DCloudApplication.onCreate()");
            Log.w(TAG, "【隐私合规】不初始化任何第三方SDK");
            Log.w(TAG, "【隐私合规】不收集任何设备信息");
            // 执行最小化初始化（创建通知通道等必要操作）
            performMinimalInitialization();
            // 不调用 super.onCreate()，等待用户同意后再调用
        }
    }

    /**
     * 执行完整初始化（用户已同意隐私政策后）
     */
    private void performFullInitialization() {
        // 防止重复初始化
        if (isFullyInitialized) {
            // A second call returns here and repeats no step, including super.onCreate.
            Log.w(TAG, "应用已经完成初始化，避免重复初始化");
            return;
        }

        // 设置系统属性禁用DCloud默认启动页
        System.setProperty("io.dcloud.feature.nosplash", "true");
        // Both properties are set before super.onCreate, so they are already in place when
        // DCloud's initialisation runs.
        System.setProperty("io.dcloud.splash.disable", "true");

        // 初始化定位SDK
        MarketSupport.initLocationSdk(this);

        // 初始化DCloud（用户已同意隐私政策）
        super.onCreate();
        // Logged only after super.onCreate, so this entry appears only once DCloud has been
        // initialised.
        GeTuiLogger.lifecycle("Application", "onCreate 开始（完整初始化）");

        // 创建通知通道（Android 8.0+需要）
        createNotificationChannel();

        // 初始化个推SDK（在用户同意隐私政策后）
        initGetuiPush();

        // 初始化厂商推送
        MarketSupport.initVendorPush(this);

        // 清理过期的证件照临时文件
        cleanupOldIdPhotoFiles();

        // 标记为已完成初始化
        isFullyInitialized = true;
        // The flag is set only after every step has returned; if an earlier step throws, it stays
        // false and a later onPrivacyAgreed repeats the whole sequence.
        Log.i(TAG, "Application完整初始化完成");
    }

    /**
     * 执行最小化初始化（用户未同意隐私政策时）
     */
    private void performMinimalInitialization() {
        // 只创建通知通道等必要操作，不调用DCloud初始化
        Log.i(TAG, "执行最小化初始化");
        // Channel creation touches only the system NotificationManager and no third-party SDK, so
        // it is the one step allowed before consent.
        createNotificationChannel();

        // 注意：不调用 super.onCreate()
        // 注意：不初始化任何第三方SDK
        // 注意：不调用设备信息API
        GeTuiLogger.lifecycle("Application", "onCreate 最小化初始化");
    }

    /**
     * 当用户同意隐私政策后调用此方法
     * 用于延迟初始化DCloud和第三方SDK
     */
    public void onPrivacyAgreed() {
        // May be called more than once: the flag skips the full sequence after the first call, but
        // VoiceAccountManager.start runs on every call.
        Log.i(TAG, "onPrivacyAgreed - 用户同意隐私政策，执行延迟的初始化");
        if (!isFullyInitialized) {
            performFullInitialization();
        } else {
            Log.i(TAG, "应用已经完成初始化");
        }
        // 用户授权后立即初始化 SparkChain SDK
        VoiceAccountManager.get(this).start();
    }

    /**
     * 初始化个推SDK
     */
    public void initGetuiPush() {
        // 【隐私合规】只在主进程初始化个推SDK
        if (!isMainProcess()) {
            // Other processes of the app return here before any PushManager call, so the push SDK
            // is initialised in the main process only.
            Log.d(TAG, "非主进程，跳过个推初始化");
            GeTuiLogger.w("Application", "initGetuiPush", "非主进程，跳过个推初始化");
            return;
        }

        Log.i(TAG, "开始在主进程初始化个推SDK");
        GeTuiLogger.init("Application", "开始在主进程初始化个推SDK");
        try {
            GeTuiLogger.i("Application", "initGetuiPush", "调用 PushManager.initialize");
            // The SDK is initialised before the intent service and debug logger are registered,
            // and turnOnPush comes after both.
            PushManager.getInstance().initialize(this);

            // 注册个推推送Service
            GeTuiLogger.i("Application", "initGetuiPush", "注册 MPMPushIntentService");
            PushManager.getInstance().registerPushIntentService(this, MPMPushIntentService.class);

            // 设置个推调试日志（调试模式）
            GeTuiLogger.i("Application", "initGetuiPush", "设置调试日志");
            // Each SDK debug line goes both to Logcat at error level under GETUI_SDK and to
            // GeTuiLogger at verbose level.
            PushManager.getInstance().setDebugLogger(this, new com.igexin.sdk.IUserLoggerInterface() {
                @Override
                public void log(String log) {
                    // 输出个推SDK调试日志
                    Log.e("GETUI_SDK", log);
                    GeTuiLogger.v("SDK", "Debug", log);
                }
            });

            // 获取Client ID（用于推送）
            String clientId = PushManager.getInstance().getClientid(this);
            // A fresh client ID overwrites the cached one under getui_config/clientid. If none is
            // available yet, the last cached value is used for logging only. On a first launch,
            // with no ID and no cache, the status reads "waiting".
            if (clientId != null && !clientId.isEmpty()) {
                getSharedPreferences("getui_config", MODE_PRIVATE)
                    .edit()
                    .putString("clientid", clientId)
                    .apply();
                GeTuiLogger.i("Application", "initGetuiPush", "CID已缓存");
            } else {
                // clientId为空时，同步从SharedPreferences恢复CID
                String cachedClientId = getSharedPreferences("getui_config", MODE_PRIVATE)
                    .getString("clientid", null);
                if (cachedClientId != null && !cachedClientId.isEmpty()) {
                    clientId = cachedClientId;
                    GeTuiLogger.i("Application", "initGetuiPush", "已从缓存恢复CID");
                }
            }
            // 统一输出CID信息（只输出一次）
            GeTuiLogger.cid(null, clientId);
            // Null and empty are both not yet generated.
            GeTuiLogger.status("SDK初始化完成", clientId != null && !clientId.isEmpty() ? "CID已生成" : "CID等待生成");

            // 启动个推推送服务
            GeTuiLogger.i("Application", "initGetuiPush", "开启推送服务");
            // Runs whether or not a client ID exists yet.
            PushManager.getInstance().turnOnPush(this);
            GeTuiLogger.status("推送服务", "已开启");

            // 检查推送是否开启
            PushManager.getInstance().isPushTurnedOn(this);

            // Android 13+ 需要请求通知权限
            requestNotificationPermission();


        } catch (Exception e) {
            // A failing step skips every later step in the try, including
            // requestNotificationPermission, but initialisation goes on in the caller.
            GeTuiLogger.e("Application", "initGetuiPush", "个推SDK初始化失败: " + e.getMessage(), e);
        }
    }

    /**
     * 判断当前进程是否为主进程
     * @return true=主进程, false=子进程
     */
    private boolean isMainProcess() {
        // The main process is the one whose name equals the package name; a secondary process
        // whose name adds a suffix after the package name compares unequal and returns false.
        int pid = android.os.Process.myPid();
        android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            // Each case where the process cannot be identified returns true, so push still
            // initialises rather than being silently skipped.
            return true; // 无法判断时默认为主进程（保守策略）
        }

        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if (processInfoList == null) {
            return true; // 无法判断时默认为主进程（保守策略）
        }

        String packageName = getApplicationInfo().packageName;
        for (android.app.ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == pid) {
                boolean isMain = packageName.equals(info.processName);
                GeTuiLogger.d("Application", "isMainProcess", "进程检查: pid=" + pid + ", processName=" + info.processName + ", isMain=" + isMain);
                return isMain;
            }
        }

        return true; // 找不到进程信息时默认为主进程（保守策略）
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the edge-to-edge state after rotation or other configuration changes.
        EdgeToEdgeCompat.refreshCurrent();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        GeTuiLogger.lifecycle("Application", "onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        GeTuiLogger.w("Application", "onLowMemory", "内存不足警告");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        GeTuiLogger.w("Application", "onTrimMemory", "内存清理，级别: " + level);
    }

    /**
     * 在用户同意隐私政策后初始化所有SDK
     * 这是集中处理SDK初始化的地方
     *
     * 注意：用户未同意隐私政策时，MPMApplication.onCreate()不会调用DCloudApplication.onCreate()
     * 因此所有SDK初始化（包括DCloud）都必须在onPrivacyAgreed()中执行
     */
    public void initSDKsAfterPrivacyConsent() {
        // Delegates everything to onPrivacyAgreed, so it inherits that method's once-only full
        // initialisation.
        Log.i(TAG, "用户同意隐私政策，开始初始化SDK");
        GeTuiLogger.i("Application", "initSDKsAfterPrivacyConsent", "用户同意隐私政策，开始初始化SDK");

        // ========== DCloud + 个推 统一初始化 ==========
        // 注意：super.onCreate() 在 onPrivacyAgreed() 中完成调用
        // 个推创建通知通道 + MPMPushIntentService 注册 均在此完成
        onPrivacyAgreed();

        Log.i("TEST_GETUI", "SDK初始化完成");
    }

    /**
     * 用户授权后通过静态入口初始化 SDK
     *
     * @param context 应用上下文
     */
    public static void initSDKsStatically(Context context) {
        // If the context's application is not an MPMApplication, only an error is logged and
        // nothing is initialised.
        Log.i("TEST_GETUI", "通过静态方法初始化SDK");
        Context appContext = context.getApplicationContext();
        if (appContext instanceof MPMApplication) {
            ((MPMApplication) appContext).initSDKsAfterPrivacyConsent();
        } else {
            Log.e(TAG, "无法获取MPMApplication实例");
        }
    }

    /** 通过ActivityManager获取当前进程名称，获取不到时返回null */
    static String getProcessNameCompat(Context context) {
        // Returns null when the context, ActivityManager or process list is missing, or when no
        // entry matches this pid.
        if (context == null) return null;
        android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) return null;
        java.util.List<android.app.ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
        if (processInfoList == null) return null;
        int pid = android.os.Process.myPid();
        for (android.app.ActivityManager.RunningAppProcessInfo info : processInfoList) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /**
     * 创建通知通道（Android 8.0+需要）
     */
    private void createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // 删除旧渠道
                    try {
                        // A failure to delete the legacy channel is ignored so that it cannot stop
                        // the new channel from being created.
                        notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_ID_LEGACY);
                    } catch (Exception ignored) {}
                    // 检查渠道是否已存在
                    if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                        NotificationChannel channel = new NotificationChannel(
                            NOTIFICATION_CHANNEL_ID,
                            getString(R.string.push_channel_name),
                            NotificationManager.IMPORTANCE_HIGH
                        );
                        channel.setDescription(getString(R.string.push_channel_desc, getString(R.string.brand_formal_name)));
                        channel.enableLights(true);
                        channel.enableVibration(true);
                        channel.setShowBadge(true); // 允许显示角标
                        notificationManager.createNotificationChannel(channel);
                        GeTuiLogger.i("Application", "createNotificationChannel", "通知渠道创建成功(showBadge=true): " + NOTIFICATION_CHANNEL_ID);
                    } else {
                        GeTuiLogger.i("Application", "createNotificationChannel", "通知渠道已存在: " + NOTIFICATION_CHANNEL_ID);
                    }
                }
            } catch (Exception e) {
                GeTuiLogger.e("Application", "createNotificationChannel", "创建通知渠道失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 检查通知权限状态（Android 13+）
     * 注意：不在此处主动弹出权限对话框，只在未授予时记录需要请求权限的标记
     */
    private void requestNotificationPermission() {
        // Only records need_request_notification_permission=true in app_config and shows no
        // dialog; the flag is not cleared here when permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // 检查通知权限状态（不主动弹窗）
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    GeTuiLogger.w("Application", "requestNotificationPermission", "Android 13+需要请求通知权限");
                    // 标记需要请求权限
                    getSharedPreferences("app_config", MODE_PRIVATE)
                        .edit()
                        .putBoolean("need_request_notification_permission", true)
                        .apply();
                } else {
                    GeTuiLogger.i("Application", "requestNotificationPermission", "通知权限已授予");
                }
            } catch (Exception e) {
                GeTuiLogger.e("Application", "requestNotificationPermission", "检查通知权限失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 清理过期的证件照临时文件
     * - 遍历 /cache/idphoto/ 目录
     * - 删除修改时间超过 24 小时的证件照文件
     * - 在后台线程执行，避免阻塞主线程
     */
    private void cleanupOldIdPhotoFiles() {
        // Runs on its own thread so that the directory scan and deletions do not block Application
        // startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File tempDir = new File(getCacheDir(), "idphoto");
                    if (!tempDir.exists()) {
                        Log.d(TAG, "[IdPhoto] 临时文件夹不存在，无需清理");
                        return;
                    }

                    long currentTime = System.currentTimeMillis();
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms; the L suffix makes the product a long.
                    long expirationTime = 24 * 60 * 60 * 1000L; // 24小时
                    int deletedCount = 0;
                    long totalSize = 0;

                    File[] files = tempDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) {
                                long lastModified = file.lastModified();
                                long age = currentTime - lastModified;

                                // Strictly greater: a file modified 25 hours ago (90,000,000 ms)
                                // is deleted, while one exactly 24 hours old is kept.
                                if (age > expirationTime) {
                                    // The size is read before deleting, because once the file is
                                    // gone its length can no longer be read.
                                    long fileSize = file.length();
                                    if (file.delete()) {
                                        deletedCount++;
                                        totalSize += fileSize;
                                        // Integer division rounds down, so a 1,500-byte file is
                                        // logged as 1KB and files under 1,024 bytes as 0KB.
                                        Log.d(TAG, "[IdPhoto] 删除过期文件: " + file.getName() + ", 大小: " + (fileSize / 1024) + "KB");
                                    }
                                }
                            }
                        }
                    }

                    if (deletedCount > 0) {
                        Log.i(TAG, "[IdPhoto] 清理完成: 删除" + deletedCount + "个文件, 释放" + (totalSize / 1024) + "KB空间");
                        GeTuiLogger.i("Application", "cleanupOldIdPhotoFiles",
                            "清理" + deletedCount + "个过期证件照, 释放" + (totalSize / 1024) + "KB");
                    } else {
                        Log.d(TAG, "[IdPhoto] 无需清理，没有过期文件");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[IdPhoto] 清理临时文件失败: " + e.getMessage(), e);
                    GeTuiLogger.e("Application", "cleanupOldIdPhotoFiles", "清理失败: " + e.getMessage());
                }
            }
        }).start();
    }
}
