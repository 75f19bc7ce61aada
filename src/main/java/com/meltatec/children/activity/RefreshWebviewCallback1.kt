package com.meltatec.children.activity

import com.tencent.smtt.sdk.ValueCallback

internal object RefreshWebviewCallback1 : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
