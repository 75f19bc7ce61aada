/*
 * Gives JS an OTP SMS listener API that never listens: startListening always replies success false
 * with state "unavailable", and cancelListening always replies success true with "cancelled".
 */
package com.meltatec.mpm.shell;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public final class OtpSmsUniModule extends UniModule {
    @UniJSMethod(uiThread = true)
    public void startListening(Object params, UniJSCallback callback) {
        reply(callback, false, "unavailable");
    }

    @UniJSMethod(uiThread = true)
    public void cancelListening(Object params, UniJSCallback callback) {
        reply(callback, true, "cancelled");
    }

    /**
     * Sends nothing when JS supplied no callback.
     */
    private static void reply(UniJSCallback callback, boolean success, String state) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("success", success);
        result.put("state", state);
        callback.invoke(result);
    }
}
