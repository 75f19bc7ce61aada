package com.meltatec.children.jswebview

import android.util.Log

import com.meltatec.children.model.WebModel
import com.meltatec.children.utils.GsonUtils

import io.reactivex.functions.Function

/**
 * Maps each raw JSON message to a WebModel and logs the raw text under the tag https.
 */
internal object NativeApisPostMessage1 : Function<String, WebModel> {
    override fun apply(s: String): WebModel {
        val result = GsonUtils.fromJson(s, WebModel::class.java)
        Log.e("https", s)
        return result
    }
}
