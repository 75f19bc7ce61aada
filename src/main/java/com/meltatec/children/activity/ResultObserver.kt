/*
 * Handles the string result of a request started from a WebViewActivity. A result starting with
 * mpmsell is split on # and then either passed to the page's ticketMachineFun or shown in an
 * alert. Any other result is treated as a URL and opened in a new WebViewActivity. Every success
 * and failure path resets HttpsManager.authMode to 0, and the failure paths show a retry toast.
 */
package com.meltatec.children.activity

import android.app.AlertDialog
import android.os.Bundle

import com.meltatec.children.R
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.X5WebView

import io.reactivex.disposables.CompositeDisposable

import org.json.JSONObject

/**
 * onActivityResult 中请求结果的订阅者：
 * 结果以 mpmsell 开头时按状态码回调 ticketMachineFun 或弹窗提示，否则用 WebView 打开携带 QRCODE_PODTFIX 的链接；失败时 Toast 提示。
 */
class ResultObserver(
    private val activity: WebViewActivity,
    private val bundle: Bundle,
    disposable: CompositeDisposable
) : BaseObserver<String>(disposable) {

    override fun onBaseNext(data: String) {
        HttpsManager.authMode = 0
        if (!StringUtils.isEmpty(data) && data.startsWith("mpmsell")) {
            val strings = data.split("#")
            // For mpmsell#200#x the second field is 200, so the whole raw string, quoted as a
            // JavaScript string literal, goes to ticketMachineFun; for any other status the third
            // field becomes the alert text.
            if (strings[1] == "200") {
                activity.findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                    "ticketMachineFun(${JSONObject.quote(data)})"
                ) {}
            } else {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.warm_prompt)
                    .setMessage(strings[2].toString())
                    .setPositiveButton(R.string.string_I_know, null)
                    .setCancelable(false)
                    .create()
                    .show()
            }
        } else {
            // The stored QRCODE_PODTFIX value is appended after a ?, and the updated bundle is
            // passed as the extras of the new activity.
            bundle.putString(
                "webUrl",
                "$data?${SPStaticUtils.getString(CommonVar.QRCODE_PODTFIX)}"
            )
            HttpsManager.qrcode = 1
            IntentUtils.skipBundleActivity(activity, WebViewActivity::class.java, bundle)
        }
    }

    override fun onBaseError(message: String?) {
        HttpsManager.authMode = 0
        // A null message resets authMode but shows no toast.
        if (message != null) {
            ToastUtils.showShort(CommonVar.reTry)
        }
    }

    override fun onError(e: Throwable) {
        HttpsManager.authMode = 0
        ToastUtils.showShort(CommonVar.reTry)
    }

    override fun onException(reason: BaseObserver.ExceptionReason?) {
        HttpsManager.authMode = 0
        ToastUtils.showShort(CommonVar.reTry)
    }
}
