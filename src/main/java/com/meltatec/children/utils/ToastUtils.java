/*
 * Forwards short and long toasts, given as text, as a string resource or as a format with
 * arguments, to AndroidUtilCode's ToastUtils.
 */
package com.meltatec.children.utils;

/**
 * Toasts (AndroidUtilCode); safe to call from any thread.
 */
public class ToastUtils {

    public static void showShort(CharSequence text) {
        com.blankj.utilcode.util.ToastUtils.showShort(text);
    }

    public static void showShort(int resId) {
        com.blankj.utilcode.util.ToastUtils.showShort(resId);
    }

    /**
     * resId names a format string resource whose placeholders are filled from args.
     */
    public static void showShort(int resId, Object... args) {
        com.blankj.utilcode.util.ToastUtils.showShort(resId, args);
    }

    public static void showShort(String format, Object... args) {
        com.blankj.utilcode.util.ToastUtils.showShort(format, args);
    }

    public static void showLong(CharSequence text) {
        com.blankj.utilcode.util.ToastUtils.showLong(text);
    }

    public static void showLong(int resId) {
        com.blankj.utilcode.util.ToastUtils.showLong(resId);
    }

    /**
     * Shown only in a debuggable build.
     */
    public static void showShortDebug(String text) {
        // The debuggable flag is checked on every call, so in a release build the message is
        // dropped without any output.
        if (com.blankj.utilcode.util.AppUtils.isAppDebug()) {
            showShort(text);
        }
    }
}
