/*
 * Stand-in for the iFlytek SparkChain speech SDK (com.iflytek.sparkchain, vendor AAR, not served): the account
 * the SDK is started with.
 */
package com.iflytek.sparkchain.core;

public class SparkChainConfig {
    String appId;
    String apiKey;
    String apiSecret;

    public static SparkChainConfig builder() {
        return new SparkChainConfig();
    }

    public SparkChainConfig appID(String appId) {
        this.appId = appId;
        return this;
    }

    public SparkChainConfig apiKey(String apiKey) {
        this.apiKey = apiKey;
        return this;
    }

    public SparkChainConfig apiSecret(String apiSecret) {
        this.apiSecret = apiSecret;
        return this;
    }
}
