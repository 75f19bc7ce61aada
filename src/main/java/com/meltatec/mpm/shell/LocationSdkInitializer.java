/*
 * Tells the AMap location SDK that the privacy notice was shown and agreed to for the application;
 * any Throwable is logged and swallowed so startup goes on.
 */
package com.meltatec.mpm.shell;

import android.app.Application;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;

/**
 * 高德地图SDK隐私合规初始化器
 */
final class LocationSdkInitializer {
    static void init(Application app) {
        try {
            // 高德定位 SDK 隐私合规声明
            AMapLocationClient.updatePrivacyShow(app, true, true);
            AMapLocationClient.updatePrivacyAgree(app, true);
            Log.i("MarketSupport", "高德SDK隐私合规初始化完成");
        } catch (Throwable t) {
            Log.e("MarketSupport", "高德SDK隐私合规初始化失败", t);
        }
    }
}
