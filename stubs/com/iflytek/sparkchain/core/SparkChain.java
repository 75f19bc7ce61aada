/*
 * Stand-in for the iFlytek SparkChain speech SDK (com.iflytek.sparkchain, vendor AAR, not served; the real one
 * checks the account with iFlytek's servers). init answers 0 when the account is complete and then keeps it,
 * INCOMPLETE_ACCOUNT otherwise.
 */
package com.iflytek.sparkchain.core;

import android.content.Context;

public class SparkChain {
    public static final int INCOMPLETE_ACCOUNT = -1;
    private static final SparkChain INSTANCE = new SparkChain();
    private SparkChainConfig account;

    public static SparkChain getInst() {
        return INSTANCE;
    }

    public synchronized int init(Context context, SparkChainConfig config) {
        if (isEmpty(config.appId) || isEmpty(config.apiKey) || isEmpty(config.apiSecret)) return INCOMPLETE_ACCOUNT;
        account = config;
        return 0;
    }

    /** Whether an account has been taken (read by the stand-in's recogniser). */
    public synchronized boolean hasAccount() {
        return account != null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
