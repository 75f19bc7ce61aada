/*
 * Converts dp values to pixels by delegating to AndroidUtilCode's SizeUtils.
 */
package com.meltatec.children.utils;

public class SizeUtils {

    public static int dp2px(float dp) {
        return com.blankj.utilcode.util.SizeUtils.dp2px(dp);
    }
}
