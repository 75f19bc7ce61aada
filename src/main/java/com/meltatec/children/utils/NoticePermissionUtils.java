package com.meltatec.children.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Notification permission and the app's settings pages.
 */
public class NoticePermissionUtils {

    /** Opens the app's settings page, where its permissions are granted. */
    public static void skipPermissionSetting(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Whether notifications are on; if not, opens the app's notification settings. */
    public static boolean isNotificationEnabledStart(Context context) {
        if (isNotificationEnabled(context)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return false;
    }

    /** Whether the app is in the foreground. */
    public static boolean isForeground(Context context) {
        return com.blankj.utilcode.util.AppUtils.isAppForeground();
    }
}
