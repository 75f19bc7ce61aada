/*
 * Uploads a batch of pictures for WebViewActivity. compressAndUpload starts one Luban compression
 * per path, and each compressed file goes out through FaceUploadMap and FaceUploadFunction, with
 * the language taken from the stored morelang. Replies fill the uploaded array at their path's
 * index, so the page gets the list in the order of paths however the uploads finish. The
 * companion's flag, read by LubanCompressListener in onComplete, and HttpsManager.authMode are the
 * state shared with other code.
 */
package com.meltatec.children.activity

import android.view.View
import android.widget.ProgressBar

import com.blankj.utilcode.util.FileUtils
import com.meltatec.children.R
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.PictureModel
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.X5WebView

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import java.io.File

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * The album pictures of a page: Luban compresses each picked picture, uploads it to the page's
 * upload address and, once all are up, answers the page's callback with their list
 * ([{ossKey,ossUrl,id},…]); pathSize gives a file's size as text ("45.200KB").
 */
class PhotoSelectActivity {

    fun pathSize(path: String): String {
        return FileUtils.getSize(path)
    }

    companion object photoselect {
        /** "成功" once every picture of the last compressAndUpload call is uploaded. */
        var flag = ""

        fun compressAndUpload(activity: WebViewActivity, paths: ArrayList<String>, webView: X5WebView?, webModel: WebModel) {
            // Reset first so that a previous batch's "成功" does not count for this one.
            flag = ""
            val lang = I18NUtils.parseToLangWithMoreLang(activity, SPStaticUtils.getString("morelang"))
            val progressBar = activity.findViewById<ProgressBar>(R.id.uploadProgressBar)
            // Null until that path's upload succeeds. With three paths, replies for 0 and 2 leave
            // [a, null, c], and only the reply for 1 completes it.
            val uploaded = arrayOfNulls<String>(paths.size)
            val disposable = CompositeDisposable()
            // Shared by all uploads of the batch, so the failure toast and reset happen once.
            var failed = false
            progressBar.visibility = View.VISIBLE
            paths.forEachIndexed { i, path ->
                Luban.with(activity).load(path).ignoreBy(100).setCompressListener(object : OnCompressListener {
                    override fun onStart() {}

                    override fun onSuccess(file: File) {
                        val body = file.asRequestBody("image/png".toMediaTypeOrNull())
                        val part = MultipartBody.Part.createFormData("multipartFile", file.name, body)
                        HttpsManager.authMode = 1
                        Observable.just(FaceUploadMap()).concatMap(FaceUploadFunction(lang, part))
                            .compose(RxHelper.observableIO2Main(activity))
                            .subscribe(object : BaseObserver<BaseModels<PictureModel>>(disposable) {
                                override fun onBaseNext(data: BaseModels<PictureModel>) {
                                    if (data.code != 200) {
                                        // A non-200 code takes the same path as a transport error.
                                        onBaseError(data.message)
                                        return
                                    }
                                    uploaded[i] = "{\"ossKey\":\"${data.datas?.ossKey}\",\"ossUrl\":\"${data.datas?.ossUrl}\",\"id\":\"${data.datas?.id}\"}"
                                    // True once the last empty slot is filled. With callback cb,
                                    // for example, the page then runs cb([{...},{...}]).
                                    if (uploaded.all { it != null }) {
                                        flag = "成功"
                                        HttpsManager.authMode = 0
                                        progressBar.visibility = View.GONE
                                        webView?.evaluateJavascript("${webModel.callback}([${uploaded.joinToString(",")}])") { }
                                    }
                                }

                                override fun onBaseError(message: String?) {
                                    // Later failures are silent, and the slot left empty means the
                                    // page callback does not run for this batch.
                                    if (!failed) {
                                        failed = true
                                        HttpsManager.authMode = 0
                                        progressBar.visibility = View.GONE
                                        ToastUtils.showLong("图片上传失败")
                                    }
                                }
                            })
                    }

                    // Not guarded by failed, so each compression error shows its own toast; its
                    // slot stays null as well.
                    override fun onError(e: Throwable) {
                        progressBar.visibility = View.GONE
                        ToastUtils.showLong("图片上传失败")
                    }
                }).launch()
            }
        }
    }
}
