package com.meltatec.children.utils;

import android.text.TextUtils;

import com.meltatec.children.networks.HttpsManager;

/**
 * String helpers (AndroidUtilCode) and the rules for scanned QR contents.
 */
public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return com.blankj.utilcode.util.StringUtils.isEmpty(s);
    }

    public static boolean isTrimEmpty(String s) {
        return com.blankj.utilcode.util.StringUtils.isTrimEmpty(s);
    }

    public static String getString(int resId) {
        return com.blankj.utilcode.util.StringUtils.getString(resId);
    }

    /**
     * A page of the app's QR centre, opened with the user's token.
     */
    public static boolean isQrCenterUrl(String url) {
        return url != null && url.startsWith(HttpsManager.API_HOST + "/qrcenter");
    }

    /**
     * A device payment code, answered by the server.
     */
    public static boolean isIOTUrl(String url) {
        return url != null && url.startsWith(HttpsManager.API_HOST + "/iot");
    }

    /**
     * What the page host shows for a scanned code: a URL as it is, other text as HTML text.
     */
    public static String transToQrContent(String content) {
        if (RegexUtils.isURL(content)) {
            return content;
        }
        return TextUtils.htmlEncode(content);
    }
}
