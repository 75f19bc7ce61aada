/*
 * Stores whether the user accepted the privacy policy in a private SharedPreferences file,
 * together with the acceptance time and the policy version accepted. Consent counts only when the
 * flag is true and the stored version equals the version constant in the code, so changing that
 * constant makes every earlier acceptance invalid and brings the dialog back. Agreeing writes the
 * flag, time and version, refusing removes time and version, and clearing wipes the whole file.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * 隐私政策状态管理
 * 负责管理用户是否已同意隐私政策的状态
 *
 */
public class PrivacyManager {

    private static final String TAG = "PrivacyManager";
    private static final String PREFS_NAME = "privacy_prefs";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_PRIVACY_AGREED_TIME = "privacy_agreed_time";
    /**
     * The stored version is compared with CURRENT_PRIVACY_VERSION; for an agreement to count, the
     * two strings must be exactly equal.
     */
    private static final String KEY_PRIVACY_VERSION = "privacy_version";

    /**
     * 当前隐私政策版本号
     * 与已同意的版本不同时需重新获取用户同意
     */
    private static final String CURRENT_PRIVACY_VERSION = "1.0.0";

    /**
     * 检查用户是否已同意隐私政策
     *
     * @param context Context
     * @return true 已同意当前版本的隐私政策
     */
    public static boolean isPrivacyAgreed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean agreed = prefs.getBoolean(KEY_PRIVACY_AGREED, false);
        // A missing version reads as "", which never equals the current version. For example,
        // agreed=true with a stored "0.9" still returns false.
        String agreedVersion = prefs.getString(KEY_PRIVACY_VERSION, "");

        // 已同意且版本相同才算有效
        boolean result = agreed && CURRENT_PRIVACY_VERSION.equals(agreedVersion);
        Log.d(TAG, "隐私政策同意状态: " + result + " (agreed=" + agreed + ", version=" + agreedVersion + ")");
        return result;
    }

    /**
     * 设置用户是否同意隐私政策
     *
     * @param context Context
     * @param agreed  是否同意
     */
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag is written on both paths, so refusing overwrites an earlier true.
        editor.putBoolean(KEY_PRIVACY_AGREED, agreed);
        if (agreed) {
            // Time and version are written only on agreement, and they are what later make the
            // version check pass.
            editor.putLong(KEY_PRIVACY_AGREED_TIME, System.currentTimeMillis());
            editor.putString(KEY_PRIVACY_VERSION, CURRENT_PRIVACY_VERSION);
            Log.i(TAG, "用户已同意隐私政策，版本: " + CURRENT_PRIVACY_VERSION);
        } else {
            // Removing these keys makes getPrivacyAgreedTime return 0 and getPrivacyAgreedVersion
            // return "" after a refusal.
            editor.remove(KEY_PRIVACY_AGREED_TIME);
            editor.remove(KEY_PRIVACY_VERSION);
            Log.i(TAG, "用户拒绝隐私政策");
        }
        // apply() writes to disk in the background, but the in-memory values change at once, so an
        // isPrivacyAgreed call right after sees the new state.
        editor.apply();
    }

    /**
     * 获取同意隐私政策的时间
     *
     * @param context Context
     * @return 时间戳，未同意返回 0
     */
    public static long getPrivacyAgreedTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no agreement time is stored, whether never agreed, refused or cleared.
        return prefs.getLong(KEY_PRIVACY_AGREED_TIME, 0);
    }

    /**
     * 获取同意的隐私政策版本
     *
     * @param context Context
     * @return 版本号，未同意返回空字符串
     */
    public static String getPrivacyAgreedVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_PRIVACY_VERSION, "");
    }

    /**
     * 清除隐私政策同意状态
     *
     * @param context Context
     */
    public static void clearPrivacyStatus(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in this preferences file, the flag included, so the next check
        // reports no consent.
        prefs.edit().clear().apply();
        Log.w(TAG, "隐私政策同意状态已清除");
    }

    /**
     * 检查是否应该显示隐私政策弹窗
     * 如果用户未同意过任何版本的隐私政策，或者版本升级了，都应该显示
     *
     * @param context Context
     * @return true 应该显示隐私政策弹窗
     */
    public static boolean shouldShowPrivacyDialog(Context context) {
        // Shows the dialog both when there was never any agreement and when the stored version no
        // longer matches the current one.
        return !isPrivacyAgreed(context);
    }
}
