package com.meltatec.children.utils;

import android.content.Context;

import java.util.Locale;

/**
 * The language the app shows, e.g. "zh_CN" or "en_US".
 */
public class LanguageUtils {

    public static String getLanguage(Context context) {
        Locale locale = context == null ? Locale.getDefault()
                : com.blankj.utilcode.util.LanguageUtils.getContextLanguage(context);
        return locale.toString();
    }
}
