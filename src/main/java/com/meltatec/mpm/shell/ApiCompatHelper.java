package com.meltatec.mpm.shell;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * API 兼容性辅助类
 * 
 * 封装需要较高 API level 的调用，版本检查由调用方负责。
 */
final class ApiCompatHelper {
    
    /**
     * 检查权限（API 23+）
     * 
     * @param activity Activity 实例
     * @param permission 权限名称
     * @return 权限状态（PERMISSION_GRANTED 或 PERMISSION_DENIED）
     */
    @SuppressLint("NewApi")
    static int checkSelfPermission(@NonNull MapPickerActivity activity, @NonNull String permission) {
        // The caller must check for API 23+. @SuppressLint only hides the lint warning, and older
        // devices lack this method.
        return activity.checkSelfPermission(permission);
    }
    
    /**
     * 请求权限（API 23+）
     * 
     * @param activity Activity 实例
     * @param permissions 权限数组
     * @param requestCode 请求码
     */
    @SuppressLint("NewApi")
    static void requestPermissions(@NonNull MapPickerActivity activity, @NonNull String[] permissions, int requestCode) {
        // Also API 23+, checked by the caller. The result goes to the Activity's
        // onRequestPermissionsResult.
        activity.requestPermissions(permissions, requestCode);
    }
    
    /**
     * 创建通知渠道（API 26+）
     * 
     * @param id 渠道 ID
     * @param name 渠道名称
     * @param importance 重要性级别
     * @return NotificationChannel 实例
     */
    @SuppressLint("NewApi")
    @RequiresApi(Build.VERSION_CODES.O)
    static NotificationChannel createNotificationChannel(@NonNull String id, @NonNull CharSequence name, int importance) {
        // NotificationChannel exists only from API 26; @RequiresApi makes lint enforce the check
        // at call sites.
        return new NotificationChannel(id, name, importance);
    }
}
