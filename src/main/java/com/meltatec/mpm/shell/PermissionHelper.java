/*
 * Guards and runs Android runtime permission requests, using a static table that maps permission
 * names to string resources for a display name and a usage text. A caller can first check privacy
 * consent through PrivacyManager and the current grant state. It then requests through
 * requestPermissionWithRationale, which may show an explanation dialog first, and passes the
 * returned name and result arrays to handlePermissionResult, which splits them into granted and
 * denied lists for a PermissionCallback. For a permission the user refused permanently,
 * showGoToSettingsDialog offers a jump to the app's system settings page. A static field keeps at
 * most one such settings dialog on screen at a time.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限申请辅助类
 */
public class PermissionHelper {

    private static final String TAG = "PermissionHelper";

    // 权限请求码常量
    public static final int REQUEST_CODE_STORAGE = 1001;      // 文件/存储权限
    public static final int REQUEST_CODE_NOTIFICATION = 1002;  // 通知权限
    public static final int REQUEST_CODE_MULTIPLE = 1003;      // 多权限请求

    /**
     * 权限信息
     * Resource IDs are stored instead of text so each dialog reads the string in the activity's
     * current locale.
     */
    private static class PermissionInfo {
        /**
         * Both fields are string resource IDs: nameRes fills the permission name in dialog titles,
         * and usageRes is formatted with the app name as its argument in the rationale message.
         */
        int nameRes;
        int usageRes;

        PermissionInfo(int nameRes, int usageRes) {
            this.nameRes = nameRes;
            this.usageRes = usageRes;
        }
    }

    // 权限信息映射
    private static final Map<String, PermissionInfo> PERMISSION_INFO_MAP = new HashMap<>();

    static {
        // 存储权限
        PERMISSION_INFO_MAP.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            new PermissionInfo(R.string.perm_name_storage, R.string.perm_usage_storage));
        // Read and write storage each get their own entry, so a dialog names the exact storage
        // permission being asked for.
        PERMISSION_INFO_MAP.put(Manifest.permission.READ_EXTERNAL_STORAGE,
            new PermissionInfo(R.string.perm_name_read_storage, R.string.perm_usage_read_storage));

        // 通知权限 (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This entry exists only on API 33 and above; on older devices the lookup returns null
            // and the dialogs fall back to perm_related and perm_default_usage.
            PERMISSION_INFO_MAP.put(Manifest.permission.POST_NOTIFICATIONS,
                new PermissionInfo(R.string.perm_name_notification, R.string.perm_usage_notification));
        }

        // 网络状态（普通权限，自动授予）
        PERMISSION_INFO_MAP.put(Manifest.permission.ACCESS_NETWORK_STATE,
            new PermissionInfo(R.string.perm_name_network_state, R.string.perm_usage_network_state));

        // 震动权限（普通权限，自动授予）
        PERMISSION_INFO_MAP.put(Manifest.permission.VIBRATE,
            new PermissionInfo(R.string.perm_name_vibrate, R.string.perm_usage_vibrate));

        // 相机权限
        PERMISSION_INFO_MAP.put(Manifest.permission.CAMERA,
            new PermissionInfo(R.string.perm_name_camera, R.string.perm_usage_camera));

        // 录音权限
        PERMISSION_INFO_MAP.put(Manifest.permission.RECORD_AUDIO,
            new PermissionInfo(R.string.perm_name_record_audio, R.string.perm_usage_record_audio));

        // 位置权限
        PERMISSION_INFO_MAP.put(Manifest.permission.ACCESS_FINE_LOCATION,
            new PermissionInfo(R.string.perm_name_fine_location, R.string.perm_usage_fine_location));
        // Fine and coarse location have separate text entries but share one icon in
        // getPermissionIcon.
        PERMISSION_INFO_MAP.put(Manifest.permission.ACCESS_COARSE_LOCATION,
            new PermissionInfo(R.string.perm_name_coarse_location, R.string.perm_usage_coarse_location));
    }

    /**
     * 权限申请结果回调
     */
    public interface PermissionCallback {
        /**
         * 有权限已授予
         * @param requestCode 请求码
         * @param grantedPermissions 已授予的权限列表
         */
        void onPermissionsGranted(int requestCode, List<String> grantedPermissions);

        /**
         * 部分权限被拒绝
         * @param requestCode 请求码
         * @param deniedPermissions 被拒绝的权限列表
         */
        void onPermissionsDenied(int requestCode, List<String> deniedPermissions);
    }

    /**
     * 检查用户是否已同意隐私政策
     * 如果未同意，不应该申请任何权限
     *
     * @param context Context
     * @return true 已同意
     */
    public static boolean checkPrivacyAgreed(Context context) {
        // Delegates to PrivacyManager, which counts consent only when the stored flag is true and
        // the stored policy version matches the current one.
        boolean agreed = PrivacyManager.isPrivacyAgreed(context);
        if (!agreed) {
            Log.w(TAG, "用户未同意隐私政策，不能申请权限");
        }
        return agreed;
    }

    /**
     * 检查权限是否已授予
     *
     * @param context    Context
     * @param permission 权限名称
     * @return true 已授予
     */
    public static boolean hasPermission(Context context, String permission) {
        // Anything other than PERMISSION_GRANTED, the denied state included, counts as not held.
        return ContextCompat.checkSelfPermission(context, permission)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查多个权限是否已授予
     *
     * @param context     Context
     * @param permissions 权限名称数组
     * @return 未授予的权限列表
     */
    public static List<String> checkPermissions(Context context, String[] permissions) {
        // Returns the missing permissions in input order; an empty array gives an empty list, and
        // a duplicated missing name appears twice.
        List<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                deniedPermissions.add(permission);
            }
        }
        return deniedPermissions;
    }

    /**
     * 显示隐私政策未同意提示
     * 引导用户先同意隐私政策
     *
     * @param activity Activity
     */
    public static void showPrivacyNotAgreedDialog(Activity activity) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the call is skipped
        // and only logged.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity已销毁，跳过显示弹窗");
            return;
        }
        // The single button has a null listener, so it only dismisses; setCancelable(false) means
        // back or an outside tap cannot close it.
        new AlertDialog.Builder(activity)
            .setTitle(R.string.common_tip)
            .setMessage(R.string.perm_privacy_not_agreed)
            .setPositiveButton(R.string.common_got_it, null)
            .setCancelable(false)
            .show();
    }

    /**
     * 打开应用设置页面
     *
     * @param activity Activity
     */
    public static void openAppSettings(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity已销毁，无法打开设置页面");
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI targets this app's own details page in system settings, where the
        // user can switch permissions on by hand.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }

    /**
     * Holds the settings dialog currently on screen for every activity, because it is static; the
     * dismiss listener set below clears it.
     */
    private static AlertDialog sSettingsDialog;

    /**
     * 显示引导到设置页开启权限的弹窗（带权限图标）
     *
     * @param activity   Activity
     * @param permission 被永久拒绝的权限
     * @param onCancel   弹窗结束后的回调
     */
    public static void showGoToSettingsDialog(Activity activity, String permission, Runnable onCancel) {
        // onCancel still runs even when the activity is gone, so a caller waiting for the dialog
        // to end can carry on.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity已销毁，跳过显示弹窗");
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }

        // 防止重复显示弹窗
        if (sSettingsDialog != null && sSettingsDialog.isShowing()) {
            // When a settings dialog is already showing, this request gets no dialog of its own,
            // but onCancel runs at once so the caller's flow is not left hanging.
            if (onCancel != null) {
                onCancel.run();
            }
            return;
        }

        // 获取权限名称
        PermissionInfo info = PERMISSION_INFO_MAP.get(permission);
        // A permission missing from the map, such as notifications below API 33 or any unlisted
        // name, shows the generic perm_related text as its name.
        String permissionName = activity.getString(info != null ? info.nameRes : R.string.perm_related);

        // 获取权限图标资源
        int iconRes = getPermissionIcon(permission);

        // 加载自定义布局
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_settings, null);
        ImageView ivIcon = dialogView.findViewById(R.id.permission_icon);
        TextView tvTitle = dialogView.findViewById(R.id.permission_title);
        TextView tvMessage = dialogView.findViewById(R.id.permission_message);

        // 设置数据
        ivIcon.setImageResource(iconRes);
        // The title uses the permission name alone; the message also gets the app name, so both
        // format strings must accept those arguments in that order.
        tvTitle.setText(activity.getString(R.string.perm_need_format, permissionName));
        tvMessage.setText(activity.getString(R.string.perm_disabled_format,
            permissionName, activity.getString(R.string.app_name)));

        // 创建弹窗
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.PermissionDialog)
            .setView(dialogView)
            .setCancelable(false)
            .create();

        // The reference is stored before show() so the duplicate check above sees this dialog as
        // soon as it exists.
        sSettingsDialog = dialog;
        dialog.setOnDismissListener(dialogInterface -> {
            // The identity check stops a late dismiss of an older dialog from clearing the
            // reference to a newer one that replaced it.
            if (sSettingsDialog == dialog) {
                sSettingsDialog = null;
            }
        });

        // 前往开启按钮
        dialogView.findViewById(R.id.btn_go_settings).setOnClickListener(v -> {
            // Settings open first and the dialog is dismissed afterwards; onCancel runs after
            // either button, so it signals that the dialog ended, not that the user declined.
            openAppSettings(activity);
            dialog.dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        });

        // 取消按钮
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            if (onCancel != null) {
                onCancel.run();
            }
        });

        dialog.show();
    }

    /**
     * 根据权限类型获取对应的图标资源
     *
     * @param permission 权限名称
     * @return 图标资源ID
     */
    private static int getPermissionIcon(String permission) {
        // Microphone, location (fine or coarse) and camera get their own icons; storage,
        // notification and every other permission use the default icon.
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            return R.drawable.ic_permission_mic;
        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
            return R.drawable.ic_permission_location;
        } else if (Manifest.permission.CAMERA.equals(permission)) {
            return R.drawable.ic_permission_camera;
        } else {
            // 默认图标
            return R.drawable.ic_permission_default;
        }
    }

    /**
     * 申请权限（带说明）
     * 如果应该显示权限说明，则先显示说明对话框
     *
     * @param activity    Activity
     * @param permission  权限名称
     * @param requestCode 请求码
     */
    public static void requestPermissionWithRationale(Activity activity, String permission,
                                                       int requestCode) {
        // Requesting through a dead activity would have no live screen to deliver a result to, so
        // the request is dropped and nothing is reported to the caller.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Activity已销毁，无法请求权限");
            return;
        }

        // 检查是否应该显示权限说明
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            // 显示权限说明对话框
            PermissionInfo info = PERMISSION_INFO_MAP.get(permission);
            // The name falls back to perm_related just as in the settings dialog, keeping titles
            // consistent for unmapped permissions.
            String permissionName = activity.getString(info != null ? info.nameRes : R.string.perm_related);
            String appName = activity.getString(R.string.app_name);
            // A mapped permission gets its own usage text with the app name filled in; an unmapped
            // one gets perm_default_usage with no format arguments.
            String message = info != null ? activity.getString(info.usageRes, appName) :
                activity.getString(R.string.perm_default_usage);

            // The system request starts only from the positive button; cancel only closes the
            // dialog and reports nothing, so the caller gets no result for that path. When no
            // rationale is due, the else branch requests straight away.
            new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.perm_need_format, permissionName))
                .setMessage(message)
                .setPositiveButton(R.string.perm_authorize, (dialog, which) -> {
                    ActivityCompat.requestPermissions(activity,
                        new String[]{permission}, requestCode);
                })
                .setNegativeButton(R.string.common_cancel, null)
                .setCancelable(false)
                .show();
        } else {
            // 直接申请权限
            ActivityCompat.requestPermissions(activity,
                new String[]{permission}, requestCode);
        }
    }

    /**
     * 处理权限申请结果
     *
     * @param activity     Activity
     * @param requestCode  请求码
     * @param permissions  权限名称数组
     * @param grantResults 授权结果数组
     * @param callback     回调
     */
    public static void handlePermissionResult(Activity activity, int requestCode,
                                               String[] permissions, int[] grantResults,
                                               PermissionCallback callback) {
        // A null callback or null arrays return silently, and neither callback method fires.
        if (callback == null || permissions == null || grantResults == null) {
            return;
        }

        List<String> grantedPermissions = new ArrayList<>();
        List<String> deniedPermissions = new ArrayList<>();

        // Index i reads both arrays, so grantResults must be at least as long as permissions or
        // this throws.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermissions.add(permissions[i]);
            } else {
                deniedPermissions.add(permissions[i]);
            }
        }

        // Both callbacks can fire for one result, granted first. For example, [CAMERA,
        // RECORD_AUDIO] with [GRANTED, DENIED] gives onPermissionsGranted with [CAMERA], then
        // onPermissionsDenied with [RECORD_AUDIO]. Empty arrays fire neither.
        if (!grantedPermissions.isEmpty()) {
            callback.onPermissionsGranted(requestCode, grantedPermissions);
        }
        if (!deniedPermissions.isEmpty()) {
            callback.onPermissionsDenied(requestCode, deniedPermissions);
        }
    }
}
