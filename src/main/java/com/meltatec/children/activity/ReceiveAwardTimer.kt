/*
 * Waits out a countdown and, when it finishes, sends the award request built from awardUrl and
 * awardBody. Ticks are ignored, and the response goes to a ReceiveAwardFinishObserver that shares
 * the activity's composite disposable.
 */
package com.meltatec.children.activity

import android.os.CountDownTimer
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import okhttp3.RequestBody

class ReceiveAwardTimer//毫秒， 毫秒
    (internal val webViewActivity: WebViewActivity, internal val awardUrl: String, internal val awardBody: RequestBody, internal val webModel: WebModel, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(l: Long) {

    }

    override fun onFinish() {
        cancel()
        // authMode is shared static state on HttpsManager, so it is set before the request is
        // created and stays at 1 for later requests.
        HttpsManager.authMode = 1
        HttpsManager.getInstance().apiService.receiveAward(HttpsManager.lang, awardUrl, awardBody)
                .compose(RxHelper.observableIO2Main<BaseModels<Any>>(webViewActivity))
                .subscribe(ReceiveAwardFinishObserver(this, webViewActivity.getCompositeDisposable()))
    }
}
