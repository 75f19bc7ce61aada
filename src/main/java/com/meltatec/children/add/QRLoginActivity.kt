/*
 * Confirmation page for a login code scanned inside the app. The confirm button sends the code
 * from the QR_CODE_RESULT intent extra to qrLoginConfirm, while the cancel text and the exit icon
 * only finish the activity. HttpsManager.authMode is a shared flag that is set to 1 for this
 * request and reset to 0 in each of the four callbacks.
 */
package com.meltatec.children.add

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.ToastUtils

/**
 * description :app内部扫一扫登录确认页面
 */
class QRLoginActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_qr_login
    }

    override fun initData() {

    }

    override fun initView() {
        val activity = this
        StatusBarUtil.setStatusBarColor(
            activity,
            R.color.status_text
        )
        StatusBarUtil.setLightStatusBar(activity, true, false)
        findViewById<Button>(R.id.qr_login_confirm).setOnClickListener(object :
            View.OnClickListener{

            override fun onClick(view: View?) {
                doLogin()
            }

        })
        findViewById<TextView>(R.id.qr_login_cancel).setOnClickListener(object :
            View.OnClickListener{
            override fun onClick(view: View?) {
                exit()
            }

        })
        findViewById<ImageView>(R.id.qr_login_exit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                exit()
            }

        })
    }

    private fun doLogin() {
        // If the extra is missing, the click does nothing and no request is sent.
        intent.extras?.getString(CommonVar.QR_CODE_RESULT)?.let {
            // authMode is global state on HttpsManager. It is set before the call and cleared
            // again whether the response succeeds, reports an error or throws.
            HttpsManager.authMode = 1
            HttpsManager.getInstance().apiService.qrLoginConfirm(it)
                .compose(RxHelper.observableIO2Main(this))
                .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                    override fun onBaseNext(data: BaseModels<Any>) {
                        HttpsManager.authMode = 0
                        // Only code 200 counts as success. The matching toast is shown in both
                        // cases, and the page then closes.
                        if (data.code == 200) {
                            ToastUtils.showShort(resources.getString(R.string.login_success))
                        } else {
                            ToastUtils.showShort(resources.getString(R.string.login_failure))
                        }
                        exit()
                    }

                    // The error paths only show the failure toast and leave the page open, so the
                    // confirm button can be pressed again.
                    override fun onBaseError(message: String?) {
                        HttpsManager.authMode = 0
                        ToastUtils.showShort(resources.getString(R.string.login_failure))
                    }

                    override fun onError(e: Throwable) {
                        HttpsManager.authMode = 0
                        ToastUtils.showShort(resources.getString(R.string.login_failure))
                    }

                    override fun onException(reason: BaseObserver.ExceptionReason?) {
                        HttpsManager.authMode = 0
                        ToastUtils.showShort(resources.getString(R.string.login_failure))
                    }


                })
        }
    }

    /**
     * Shared by both close controls and by the success path after any server response.
     */
    fun exit(){
        finish()
    }
}
