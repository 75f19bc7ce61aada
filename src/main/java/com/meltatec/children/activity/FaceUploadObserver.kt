/*
 * Handles the result of the face image upload. On code 200 it stores the returned ossKey, ossUrl
 * and id as a JSON string in HttpsManager.finalValue, shows success and finishes the activity.
 * Other codes toast the server message. Errors pick a toast from whether a message came back and
 * whether the network is connected. The progress bar is hidden after a response or an error.
 */
package com.meltatec.children.activity

import android.app.Activity
import android.view.View
import android.widget.ProgressBar
import com.meltatec.children.R
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.PictureModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.ToastUtils
import io.reactivex.disposables.CompositeDisposable

class FaceUploadObserver(
    private val context: Activity,
    private val uploadProgressBar: ProgressBar,
    private val compositeDisposable: CompositeDisposable,
    disposable: CompositeDisposable
) : BaseObserver<BaseModels<PictureModel>>(disposable) {
    override fun onBaseNext(data: BaseModels<PictureModel>) {
        if (data.code == 200) {
            // When datas is null, each field holds the text null, for example
            // {"ossKey":"null","ossUrl":"null","id":"null"}.
            HttpsManager.finalValue = "{\"ossKey\":\"${data.datas?.ossKey}\",\"ossUrl\":\"${data.datas?.ossUrl}\",\"id\":\"${data.datas?.id}\"}"
            ToastUtils.showLong(R.string.saveSuccess)
            context.finish()
        } else {
            ToastUtils.showLong("返回码非200${data.message}")
        }
        uploadProgressBar.visibility = View.GONE
    }

    override fun onBaseError(message: String?) {
        // Checks run in order. A message with no network reports the network, and a message with a
        // network reports a server error. With no message, the network is checked next, and if it
        // is connected a generic upload failure is shown.
        if (message != "" && message!= null && !NetworkUtils.isConnected()) {
            ToastUtils.showLong("网路状况太差，请检查网络后重试\n上传失败")
        } else if(message != "" && message!= null){
            ToastUtils.showLong("请求失败，服务器响应异常")
        } else if(!NetworkUtils.isConnected()){
            ToastUtils.showLong("网路状况太差，请检查网络后重试\n上传失败")
        } else {
            ToastUtils.showLong("图片上传失败")
        }
        uploadProgressBar.visibility = View.GONE
        // authMode is reset to 0 on error and on completion alike.
        HttpsManager.authMode = 0
    }

    override fun onComplete() {
        // Cleanup runs only when the flag equals 成功. It hides the bar, blanks the three ids that
        // FaceUploadFunction reads, and clear() disposes every subscription in
        // compositeDisposable.
        if (PhotoSelectActivity.photoselect.flag == "成功") {
            uploadProgressBar.visibility = View.GONE
            ToastUtils.showLong("上传成功")
            SPStaticUtils.put("orgId", "")
            SPStaticUtils.put("appCode", "")
            SPStaticUtils.put("memberId", "")
            compositeDisposable.clear()
        }
        HttpsManager.authMode = 0
    }
}
