/*
 * Follows one Luban compression for WebViewActivity. onStart shows uploadProgressBar, and
 * onSuccess posts the compressed file as the multipart field multipartFile, with orgId, appCode
 * and memberId read from SPStaticUtils. A code 200 reply is passed to the page by running the
 * JavaScript function named in HttpsManager.imageCallback. State is shared through statics:
 * HttpsManager.authMode is 1 while the request runs and is set back to 0 in onBaseError and
 * onComplete. onComplete also reads the flag that PhotoSelectActivity's compressAndUpload sets.
 */
package com.meltatec.children.activity

import android.view.View
import android.widget.ProgressBar

import com.meltatec.children.R
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.PictureModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.X5WebView
import com.tencent.smtt.sdk.ValueCallback

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import top.zibin.luban.OnCompressListener

/**
 * 鲁班图片压缩回调：开始时显示进度，压缩成功后上传图片并把结果回传给网页。
 */
class LubanCompressListener(
    private val activity: WebViewActivity,
    private val lang: String
) : OnCompressListener {

    override fun onStart() {
        activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.VISIBLE
    }

    override fun onSuccess(file: File) {
        // Without a connection nothing is sent; the bar is hidden again and the user is told to
        // retry.
        if (!NetworkUtils.isConnected()) {
            activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
            ToastUtils.showLong("网路状况太差，请检查网络后重试\n上传失败")
            return
        }
        val requestFile = RequestBody.create("image/png".toMediaTypeOrNull(), file)
        val body = MultipartBody.Part.createFormData("multipartFile", file.name, requestFile)
        val compositeDisposable = CompositeDisposable()
        HttpsManager.authMode = 1
        // A fresh anonymous HashMapNull is the single item. concatMap fills it and swaps it for
        // the upload call, so the stored ids are read when the chain is subscribed below.
        Observable.just(object : HashMapNull() {})
            .concatMap { paramMap ->
                paramMap["orgId"] = SPStaticUtils.getString("orgId")
                paramMap["appCode"] = SPStaticUtils.getString("appCode")
                paramMap["memberId"] = SPStaticUtils.getString("memberId")
                HttpsManager.getInstance().apiService.uploadImage(
                    lang,
                    HttpsManager.uploadUrl,
                    body,
                    paramMap
                )
            }
            .compose(RxHelper.observableIO2Main(activity))
            .subscribe(object : BaseObserver<BaseModels<PictureModel>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<PictureModel>) {
                    if (data.code == 200) {
                        val imgresult =
                            "{\"ossKey\":\"" + data.datas?.ossKey + "\",\"ossUrl\":\"" + data.datas?.ossUrl + "\",\"id\":\"" + data.datas?.id + "\"}"
                        // With imageCallback "onImg" this gives
                        // onImg([{"ossKey":"k","ossUrl":"u","id":"7"}]). A null field becomes the
                        // text null inside its quotes.
                        val result = "${HttpsManager.imageCallback}([$imgresult])".trimIndent()
                        activity.findViewById<X5WebView>(R.id.webView).evaluateJavascript(
                            result,
                            object : ValueCallback<String> {
                                override fun onReceiveValue(s: String?) {}
                            }
                        )
                        // Cleared only after a 200 reply; other codes leave both values in place.
                        HttpsManager.imgcount = ""
                        HttpsManager.imageCallback = ""
                    } else {
                        ToastUtils.showLong("错误码：" + data.code + data.message)
                    }
                    activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                }

                override fun onBaseError(message: String?) {
                    // Without a connection both branches give the same network toast. Otherwise
                    // the text tells an empty error apart from one that carried a message.
                    if (message == "" || message == null) {
                        if (!NetworkUtils.isConnected()) {
                            ToastUtils.showLong("网路状况太差，请检查网络后重试\n上传失败")
                        } else {
                            ToastUtils.showLong("图片上传失败")
                        }
                    } else {
                        if (!NetworkUtils.isConnected()) {
                            ToastUtils.showLong("网路状况太差，请检查网络后重试\n上传失败")
                        } else {
                            ToastUtils.showLong("请求失败，服务器响应异常")
                        }
                    }
                    activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                    HttpsManager.authMode = 0
                }

                override fun onComplete() {
                    // The success toast and the clearing of the stored ids and disposables depend
                    // on that flag, while authMode is reset in every case.
                    if (PhotoSelectActivity.photoselect.flag == "成功") {
                        activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                        ToastUtils.showLong("上传成功")
                        SPStaticUtils.put("orgId", "")
                        SPStaticUtils.put("appCode", "")
                        SPStaticUtils.put("memberId", "")
                        compositeDisposable.clear()
                    }
                    HttpsManager.authMode = 0
                }
            })
    }

    /**
     * Compression failed, so no request was made and only the bar and a toast change.
     */
    override fun onError(e: Throwable) {
        activity.findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
        ToastUtils.showLong("图片上传失败")
    }
}
