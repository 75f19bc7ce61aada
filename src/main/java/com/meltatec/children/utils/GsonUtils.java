/*
 * toJson and fromJson delegate to the library's shared Gson. toJsonObject uses org.json instead
 * and throws JSONException on malformed text, so its callers need a try block or a throws clause.
 */
package com.meltatec.children.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers (AndroidUtilCode's Gson).
 */
public class GsonUtils {

    public static String toJson(Object object) {
        return com.blankj.utilcode.util.GsonUtils.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return com.blankj.utilcode.util.GsonUtils.fromJson(json, type);
    }

    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }
}
