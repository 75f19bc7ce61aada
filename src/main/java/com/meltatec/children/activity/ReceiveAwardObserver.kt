/*
 * Handles the server reply to an award claim made from a WebViewActivity. On a 200 code it hides
 * the upload progress bar, runs the page's JavaScript callback in the second-to-last activity of
 * the ActivityManages stack, and shows the earned points. Any other code calls receiveAward again
 * with the same WebModel.
 */
package com.meltatec.children.activity

import android.view.View
import android.widget.ProgressBar
import com.meltatec.children.R
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.view.X5WebView
import com.tencent.smtt.sdk.ValueCallback
import io.reactivex.disposables.CompositeDisposable

/**
 * 领取奖校验Observer
 */

class ReceiveAwardObserver : BaseObserver<BaseModels<Any>> {

    private val webViewActivity: WebViewActivity
    private val webModel: WebModel

    constructor(webViewActivity: WebViewActivity, webModel: WebModel, disposable: CompositeDisposable) : super(disposable) {
        this.webViewActivity = webViewActivity
        this.webModel = webModel
    }

    override fun onBaseNext(awardData: BaseModels<Any>) {
        // authMode is reset to 0 before the code is checked, so success and error paths both leave
        // it at 0.
        HttpsManager.authMode = 0
        if (200 == awardData.getCode()) {
            val uploadProgressBar = webViewActivity.findViewById<ProgressBar>(R.id.uploadProgressBar)
            uploadProgressBar.visibility = View.GONE
            val activityManages = ActivityManages.getInstance()!!
            val activities = activityManages.activityStack!!
            if (activities.size > 1) {
                // The second-to-last entry of the stack is used: with a stack of [HomeActivity,
                // WebViewActivity] it picks HomeActivity. A stack of one entry skips the callback
                // but still shows the points.
                val lastActivity = activities[activities.size - 2]
                // Builds a call like fn('42') from callback name fn and businessId 42; only
                // WebViewActivity and HomeActivity pages receive it, through their own web view
                // ids.
                val callback = webModel.callback + "(\'" + webModel.params.businessId + "\')"
                if (lastActivity is WebViewActivity) {
                    val webView = lastActivity.findViewById<X5WebView>(R.id.webView)
                    webView.evaluateJavascript(callback, ValueCallback{})
                 } else if (lastActivity is HomeActivity) {
                    val webView = lastActivity.findViewById<X5WebView>(R.id.webViewHome)
                    webView.evaluateJavascript(callback, ValueCallback{})
                 }

            }
            webViewActivity.showPointView(webModel.params.completeValue)
        } else {
            webViewActivity.receiveAward(webModel, 1)
        }
    }

    override fun onBaseError(message: String) {
        val uploadProgressBar = webViewActivity.findViewById<ProgressBar>(R.id.uploadProgressBar)
        uploadProgressBar.visibility = View.GONE
        HttpsManager.authMode = 0
    }
}
