package com.meltatec.children.jswebview

import android.Manifest

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.model.WebModel
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.SPStaticUtils
import com.tbruyelle.rxpermissions2.RxPermissions

internal class NativeApisWorkWebModel14(val apis: NativeApis) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // Nothing happens when the argument is false.
        if (it) {
            // An empty paramsString leaves the stored postfix untouched, but the camera is still
            // requested.
            if (WebModel.paramsString != "") {
                val jsonObject = GsonUtils.toJsonObject(WebModel.paramsString)
                val params = jsonObject.getString("params")
                // Braces and quotes are stripped, so {"a":"1","b":"2"} becomes a:1,b:2.
                val parameter = params.replace("{", "").replace("}", "").replace("\"", "")
                val split = parameter.split(",")
                var sSparame = ""
                for (i in split.indices) {
                    val split1 = split[i].split(":")
                    for (j in split1.indices) {
                        if (j == 0) {
                            sSparame += "&${split1[j]}="
                        } else {
                            sSparame += split1[j]
                        }
                    }
                }
                // substring(1) drops the leading '&', so the example is stored as a=1&b=2.
                SPStaticUtils.put(CommonVar.QRCODE_PODTFIX, sSparame.substring(1, sSparame.length))
            }
            val rxPermissions = RxPermissions(apis.context as AppCompatActivity)
            rxPermissions.requestEach(Manifest.permission.CAMERA)
                .subscribe(NativeApisWorkWebModel141(this))
        }
    }
}
