package com.meltatec.children.jswebview

import android.util.Log

import com.meltatec.children.model.WebModel
import com.meltatec.children.utils.GsonUtils

import io.reactivex.functions.Function

/**
 * Maps each raw JSON message to a WebModel, keeps it as WebModel.paramsString and logs it under the tag https.
 */
internal object PostMessageParser : Function<String, WebModel> {
    override fun apply(s: String): WebModel {
        val result = GsonUtils.fromJson(s, WebModel::class.java)
        WebModel.paramsString = s
        Log.e("https", s)
        return result
    }
}
