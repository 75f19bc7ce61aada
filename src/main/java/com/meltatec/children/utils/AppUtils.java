package com.meltatec.children.utils;

import android.app.Activity;
import android.content.Context;

/**
 * The app's name, version and screens (AndroidUtilCode).
 */
public class AppUtils {

    public static String getAppName() {
        return com.blankj.utilcode.util.AppUtils.getAppName();
    }

    public static String getAppVersionName() {
        return com.blankj.utilcode.util.AppUtils.getAppVersionName();
    }

    public static void launchAppDetailsSettings() {
        com.blankj.utilcode.util.AppUtils.launchAppDetailsSettings();
    }

    /** Whether the newest open screen of the app is of the given class. */
    public static boolean isActivityForeground(Context context, String className) {
        try {
            Activity top = ActivityManages.Companion.getAppManager().currentActivity();
            return top.getClass().getName().equals(className) && !top.isFinishing();
        } catch (RuntimeException noScreen) {
            return false;
        }
    }
}
