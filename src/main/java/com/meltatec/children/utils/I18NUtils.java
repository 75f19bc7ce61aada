package com.meltatec.children.utils;

import android.content.Context;

/**
 * The language sent to the server ("lang" header) for the user's choice ("morelang"):
 * "chinese", "english", or the system's language.
 */
public class I18NUtils {

    public static String parseToLangWithMoreLang(Context context, String moreLang) {
        if ("chinese".equals(moreLang)) {
            return "zh_CN";
        }
        if ("english".equals(moreLang)) {
            return "en_US";
        }
        return LanguageUtils.getLanguage(context);
    }
}
