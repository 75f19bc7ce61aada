/*
 * Runs a password reset screen for a phone number passed in the launching intent. The number is
 * shown formatted and read-only, and the user first requests an SMS code. A server reply with code
 * 200 starts a countdown that locks the send button. The user then submits the code and a new
 * password that must pass a local strength check; on success the screen posts a MessageEvent and
 * closes. etPhone is shared by initView, the send handler and both requests, and each request
 * strips the displayed formatting through RegexUtils.getPhoneNumber before sending.
 */
package com.meltatec.android.activity

import android.text.Spannable
import android.text.SpannableString
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ImageSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.MessageEvent
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.RegexUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.StateButton

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

class ChangePasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * Phone number used by both requests; it becomes null when the intent has no extras or no
     * "phone" entry, and is overwritten from the on-screen field whenever the send button is
     * pressed.
     */
    var etPhone: String? = ""

    override fun setLayoutId(): Int = R.layout.activity_reset_or_change_password

    override fun initView() {
        val bundle = intent.extras
        etPhone = bundle?.getString("phone")
        findViewById<View>(R.id.view1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_return_login).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_send_sms).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_login).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_password_yes).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_remove_phone).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

        // The field gets the display-formatted number and is then made non-focusable, so the user
        // cannot type in it; the clear button can still empty it.
        findViewById<AppCompatEditText>(R.id.et_phone)
            .setText(RegexUtils.setPhoneStyle(etPhone))
        findViewById<AppCompatEditText>(R.id.et_phone)
            .addTextChangedListener(object : MyTextWatcher(findViewById<AppCompatEditText>(R.id.et_phone), 5) {})
        findViewById<AppCompatEditText>(R.id.et_phone).isFocusable = false
        findViewById<AppCompatEditText>(R.id.et_phone).isFocusableInTouchMode = false

        // Retry sends nothing again; it only hides the no-network panel, and only once a
        // connection is reported, so the user must press send or submit again.
        findViewById<StateButton>(R.id.stb_retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!NetworkUtils.isConnected()) {
                    ToastUtils.showShort(R.string.please_open_the_network)
                    return
                }
                findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.GONE
            }
        })

    }

    /**
     * True while the new password is shown as plain text; each press of iv_password_yes flips it
     * together with the icon's selected state.
     */
    var isOpenEye = false

    override fun initData() {
    }

    /**
     * Set once the red warning style has been applied, so repeated weak submissions neither
     * rebuild the span nor toast again; a password that passes resets it.
     */
    var isPsStyle = false
    private fun passwordStyle() {
        // The trailing space is a placeholder character that the error icon span replaces.
        val spanned = SpannableString(StringUtils.getString(R.string.login_password_norm_content)+" ")
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_error)
        drawable!!.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val imageSpan = ImageSpan(drawable)
        // The span index comes from the TextView's current text rather than from spanned. This
        // places the icon on the appended space only while the view still holds the plain norm
        // text. For example, a 20-character text gives the span range 20..21.
        spanned.setSpan(imageSpan, findViewById<TextView>(R.id.tv_norm_content).text.toString().length, findViewById<TextView>(R.id.tv_norm_content).text.toString().length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this,R.color.zfc3d3d))
        findViewById<TextView>(R.id.tv_norm_content).text = spanned
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_remove_phone -> {
                findViewById<AppCompatEditText>(R.id.et_phone).setText("")
                findViewById<ImageView>(R.id.iv_remove_phone).visibility = View.GONE
            }
            R.id.iv_back,
            R.id.tv_return_login -> {
                finish()
            }
            R.id.iv_password_yes -> {
                if (!isOpenEye) {
                    isOpenEye = true
                    findViewById<ImageView>(R.id.iv_password_yes).isSelected = true
                    findViewById<AppCompatEditText>(R.id.et_set_new_password)
                        .transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    isOpenEye = false
                    findViewById<ImageView>(R.id.iv_password_yes).isSelected = false
                    findViewById<AppCompatEditText>(R.id.et_set_new_password)
                        .transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Puts the cursor after the last character of the password once its display mode
                // has been switched.
                findViewById<AppCompatEditText>(R.id.et_set_new_password).setSelection(findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().length)
            }
            R.id.stb_send_sms -> {
                // The text is re-read from the field, so it is empty after the clear button was
                // used, and then only the toast is shown.
                etPhone = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                if (!StringUtils.isEmpty(etPhone)) {
                    //发送验证码
                    sendCode()
                } else {
                    ToastUtils.showShort("请输入正确手机号")
                }
            }
            R.id.stb_login -> {
                val psStr = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString()
                // Checks run in this order: the SMS code must be non-empty, then the password must
                // be non-empty, and then it must pass isPasswordTwoStrengthen; only the last one
                // leads to a request.
                if (findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().isEmpty()){
                    ToastUtils.showShort(R.string.login_please_sms_code)
                }else if (!StringUtils.isEmpty(psStr)) {
                    if (RegexUtils.isPasswordTwoStrengthen(psStr)) {
                        // A passing password restores the grey, icon-free norm text before the
                        // request is sent.
                        findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this,R.color.zcccccc))
                        findViewById<TextView>(R.id.tv_norm_content).text = StringUtils.getString(R.string.login_password_norm_content)
                        isPsStyle = false
                        modifyPassword()
                    } else {
                        if (!isPsStyle) {
                            passwordStyle()
                            ToastUtils.showShort(R.string.login_toast_new_password)
                            isPsStyle = true
                        }

                    }
                } else {
                    ToastUtils.showShort(R.string.login_please_new_password)
                }

            }
        }
    }

    /**
     * Counts down on the send button. interval emits 0, 1, 2… starting at once and then every
     * second. take(59) keeps 0..58, and map turns these into 60 down to 2, so the button shows 60
     * through 2. After that onComplete re-enables it and restores its label.
     */
    fun startTime() {
        Observable.interval(0, 1, TimeUnit.SECONDS)//设置0延迟，每隔一秒发送一条数据，
            .take(59)//设置循环总时间
            .map { 60 - it } //循环一次减一
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                findViewById<StateButton>(R.id.stb_send_sms).isEnabled = false
            }
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                    findViewById<StateButton>(R.id.stb_send_sms).isEnabled = true
                    findViewById<StateButton>(R.id.stb_send_sms).text =
                        StringUtils.getString(R.string.login_send_sms_code)
                }

                override fun onSubscribe(d: Disposable) {
                    // Registering the subscription in compositeDisposable lets it be disposed
                    // along with the screen's other subscriptions.
                    compositeDisposable.addAll(d)
                }

                override fun onNext(t: Long) {
                    findViewById<StateButton>(R.id.stb_send_sms).text = t.toString()
                }

                // Errors are ignored, so in that case the button would stay disabled.
                override fun onError(e: Throwable) {
                }
            })
    }

    fun sendCode() {
        // The request language is derived from the "morelang" value stored in SPStaticUtils.
        val lang = I18NUtils.parseToLangWithMoreLang(this,SPStaticUtils.getString("morelang"))
        val apiService = HttpsManager.getInstance().apiService
        apiService.getSendCode(lang, RegexUtils.getPhoneNumber(etPhone))
            .compose(RxHelper.observableIO2Main(this))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    // The countdown only starts on code 200, but the server message is toasted in
                    // every case.
                    if (data.code == 200) {
                        startTime()
                    }
                    ToastUtils.showShort(data.message)
                }

                override fun onBaseError(message:String) {
                    // The no-network panel appears only when the failure coincides with no
                    // connection; other errors show nothing here.
                    if (!NetworkUtils.isConnected()){
                        findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                    }
                }

            })
    }

    fun modifyPassword() {
        val lang = I18NUtils.parseToLangWithMoreLang(this,SPStaticUtils.getString("morelang"))
        // A fresh HashMapNull is wrapped in an Observable so that concatMap can fill it and switch
        // to the password request inside one chain.
        Observable.just(object : HashMapNull() {

        })
            .concatMap { t ->
                t["phone"] = RegexUtils.getPhoneNumber(etPhone)
                // The SMS code and new password are trimmed here, whereas the strength check in
                // onClick saw the untrimmed password.
                t["phoneCode"] = findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim()
                t["newPwd"] = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().trim()
                val apiService = HttpsManager.getInstance().apiService
                apiService.setNewPassword(lang, t)
            }
            .compose(RxHelper.observableIO2Main(this))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    if (data.code == 200) {
                        ToastUtils.showShort("修改成功，请重新登录")
                        // MessageEvent(200) is posted on the default EventBus so its subscribers
                        // can react to the successful change; the screen then finishes.
                        EventBus.getDefault().post(MessageEvent(200))
                        finish()
                    }else{
                        // On any other code the server message is toasted and the screen stays
                        // open for another attempt.
                        ToastUtils.showShort(data.message)
                    }
                }

                override fun onBaseError(message:String) {
                    // Same rule as in sendCode: the panel is shown only when the connection is
                    // down.
                    if (!NetworkUtils.isConnected()){
                        findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                    }
                }

            })
    }
}
