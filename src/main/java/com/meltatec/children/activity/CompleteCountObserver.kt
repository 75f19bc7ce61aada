/*
 * Handles the response to a request made for WebViewActivity. A code of 200 passes webModel to
 * receiveAward with 0. Any other code, an error or an exception resets HttpsManager.authMode and
 * shows a toast with the server message, the error's localized message or the reason text.
 */
package com.meltatec.children.activity

import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.ToastUtils
import io.reactivex.disposables.CompositeDisposable

class CompleteCountObserver(private val activity: WebViewActivity,private val webModel: WebModel, disposable: CompositeDisposable) : BaseObserver<BaseModels<Any>>(disposable) {
    override fun onBaseNext(data: BaseModels<Any>) {
         // Only code 200 goes on to receiveAward; every failure path resets HttpsManager.authMode to
         // 0.
         if(200 == data.code){
             // authMode is not changed on this path.
             activity.receiveAward(webModel,0)
         }else{
             HttpsManager.authMode=0
             ToastUtils.showShort(data.message)
         }
    }

    override fun onError(e: Throwable) {
        HttpsManager.authMode=0
        ToastUtils.showShort(e.localizedMessage)
    }

    override fun onException(reason: ExceptionReason) {
        HttpsManager.authMode=0
        ToastUtils.showShort( reason.toString() )
    }

    /**
     * Resets authMode without showing any message.
     */
    override fun onBaseError(message: String?) {
        HttpsManager.authMode=0
    }
}
