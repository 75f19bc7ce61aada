/*
 * When called with true, turns the params object of the last message saved by PostMessageParser
 * into a query string stored under CommonVar.QRCODE_PODTFIX. It then requests the camera
 * permission and hands each result to WorkWebModelQrCodeCallback; with false nothing happens.
 */
package com.meltatec.children.jswebview

import android.Manifest

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.model.WebModel
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.SPStaticUtils
import com.tbruyelle.rxpermissions2.RxPermissions

internal class WorkWebModelQrCodeAction(val apis: NativeApis) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            // With no message saved yet, the stored query string keeps its earlier value.
            if (WebModel.paramsString != "") {
                val jsonObject = GsonUtils.toJsonObject(WebModel.paramsString)
                val params = jsonObject.getJSONObject("params")
                var sSparame = ""
                // Pairs follow the order params.keys() yields, with each value in its string form.
                for (key in params.keys()) {
                    sSparame += "&$key=${params.get(key)}"
                }
                // removePrefix drops the leading '&', so {"a":"1","b":"2"} is stored as a=1&b=2.
                SPStaticUtils.put(CommonVar.QRCODE_PODTFIX, sSparame.removePrefix("&"))
            }
            val rxPermissions = RxPermissions(apis.context as AppCompatActivity)
            rxPermissions.requestEach(Manifest.permission.CAMERA)
                .subscribe(WorkWebModelQrCodeCallback(this))
        }
    }
}
