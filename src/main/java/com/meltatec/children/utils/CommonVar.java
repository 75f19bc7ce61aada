/*
 * The constants are keys for SPStaticUtils put and get calls, so a saved value is found again only
 * with the same key string. Changing a string's value, rather than the constant's name, loses data
 * already stored under the old key. QRCODE_PODTFIX, for instance, holds the query postfix built
 * from a page's params, such as a=1&b=2.
 */
package com.meltatec.children.utils;

/**
 * Keys of the saved settings (SPStaticUtils) and a few shared values.
 */
public class CommonVar {
    /**
     * HttpsManager's interceptor reads this on every request while authMode is 1 and adds the
     * "Bearer " prefix itself, so only the bare token may be stored.
     */
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String CALL_BACK = "CALL_BACK";
    public static final String EXPIRES_IN = "EXPIRES_IN";
    public static final String EXPIRE_TIME = "EXPIRE_TIME";
    public static final String FIRM_USER_CODE = "FIRM_USER_CODE";
    public static final String FIRM_USER_NAME = "FIRM_USER_NAME";
    public static final String FIRM_USER_PASSWORD = "FIRM_USER_PASSWORD";
    public static final String IS_AGREE_AGREEMENT = "IS_AGREE_AGREEMENT";
    public static final String IS_FIRM_USERP_PASSWORD = "IS_FIRM_USERP_PASSWORD";
    public static final String IS_LOGIN = "IS_LOGIN";
    public static final String IS_TITLE_VISIBLE = "IS_TITLE_VISIBLE";
    public static final String IS_USERP_PASSWORD = "IS_USERP_PASSWORD";
    public static final String LOGIN_TYPE = "LOGIN_TYPE";
    public static final String MEMBER_ID = "MEMBER_ID";
    public static final String MEMBER_NAME = "MEMBER_NAME";
    public static final String MEMBER_NO = "MEMBER_NO";
    public static final String MOBILE_CODE_COUNTRY = "MOBILE_CODE_COUNTRY";
    public static final String MOBILE_NUMBER_SELECTION = "MOBILE_NUMBER_SELECTION";
    public static final String ORG_ID = "ORG_ID";
    public static final String ORG_NAME = "ORG_NAME";
    public static final String ORG_TYPE_VALUE = "ORG_TYPE_VALUE";
    /**
     * The key string matches the constant name spelling for spelling, so code reading the postfix
     * should use this constant rather than typing the string again.
     */
    public static final String QRCODE_PODTFIX = "QRCODE_PODTFIX";
    public static final String QR_CODE_RESULT = "QR_CODE_RESULT";
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String SAVE_URL_CACHE = "SAVE_URL_CACHE";
    public static final String SAVE_URL_CACHE_VALUE = "SAVE_URL_CACHE_VALUE";
    public static final String START_ISFIRST = "START_ISFIRST";
    public static final String UNIT_IDS = "UNIT_IDS";
    public static final String UNIT_NAMES = "UNIT_NAMES";
    public static final String UPGRADE_CHECK = "UPGRADE_CHECK";
    public static final String UPGRADE_LATER = "UPGRADE_LATER";
    public static final String USER_ID = "USER_ID";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_PASSWORD = "USER_PASSWORD";
    public static final String WAP_HOME = "WAP_HOME";
    public static final String WEB_URL = "WEB_URL";

    /** The app's code, as sent to pages. */
    public static final String APP_CODE = "app_mpm_android";
    /** Message shown when a request fails. */
    public static final String reTry = "网络异常，请稍后重试";
}
