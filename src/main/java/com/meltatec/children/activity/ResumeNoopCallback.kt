package com.meltatec.children.activity

import com.tencent.smtt.sdk.ValueCallback

/** 空实现：忽略 Web 回调结果 */
object ResumeNoopCallback : ValueCallback<String> {
    override fun onReceiveValue(s: String?) {}
}
