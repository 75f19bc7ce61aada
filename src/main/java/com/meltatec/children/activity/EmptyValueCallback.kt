/*
 * A single shared callback that ignores any string value it receives.
 */
package com.meltatec.children.activity

import com.tencent.smtt.sdk.ValueCallback

/**
 * 忽略返回值的空callback
 */
object EmptyValueCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {}
}
