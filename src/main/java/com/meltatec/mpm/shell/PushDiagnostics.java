/*
 * Runs a one-shot check of the GeTui push setup and writes the results to Logcat as indented JSON.
 * runFullDiagnostics calls five private probes in a fixed order. Each probe builds its own
 * JSONObject from the PushManager singleton, SharedPreferences files or the notification
 * permission. Four of these results then go to generateSuggestions, which turns failed flags into
 * advice lines. Each probe catches its own exceptions and returns an object holding only an error
 * message, or an empty object, so one failing probe does not stop the others. Nothing is returned
 * to the caller; the report exists only in the log.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 推送诊断工具 - 快速识别和定位推送失败根因
 *
 * 使用方法：
 * PushDiagnostics.runFullDiagnostics(context);
 */
public class PushDiagnostics {
    /**
     * Log tag shared by every line of the report, so the whole report can be filtered with this
     * one tag in Logcat.
     */
    private static final String TAG = "PushDiagnostics";

    /**
     * 运行完整诊断 - 检查所有推送相关的关键因素
     */
    public static void runFullDiagnostics(Context context) {
        Log.i(TAG, "================推送系统诊断报告================");

        // The outer catch only fires for failures outside the probes, chiefly a JSONException from
        // put or toString(2); such a failure ends the report at that section and logs the
        // exception in place of the remaining sections.
        try {
            // report gathers every section under a fixed key, while only the individual sections
            // are written to the log below.
            JSONObject report = new JSONObject();

            // 1. SDK 基础状态
            Log.i(TAG, "\n【1】GeTui SDK 连接状态诊断");
            JSONObject sdkStatus = diagnosePushStatus(context);
            report.put("sdkStatus", sdkStatus);
            Log.i(TAG, sdkStatus.toString(2));

            // 2. CID 信息
            Log.i(TAG, "\n【2】CID 信息诊断");
            JSONObject cidInfo = diagnoseCID(context);
            report.put("cidInfo", cidInfo);
            Log.i(TAG, cidInfo.toString(2));

            // 3. 别名绑定
            Log.i(TAG, "\n【3】别名绑定诊断");
            JSONObject aliasInfo = diagnoseAliasBinding(context);
            report.put("aliasInfo", aliasInfo);
            Log.i(TAG, aliasInfo.toString(2));

            // 4. 通知权限
            Log.i(TAG, "\n【4】通知权限诊断");
            JSONObject permissionInfo = diagnoseNotificationPermission(context);
            report.put("permissionInfo", permissionInfo);
            Log.i(TAG, permissionInfo.toString(2));

            // 5. 存储状态
            Log.i(TAG, "\n【5】SharedPreferences 存储诊断");
            JSONObject storageInfo = diagnoseStorage(context);
            report.put("storageInfo", storageInfo);
            Log.i(TAG, storageInfo.toString(2));

            // 6. 总结诊断结果和建议
            Log.i(TAG, "\n【6】诊断建议");
            // The storage section is not passed on, so it never produces advice; the other four
            // are read only through their boolean flags.
            String[] suggestions = generateSuggestions(sdkStatus, cidInfo, aliasInfo, permissionInfo);
            for (String suggestion : suggestions) {
                Log.i(TAG, "⚠️ " + suggestion);
            }

            Log.i(TAG, "================诊断报告结束================\n");

        } catch (Exception e) {
            Log.e(TAG, "诊断过程出错: " + e.getMessage(), e);
        }
    }

    /**
     * Reads whether push is turned on, and the SDK version, from the PushManager singleton. If
     * either call throws, the result is an error object without isPushTurnedOn, which
     * generateSuggestions reads as false and reports as push disabled.
     */
    private static JSONObject diagnosePushStatus(Context context) {
        try {
            JSONObject status = new JSONObject();

            boolean isPushOn = PushManager.getInstance().isPushTurnedOn(context);
            status.put("isPushTurnedOn", isPushOn);
            status.put("isPushTurnedOn_description", isPushOn ? "✅ 推送已启用" : "❌ 推送已禁用");

            String sdkVer = PushManager.getInstance().getVersion(context);
            status.put("sdkVersion", sdkVer);

            return status;
        } catch (Exception e) {
            // The nested try covers a put failure while building the error object; the empty
            // object it falls back to makes every later optBoolean default to false. The same
            // pattern ends each probe in this class.
            try {
                JSONObject err = new JSONObject();
                err.put("error", "诊断失败: " + e.getMessage());
                return err;
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    /**
     * Compares the client id reported by the SDK with the copy stored under clientid in the
     * getui_config preferences. Only presence flags go into the JSON, never the id values
     * themselves.
     */
    private static JSONObject diagnoseCID(Context context) {
        try {
            JSONObject cidInfo = new JSONObject();

            // SDK 中的 CID
            String cidFromSDK = PushManager.getInstance().getClientid(context);
            boolean hasCidFromSdk = cidFromSDK != null && !cidFromSDK.isEmpty();
            cidInfo.put("cidFromSDKPresent", hasCidFromSdk);
            cidInfo.put("cidFromSDK_status", hasCidFromSdk ? "✅" : "❌");

            // SharedPreferences 中的 CID
            SharedPreferences sp = context.getSharedPreferences(
                    "getui_config", Context.MODE_PRIVATE);
            String cidFromSP = sp.getString("clientid", null);
            boolean hasCidFromSp = cidFromSP != null && !cidFromSP.isEmpty();
            cidInfo.put("cidFromSharedPreferencesPresent", hasCidFromSp);
            cidInfo.put("cidFromSP_status", hasCidFromSp ? "✅" : "❌");

            // 对比一致性
            boolean cidMatch = cidFromSDK != null && cidFromSDK.equals(cidFromSP);
            // cidMatch is false whenever the SDK id is null, so two missing ids also count as
            // inconsistent; an empty SDK id equals an empty stored id and counts as consistent.
            cidInfo.put("cidConsistent", cidMatch);
            cidInfo.put("cidConsistent_description", cidMatch ? "✅ CID 一致" : "⚠️ CID 不一致，可能导致推送失败");

            // 更新时间
            long cidUpdateTime = sp.getLong("cid_update_time", 0);
            // A stored time of 0, which is also the default when the key is missing, is reported
            // as not recorded; any positive value is shown as a Date in the device's default time
            // zone.
            cidInfo.put("cidUpdateTime", cidUpdateTime);
            cidInfo.put("cidUpdateTime_description", cidUpdateTime > 0
                    ? "最后更新时间: " + new Date(cidUpdateTime)
                    : "未记录更新时间");

            return cidInfo;
        } catch (Exception e) {
            try {
                JSONObject err = new JSONObject();
                err.put("error", "诊断失败: " + e.getMessage());
                return err;
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    /**
     * Reads the memberId, orgId and bindTime saved in getui_alias and puts the raw ids into the
     * report, so they appear in the log.
     */
    private static JSONObject diagnoseAliasBinding(Context context) {
        try {
            JSONObject aliasInfo = new JSONObject();

            SharedPreferences sp = context.getSharedPreferences(
                    "getui_alias", Context.MODE_PRIVATE);

            String memberId = sp.getString("memberId", null);
            String orgId = sp.getString("orgId", null);
            long bindTime = sp.getLong("bindTime", 0);

            aliasInfo.put("memberId", memberId);
            aliasInfo.put("memberId_status", memberId != null && !memberId.isEmpty()
                    ? "✅ 已保存" : "❌ 未保存");

            aliasInfo.put("orgId", orgId);
            aliasInfo.put("orgId_status", orgId != null && !orgId.isEmpty()
                    ? "✅ 已保存" : "❌ 未保存");

            aliasInfo.put("bindTime", bindTime);
            aliasInfo.put("bindTime_description", bindTime > 0
                    ? "最后绑定时间: " + new Date(bindTime)
                    : "未记录绑定时间");

            // 完整性检查
            boolean isComplete = (memberId != null && !memberId.isEmpty()
                    && orgId != null && !orgId.isEmpty());
            // The alias counts as complete only when both ids are non-null and non-empty; for
            // example, memberId "42" with no orgId gives false and produces advice.
            aliasInfo.put("aliasComplete", isComplete);
            aliasInfo.put("aliasComplete_description", isComplete
                    ? "✅ 别名完整" : "❌ 别名不完整，可能导致推送失败");

            return aliasInfo;
        } catch (Exception e) {
            try {
                JSONObject err = new JSONObject();
                err.put("error", "诊断失败: " + e.getMessage());
                return err;
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    /**
     * Checks POST_NOTIFICATIONS at runtime only where the platform requires it; older versions get
     * a fixed description and a string flag.
     */
    private static JSONObject diagnoseNotificationPermission(Context context) {
        try {
            JSONObject permInfo = new JSONObject();

            // TIRAMISU is Android 13. Below it POST_NOTIFICATIONS is not a runtime permission, and
            // postNotificationsPermission holds a string instead of a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ 需要 POST_NOTIFICATIONS 权限
                boolean hasPermission = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                permInfo.put("androidVersion", "Android 13+");
                permInfo.put("postNotificationsPermission", hasPermission);
                permInfo.put("postNotificationsPermission_status",
                        hasPermission ? "✅ 已授予" : "❌ 未授予");
            } else {
                permInfo.put("androidVersion", "Android 12 及以下");
                permInfo.put("postNotificationsPermission", "N/A (Android版本过低)");
                permInfo.put("postNotificationsPermission_status", "✅ 不需要运行时权限");
            }

            return permInfo;
        } catch (Exception e) {
            try {
                JSONObject err = new JSONObject();
                err.put("error", "诊断失败: " + e.getMessage());
                return err;
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    /**
     * Opens each of the three preference files by name and records how many entries getAll
     * returns, 0 for a file holding nothing. exists is written as true for every name.
     */
    private static JSONObject diagnoseStorage(Context context) {
        try {
            JSONObject storageInfo = new JSONObject();

            // 检查各个 SharedPreferences 的存在性
            String[] spNames = {"getui_config", "getui_alias", "push_pending_events"};
            for (String name : spNames) {
                SharedPreferences sp = context.getSharedPreferences(
                        name, Context.MODE_PRIVATE);
                JSONObject spInfo = new JSONObject();
                spInfo.put("exists", true);
                spInfo.put("count", sp.getAll().size());
                storageInfo.put(name, spInfo);
            }

            return storageInfo;
        } catch (Exception e) {
            try {
                JSONObject err = new JSONObject();
                err.put("error", "诊断失败: " + e.getMessage());
                return err;
            } catch (Exception ex) {
                return new JSONObject();
            }
        }
    }

    /**
     * Turns failed flags into advice in a fixed order: push disabled, CID mismatch, CID missing,
     * incomplete alias, missing notification permission. optBoolean with a false default treats an
     * absent or non-boolean flag as a failure. That includes the error objects returned by a
     * failed probe.
     */
    private static String[] generateSuggestions(JSONObject sdkStatus, JSONObject cidInfo,
                                               JSONObject aliasInfo, JSONObject permInfo) {
        List<String> suggestions = new ArrayList<>();

        try {
            // 检查推送是否启用
            if (!sdkStatus.optBoolean("isPushTurnedOn", false)) {
                suggestions.add("推送已禁用，请调用 turnOnPush() 启用推送");
            }

            // 检查 CID
            if (!cidInfo.optBoolean("cidConsistent", false)) {
                suggestions.add("CID 不一致，请检查 onReceiveClientId() 是否被正确调用");
            }

            if (!cidInfo.optBoolean("cidFromSDKPresent", false)) {
                suggestions.add("SDK 无法获取 CID，可能是网络连接问题或 GeTui 初始化失败");
            }

            // 检查别名
            if (!aliasInfo.optBoolean("aliasComplete", false)) {
                suggestions.add("别名不完整，请确保调用 bindAliasById(memberId, orgId) 成功");
            }

            // 检查通知权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !permInfo.optBoolean("postNotificationsPermission", false)) {
                // Repeating the version test keeps the string value stored on older versions,
                // which optBoolean reads as false, from triggering this advice.
                suggestions.add("未授予 POST_NOTIFICATIONS 权限，推送通知可能无法显示");
            }

            // When no check fails the array still holds one line, so the caller's loop always logs
            // something.
            if (suggestions.isEmpty()) {
                suggestions.add("✅ 所有诊断项均正常，推送系统应该可以正常工作");
            }
        } catch (Exception e) {
            // Advice gathered before the exception is kept, and the error line is appended after
            // it.
            suggestions.add("生成建议时出错: " + e.getMessage());
        }

        return suggestions.toArray(new String[0]);
    }
}
