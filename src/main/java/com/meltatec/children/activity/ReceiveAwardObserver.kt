package com.meltatec.children.activity

import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.R
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.X5WebView
import com.tencent.smtt.sdk.ValueCallback

import io.reactivex.disposables.CompositeDisposable

/**
 * 领取任务奖励请求的观察者：成功时回调上一页面的网页并显示积分，否则提示。
 */
class ReceiveAwardObserver(
    private val listener: ReceiveAwardListener,
    disposable: CompositeDisposable
) : BaseObserver<BaseModels<Any>>(disposable) {

    override fun onBaseNext(awardData: BaseModels<Any>) {
        val progressBar =
            listener.activity.findViewById<ProgressBar>(R.id.uploadProgressBar)
        progressBar.visibility = View.GONE
        HttpsManager.photo = 0
        val code = awardData.code
        if (200 == code) {
            // 领取奖励
            val instance = ActivityManages.getInstance()!!
            val peek = instance.activityStack!!
            if (peek.size > 1) {
                val activity: AppCompatActivity = peek[peek.size - 2]
                val callbackUrl =
                    listener.webModel.callback + "('" + listener.webModel.params.businessId + "')"
                if (activity is WebViewActivity) {
                    activity.findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                        callbackUrl,
                        object : ValueCallback<String> {
                            override fun onReceiveValue(s: String?) {
                                //此处为 js 返回的结果
                            }
                        })
                } else if (activity is HomeActivity) {
                    activity.findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                        callbackUrl,
                        object : ValueCallback<String> {
                            override fun onReceiveValue(s: String?) {
                                //此处为 js 返回的结果
                            }
                        })
                }
            }
            listener.activity.showPointView(listener.webModel.params.completeValue)
        } else {
            ToastUtils.showShort("请前往系统任务领取任务奖励")
        }
    }

    override fun onBaseError(message: String?) {
        val progressBar =
            listener.activity.findViewById<ProgressBar>(R.id.uploadProgressBar)
        progressBar.visibility = View.GONE
        HttpsManager.photo = 0
    }
}
