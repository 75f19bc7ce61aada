/*
 * Logs a fixed message when a WebView JavaScript evaluation returns, ignoring the returned value.
 */
package com.meltatec.children.activity

import android.util.Log

import com.tencent.smtt.sdk.ValueCallback

/** 收到 Web 回调时打印日志 */
object ResultLogCallback : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {
        Log.e("222", "callbackString")
    }
}
