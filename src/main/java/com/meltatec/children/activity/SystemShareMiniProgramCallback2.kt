package com.meltatec.children.activity

import com.tencent.smtt.sdk.ValueCallback

internal object SystemShareMiniProgramCallback2 : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {

    }
}
