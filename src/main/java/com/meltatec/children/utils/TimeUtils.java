package com.meltatec.children.utils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Times as "yyyy-MM-dd HH:mm:ss" (AndroidUtilCode) and the token's time rules.
 */
public class TimeUtils {

    /** A token with fewer hours left than this is refreshed. */
    public static final int REFRESH_HOURS = 6;

    public static String millis2String(long millis) {
        return com.blankj.utilcode.util.TimeUtils.millis2String(millis);
    }

    public static String date2String(Date date) {
        return com.blankj.utilcode.util.TimeUtils.date2String(date);
    }

    public static String getNowString() {
        return com.blankj.utilcode.util.TimeUtils.getNowString();
    }

    /** Whole hours from start to end. */
    public static long getHourNumber(String end, String start) {
        return (com.blankj.utilcode.util.TimeUtils.string2Millis(end)
                - com.blankj.utilcode.util.TimeUtils.string2Millis(start)) / 3600000L;
    }

    /**
     * Whether the token has fewer than REFRESH_HOURS left: with check, exp is the expiry that the
     * server gave (seconds since the epoch); without, the expiry saved at the last login/refresh.
     */
    public static boolean needRefreshToken(long exp, boolean check) {
        long expireMillis = check ? exp * 1000L
                : com.blankj.utilcode.util.SPStaticUtils.getLong(CommonVar.EXPIRE_TIME, 0L);
        return expireMillis - System.currentTimeMillis() < REFRESH_HOURS * 3600000L;
    }

    /** e.g. "GMT+08:00". */
    public static String getCurrentTimeZone() {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }
}
