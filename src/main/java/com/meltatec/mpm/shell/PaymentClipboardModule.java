/*
 * Lets JS ask whether the clipboard holds a valid payment link, replying with status
 * "unavailable", "empty" or "candidate" plus the url. The clipboard is read only when the host is
 * a live, focused Activity, privacy consent exists and no privacy dialog is due; otherwise, or on
 * any exception, the reply is "unavailable".
 */
package com.meltatec.mpm.shell;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class PaymentClipboardModule extends UniModule {

    @UniJSMethod(uiThread = true)
    public void readCandidate(Object options, UniJSCallback callback) {
        // With no callback the method returns at once, without touching the clipboard.
        if (callback == null) return;

        JSONObject result = new JSONObject();
        result.put("status", "unavailable");

        try {
            Context context = mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
            if (!(context instanceof Activity)) {
                callback.invoke(result);
                return;
            }
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
                    || !PrivacyManager.isPrivacyAgreed(context)
                    || PrivacyManager.shouldShowPrivacyDialog(context)) {
                callback.invoke(result);
                return;
            }

            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            // Once the clipboard has been reached, the default reply becomes "empty" unless a
            // valid link is found below.
            result.put("status", "empty");
            // Only a single-item clip whose raw text is at most 256 chars is checked; the text is
            // trimmed and then must pass PaymentLink.isValid.
            if (clip != null && clip.getItemCount() == 1) {
                CharSequence text = clip.getItemAt(0).getText();
                if (text != null && text.length() <= 256) {
                    String candidate = text.toString().trim();
                    if (PaymentLink.isValid(candidate)) {
                        result.put("status", "candidate");
                        result.put("url", candidate);
                    }
                }
            }
        } catch (Exception e) {
            // Clearing drops any partly set fields such as "url", so a failure never returns a
            // candidate.
            result.clear();
            result.put("status", "unavailable");
        }

        callback.invoke(result);
    }
}
