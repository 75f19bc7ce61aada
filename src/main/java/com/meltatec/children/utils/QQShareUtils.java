/*
 * Puts the title, summary and target URL into one Bundle and hands it to the QQ SDK, sending it to
 * a QQ chat or to QZone depending on type. Each branch adds the image in the form its target
 * expects and sets its own share type. All shares report to one listener, which shows only the
 * SDK's error message as a toast; completion and cancel give no feedback.
 */
package com.meltatec.children.utils;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

/**
 * Shares a page to QQ or QZone (QQ share SDK).
 */
public class QQShareUtils {

    /**
     * type 0: QQ, 1: QZone.
     */
    public static void shareWeb(Activity activity, String appId, String url, String title, String desc, String icon,
                                int type) {
        // A Tencent instance is created on each share from the caller's appId and activity.
        Tencent tencent = Tencent.createInstance(appId, activity);
        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        // Only 1 selects QZone; any other value, such as 0, 2 or -1, shares to QQ.
        if (type == 1) {
            params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
            ArrayList<String> images = new ArrayList<>();
            // QZone takes a list of image URLs, and a null or empty icon leaves that list empty
            // rather than adding a blank entry.
            if (icon != null && !icon.isEmpty()) {
                images.add(icon);
            }
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
            tencent.shareToQzone(activity, params, LISTENER);
        } else {
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            // QQ takes a single image URL, which is passed as given, even when it is null.
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, icon);
            tencent.shareToQQ(activity, params, LISTENER);
        }
    }

    private static final IUiListener LISTENER = new IUiListener() {
        @Override
        public void onComplete(Object response) {
        }

        @Override
        public void onError(UiError error) {
            ToastUtils.showShort(error.errorMessage);
        }

        @Override
        public void onCancel() {
        }
    };
}
