package com.meltatec.children.jswebview

import com.tencent.smtt.sdk.ValueCallback

/**
 * Callback that ignores the received value, including a null one.
 */
internal object NativeApisWorkWebModel2 : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {

    }
}
