/*
 * Stand-in for the QQ share SDK's listener (com.tencent.tauth; the SDK is not served on Maven
 * Central): how a share ends.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
