/*
 * Thin pass-throughs to AndroidUtilCode's static SharedPreferences helpers, so every read and
 * write here lands in the library's default preferences file. The getters without a default fall
 * back to the library's own defaults. A value keeps the type it was stored with, so a key written
 * with one put overload must be read with the getter of the same type.
 */
package com.meltatec.children.utils;

/**
 * The app's saved settings (AndroidUtilCode's default SharedPreferences).
 */
public class SPStaticUtils {

    public static String getString(String key) {
        return com.blankj.utilcode.util.SPStaticUtils.getString(key);
    }

    public static String getString(String key, String defaultValue) {
        return com.blankj.utilcode.util.SPStaticUtils.getString(key, defaultValue);
    }

    public static int getInt(String key) {
        return com.blankj.utilcode.util.SPStaticUtils.getInt(key);
    }

    public static int getInt(String key, int defaultValue) {
        return com.blankj.utilcode.util.SPStaticUtils.getInt(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return com.blankj.utilcode.util.SPStaticUtils.getBoolean(key, defaultValue);
    }

    public static void put(String key, String value) {
        com.blankj.utilcode.util.SPStaticUtils.put(key, value);
    }

    public static void put(String key, int value) {
        com.blankj.utilcode.util.SPStaticUtils.put(key, value);
    }

    public static void put(String key, long value) {
        com.blankj.utilcode.util.SPStaticUtils.put(key, value);
    }

    public static void put(String key, boolean value) {
        com.blankj.utilcode.util.SPStaticUtils.put(key, value);
    }

    /**
     * Removes all keys from the library's default file, including the saved expiry that TimeUtils
     * reads, which then reads as 0 and makes needRefreshToken return true.
     */
    public static void clear() {
        com.blankj.utilcode.util.SPStaticUtils.clear();
    }
}
