/*
 * Static entry points that start third-party SDKs at application start: location setup is
 * delegated to LocationSdkInitializer, and vendor push setup picks a branch by device brand.
 * initVendorPush is guarded by a static flag and does its work only in the process whose name
 * equals the package name.
 */
package com.meltatec.mpm.shell;

import android.app.Application;
import android.util.Log;

/**
 * 应用市场集成管理器
 * 负责定位、推送等第三方SDK的初始化
 */
public final class MarketSupport {

    private static final String TAG = "MarketSupport";
    
    /**
     * Set only after the brand dispatch finishes without an escaping throwable; a failed attempt
     * or a call from a secondary process leaves it false, so a later call tries again.
     */
    private static boolean sVendorPushInitialized = false;

    private MarketSupport() {
        // 工具类，不允许实例化
    }

    /**
     * 初始化定位SDK
     * @param app Application实例
     */
    public static void initLocationSdk(Application app) {
        LocationSdkInitializer.init(app);
    }

    /**
     * 初始化推送集成（统一入口）
     * 
     * @param app Application实例
     */
    public static void initVendorPush(Application app) {
        if (sVendorPushInitialized) {
            Log.w("TEST_GETUI", "厂商推送已初始化，避免重复初始化");
            return;
        }
        
        // 只在主进程初始化厂商推送
        String currentProcessName = MPMApplication.getProcessNameCompat(app);
        String packageName = app.getPackageName();
        if (currentProcessName == null || !currentProcessName.equals(packageName)) {
            Log.i("TEST_GETUI", "当前进程: " + currentProcessName + "，非主进程，跳过厂商推送初始化");
            return;
        }
        
        Log.i("TEST_GETUI", "主进程，开始初始化厂商推送");
        
        try {
            // Brands are matched with case-sensitive equals against lowercase literals. The
            // Xiaomi, Huawei and OPPO/OnePlus branches only log, and a brand matching no branch
            // still sets the flag.
            String brand = VendorPushConfig.getDeviceBrand();
            Log.i("TEST_GETUI", "设备品牌: " + brand);
            
            // 根据品牌初始化对应的推送SDK
            if (VendorPushConfig.isXiaomiDevice()) {
                Log.i("TEST_GETUI", "小米设备，推送SDK待集成");
            } else if (VendorPushConfig.isHuaweiDevice()) {
                Log.i("TEST_GETUI", "华为设备，推送服务已配置");
            } else if ("oppo".equals(brand) || "oneplus".equals(brand)) {
                Log.i("TEST_GETUI", "OPPO推送待配置");
            } else if ("vivo".equals(brand)) {
                // 初始化VIVO推送
                try {
                    // Errors inside the vivo and Meizu branches are caught locally, so the flag is
                    // set even when those SDK calls fail.
                    com.vivo.push.PushConfig config = new com.vivo.push.PushConfig.Builder()
                        .agreePrivacyStatement(true)
                        .build();
                    com.vivo.push.PushClient.getInstance(app).initialize(config);
                    com.vivo.push.PushClient.getInstance(app).turnOnPush(new com.vivo.push.IPushActionListener() {
                        @Override
                        public void onStateChanged(int state) {
                            // State 0 is logged as success; any other value is logged as the
                            // failure code.
                            if (state == 0) {
                                Log.i("TEST_GETUI", "VIVO推送开启成功");
                            } else {
                                Log.e("TEST_GETUI", "VIVO推送开启失败，状态码: " + state);
                            }
                        }
                    });
                    Log.i("TEST_GETUI", "VIVO推送初始化完成");
                } catch (Exception e) {
                    Log.e("TEST_GETUI", "VIVO推送初始化失败: " + e.getMessage());
                }
            } else if ("meizu".equals(brand)) {
                // 初始化魅族推送
                try {
                    com.meizu.cloud.pushsdk.PushManager.register(app, "", "");
                    Log.i("TEST_GETUI", "魅族推送初始化完成，AppId: ");
                } catch (Exception e) {
                    Log.e("TEST_GETUI", "魅族推送初始化失败: " + e.getMessage());
                }
            }
            
            sVendorPushInitialized = true;
            Log.i("TEST_GETUI", "厂商推送初始化完成，品牌: " + brand);
            
        } catch (Throwable t) {
            // 捕获所有异常，避免影响主流程
            Log.e("TEST_GETUI", "初始化厂商推送失败: " + t.getMessage());
        }
    }
}
