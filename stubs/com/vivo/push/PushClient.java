/*
 * Stand-in for the vivo push SDK (com.vivo.push, vendor AAR, not served; it needs vivo's push service on the
 * device). It keeps whether it was started with the privacy statement agreed, and turns push on only then.
 */
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static PushClient instance;
    private final Context context;
    private PushConfig config;
    private boolean pushOn;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new PushClient(app);
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    /** Answers 0 when push is on, 1 when the client was not started with the privacy statement agreed. */
    public void turnOnPush(IPushActionListener listener) {
        pushOn = config != null && config.isPrivacyStatementAgreed();
        listener.onStateChanged(pushOn ? 0 : 1);
    }
}
