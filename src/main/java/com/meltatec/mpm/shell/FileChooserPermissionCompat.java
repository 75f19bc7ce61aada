package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.webkit.ValueCallback;

import io.dcloud.common.adapter.ui.AdaWebview;

/**
 * Manages user-visible consequences when a bridged WebView file chooser is blocked by the
 * file-picker permission gate.
 */
public final class FileChooserPermissionCompat {
    private static final String TAG = "FileChooserPermission";

    private FileChooserPermissionCompat() {}

    /**
     * Cancels before any guidance, so the picker is released even if the dialog cannot be shown.
     */
    public static void onPermissionDenied(AdaWebview webview,
                                          ValueCallback<Uri[]> filePathCallback,
                                          ValueCallback<Uri> legacyFileUploadCallback) {
        // A WebView file picker must never be left waiting after the permission boundary denies it.
        finishCancelled(filePathCallback, legacyFileUploadCallback);

        // Guidance is best effort: a platform-internal failure must not turn a permission
        // denial into a crash.
        if (webview == null) return;
        try {
            Activity activity = webview.getActivity();
            // The Activity is checked before posting; a finishing or destroyed one gets no dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
            // The dialog must be shown on the UI thread. runOnUiThread runs it at once when
            // already there.
            activity.runOnUiThread(() -> {
                try {
                    PermissionHelper.showGoToSettingsDialog(activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, null);
                } catch (RuntimeException guidanceFailure) {
                    Log.w(TAG, "FILE_CHOOSER_PERMISSION_GUIDANCE_UNAVAILABLE");
                }
            });
        } catch (RuntimeException lifecycleFailure) {
            Log.w(TAG, "FILE_CHOOSER_ACTIVITY_UNAVAILABLE");
        }
    }

    static void finishCancelled(ValueCallback<Uri[]> filePathCallback,
                                ValueCallback<Uri> legacyFileUploadCallback) {
        // Exactly one callback receives null, the Uri[] one when both are given. A throwing
        // callback is logged and swallowed, so the caller still reaches the guidance step.
        try {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            } else if (legacyFileUploadCallback != null) {
                legacyFileUploadCallback.onReceiveValue(null);
            }
        } catch (RuntimeException callbackFailure) {
            Log.w(TAG, "FILE_CHOOSER_CANCEL_CALLBACK_UNAVAILABLE");
        }
    }
}
