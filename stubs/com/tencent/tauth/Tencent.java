/*
 * Stand-in for the QQ share SDK's entry point (com.tencent.tauth.Tencent; the closed SDK is not
 * served on Maven Central and needs its maker's servers). A share of a web page is handed to the
 * installed QQ app (QZone: the QZone app, else QQ) as a plain-text ACTION_SEND of title, summary
 * and link. The listener hears onComplete once the app has taken the share, onError when the
 * Bundle lacks the title or link, or when no QQ app is installed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int ERROR_PARAM = -6;
    public static final int ERROR_NOT_INSTALLED = -4;
    static final String QQ = "com.tencent.mobileqq";
    static final String QZONE = "com.qzone";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, QQ);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, installed(QZONE) ? QZONE : QQ);
    }

    private boolean installed(String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void share(Activity activity, Bundle params, IUiListener listener, String pkg) {
        String title = params.getString(QQShare.SHARE_TO_QQ_TITLE);
        String url = params.getString(QQShare.SHARE_TO_QQ_TARGET_URL);
        if (title == null || title.isEmpty() || url == null || url.isEmpty()) {
            listener.onError(new UiError(ERROR_PARAM, "title and targetUrl are needed", String.valueOf(params)));
            return;
        }
        if (!installed(pkg)) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed", pkg));
            return;
        }
        String summary = params.getString(QQShare.SHARE_TO_QQ_SUMMARY, "");
        String text = summary.isEmpty() ? title + "\n" + url : title + "\n" + summary + "\n" + url;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg)
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text);
        try {
            activity.startActivity(send);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ takes no share", e.getMessage()));
            return;
        }
        JSONObject done = new JSONObject();
        try {
            done.put("ret", 0);
            done.put("appid", appId);
        } catch (JSONException ignored) {
            // cannot happen with these values
        }
        listener.onComplete(done);
    }
}
