/*
 * Thin pass-throughs to the library's default disk cache; clear returns whether the removal
 * succeeded.
 */
package com.meltatec.children.utils;

/**
 * The app's disk cache (AndroidUtilCode).
 */
public class CacheDiskStaticUtils {

    public static boolean clear() {
        return com.blankj.utilcode.util.CacheDiskStaticUtils.clear();
    }

    public static long getCacheSize() {
        return com.blankj.utilcode.util.CacheDiskStaticUtils.getCacheSize();
    }
}
