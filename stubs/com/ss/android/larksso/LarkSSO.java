/*
 * Stand-in for the Lark (Feishu) SSO sign-in SDK (com.ss.android.larksso, a vendor AAR, not served).
 * The real SDK hands the sign-in to the Lark app, which asks the user and redirects back to the calling
 * app's entry activity. Here the sign-in page is a dialog over the calling activity: "Authorize" issues a
 * one-time code and redirects back with it, "Cancel" redirects back with the cancel code -3. The redirect is
 * larksso://oauth?state=...&code=... (or &error=-3), sent to this app's package; parseIntent turns it into
 * the callback, with the PKCE code verifier made for this request when challenge mode is on.
 */
package com.ss.android.larksso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class LarkSSO {
    public static final String REDIRECT_SCHEME = "larksso";
    private static final String CANCEL_CODE = "-3";
    private static final LarkSSO INSTANCE = new LarkSSO();
    private final SecureRandom random = new SecureRandom();
    private IGetDataCallback callback;
    private String state;
    private String codeVerifier;

    public static LarkSSO inst() {
        return INSTANCE;
    }

    public static class Builder {
        String appId;
        String server;
        boolean challengeMode;
        List<String> scopes = new ArrayList<>();
        Activity context;

        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setServer(String server) { this.server = server; return this; }
        public Builder setChallengeMode(boolean challengeMode) { this.challengeMode = challengeMode; return this; }
        public Builder setScopeList(ArrayList<String> scopes) { this.scopes = scopes; return this; }
        public Builder setContext(Activity context) { this.context = context; return this; }
    }

    /** Opens the sign-in page for the app; the answer comes back as a redirect to the calling app. */
    public void startSSOVerify(Builder builder, IGetDataCallback callback) {
        if (builder.context == null || TextUtils.isEmpty(builder.appId)) {
            CallBackData data = new CallBackData();
            data.code = "-100";
            callback.onError(data);
            return;
        }
        Activity activity = builder.context;
        this.callback = callback;
        this.state = token(16);
        this.codeVerifier = builder.challengeMode ? token(32) : null;
        new AlertDialog.Builder(activity)
                .setTitle(builder.server + " sign-in")
                .setMessage("App " + builder.appId + " asks for: " + TextUtils.join(", ", builder.scopes))
                .setPositiveButton("Authorize", (d, w) -> redirect(activity, "code=" + token(24)))
                .setNegativeButton("Cancel", (d, w) -> redirect(activity, "error=" + CANCEL_CODE))
                .setCancelable(false)
                .show();
    }

    /** Reads a sign-in redirect; one that answers the pending request goes to its callback. */
    public void parseIntent(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        IGetDataCallback pending = callback;
        if (uri == null || pending == null || !TextUtils.equals(state, uri.getQueryParameter("state"))) {
            return;
        }
        callback = null;
        CallBackData data = new CallBackData();
        String code = uri.getQueryParameter("code");
        if (code != null) {
            data.code = code;
            data.codeVerifier = codeVerifier;
            pending.onSuccess(data);
        } else {
            data.code = uri.getQueryParameter("error");
            pending.onError(data);
        }
    }

    private void redirect(Activity activity, String answer) {
        Uri uri = Uri.parse(REDIRECT_SCHEME + "://oauth?state=" + state + "&" + answer);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(activity.getPackageName()));
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
