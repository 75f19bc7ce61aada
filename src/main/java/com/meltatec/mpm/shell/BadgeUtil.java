/*
 * Sets the number on the app's launcher icon through one of two vendor-specific paths, a call to a
 * launcher badge content provider or a badge-count broadcast, chosen from Build.MANUFACTURER;
 * other devices only get a log line. setBadge clamps the count, cancels all notifications when it
 * is zero, looks up the launcher activity class both paths need, then picks a path. Each step
 * catches its own exceptions, so failures end in a warning log rather than reaching the caller.
 */
package com.meltatec.mpm.shell;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

/**
 * 统一设应用图标角标（桌面数字徽标）的轻量工具类。
 * <p>
 * 按设备厂商路由：
 * <ul>
 *   <li><b>华为 / 荣耀</b> → {@code content://com.huawei.android.launcher.settings/badge/}（{@code change_badge}，参数 package/class/badgenumber）。</li>
 *   <li><b>三星</b> → 广播 {@code android.intent.action.BADGE_COUNT_UPDATE}。</li>
 *   <li><b>其它厂商</b> → 不设数字角标，仅记日志（走通知驱动的红点降级）。</li>
 * </ul>
 * 所有操作均 try-catch：厂商 ROM 拒绝/抛异常一律降级忽略。
 */
public final class BadgeUtil {

    private static final String TAG = "BadgeUtil";

    /**
     * Private so the class holds only static helpers and is never instantiated.
     */
    private BadgeUtil() {
        // util
    }

    /**
     * 按厂商设置应用图标角标数字。count=0 视为清除；count&lt;0 归零。
     */
    public static void setBadge(Context context, int count) {
        if (context == null) {
            return;
        }
        // Example: -3 becomes 0, so it also cancels notifications and sends a zero badge.
        if (count < 0) {
            count = 0;
        }
        // total==0（全读清空）→ 取消全部通知，
        // 使红点降级机型上桌面红圈随通知一同消失。
        if (count == 0) {
            // Runs before the vendor check, so notifications are cancelled on every device, even
            // when no badge is set later.
            clearAllNotifications(context);
        }
        try {
            // Lower-cased so upper-case manufacturer strings match the lower-case names below; a
            // null manufacturer becomes empty and falls to the log-only branch.
            String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
            String launcherClassName = getLauncherClassName(context);
            // Both vendor paths pass this class name, so without a launch activity no badge is
            // attempted.
            if (launcherClassName == null) {
                Log.w(TAG, "无法获取 launcher 类名，跳过设角标");
                return;
            }
            if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                setHuaweiHonorBadge(context, count, launcherClassName);
            } else if (manufacturer.contains("samsung")) {
                setSamsungBadge(context, count, launcherClassName);
            } else {
                // 未覆盖厂商：不设数字角标，仅记日志。
                Log.i(TAG, "厂商[" + manufacturer + "]走红点降级(通知驱动红点)，不设裸数字: count=" + count);
            }
        } catch (Exception e) {
            Log.w(TAG, "设角标失败: " + e.getMessage());
        }
    }

    /**
     * total==0（全读清空）时取消全部通知，使红点降级机型上桌面红点随通知消失。
     * 仅 count==0 时调用。
     */
    private static void clearAllNotifications(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancelAll();
                Log.i(TAG, "已清空全部通知(total==0)，红点降级机型桌面红点随之消失");
            }
        } catch (Exception e) {
            Log.w(TAG, "清空通知失败: " + e.getMessage());
        }
    }

    private static String getLauncherClassName(Context context) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent == null || launchIntent.getComponent() == null) {
            return null;
        }
        return launchIntent.getComponent().getClassName();
    }

    // 华为/荣耀桌面角标：绝对值（替换型）。
    private static void setHuaweiHonorBadge(Context context, int count, String launcherClassName) {
        try {
            Bundle extra = new Bundle();
            extra.putString("package", context.getPackageName());
            extra.putString("class", launcherClassName);
            extra.putInt("badgenumber", count);
            // The provider method change_badge receives the count as an absolute value in the
            // extras; any exception from the call is logged here.
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"), "change_badge", null, extra);
            Log.i(TAG, "华为/荣耀角标已设绝对值: " + count);
        } catch (Exception e) {
            // 无权限/非华为 ROM/未在角标白名单 → 静默降级。
            Log.w(TAG, "华为/荣耀设角标失败(可能未在角标白名单/ROM 限制): " + e.getMessage());
        }
    }

    // 三星桌面角标：绝对值。
    private static void setSamsungBadge(Context context, int count, String launcherClassName) {
        try {
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", count);
            intent.putExtra("badge_count_package_name", context.getPackageName());
            intent.putExtra("badge_count_class_name", launcherClassName);
            // Lets the broadcast also reach receivers in apps that are in the stopped state.
            intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            context.sendBroadcast(intent);
            Log.i(TAG, "三星角标已设绝对值: " + count);
        } catch (Exception e) {
            Log.w(TAG, "三星设角标失败: " + e.getMessage());
        }
    }

}
