package com.meltatec.children.jswebview

import com.tencent.smtt.sdk.ValueCallback

/**
 * Ignores any delivered value, null included. Nothing is done with it.
 */
object WorkWebModelNoopCallback30 : ValueCallback<String?> {
    override fun onReceiveValue(p1: String?) {
        // Empty
    }
}
