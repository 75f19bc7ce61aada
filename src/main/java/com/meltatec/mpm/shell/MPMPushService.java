/*
 * Subclass of the Getui PushService that hands every lifecycle callback to the superclass and adds
 * GeTuiLogger entries. onCreate and onDestroy log after super runs; onStartCommand and onBind log
 * first, then return super's result unchanged.
 */
package com.meltatec.mpm.shell;

import com.igexin.sdk.PushService;

/**
 * 自定义推送Service
 *
 * 继承于 com.igexin.sdk.PushService，记录推送服务的生命周期日志
 *
 * @see MPMApplication#initGetuiPush() 个推SDK初始化
 */
public class MPMPushService extends PushService {

    private static final String TAG = "MPMPushService";

    @Override
    public void onCreate() {
        super.onCreate();
        GeTuiLogger.lifecycle("PushService", "onCreate - 个推推送服务启动");
        GeTuiLogger.status("推送服务", "MPMPushService 已创建");
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        GeTuiLogger.lifecycle("PushService", "onStartCommand - flags=" + flags + ", startId=" + startId);
        // The intent can be null when the system restarts the service, so the action is logged
        // only when both are present.
        if (intent != null && intent.getAction() != null) {
            GeTuiLogger.d("PushService", "onStartCommand", "Action: " + intent.getAction());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GeTuiLogger.lifecycle("PushService", "onDestroy - 个推推送服务销毁");
        GeTuiLogger.status("推送服务", "MPMPushService 已停止");
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        GeTuiLogger.lifecycle("PushService", "onBind - 绑定服务");
        return super.onBind(intent);
    }
}
