/*
 * Stand-in for the Lark SSO SDK's result callback (com.ss.android.larksso, vendor AAR, not served).
 */
package com.ss.android.larksso;

public interface IGetDataCallback {
    void onSuccess(CallBackData data);

    void onError(CallBackData data);
}
