/*
 * Lets a user who arrives with an area code and phone number request an SMS code, choose a
 * password, activate the account and log in. The send button first opens a slider captcha dialog.
 * Passing it calls sendCaptchaCode, which on a 200 reply disables the send button and runs a
 * 60-second countdown on the shared timer. The login button is enabled only while both the code
 * and password fields hold at least six characters. Tapping it posts the phone, code and password
 * as JSON, and a 200 reply leads to login, which saves credentials and tokens in SPStaticUtils and
 * finishes the activity.
 */
package com.meltatec.children.add

import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.LoginModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.InitData
import com.meltatec.children.utils.LanguageUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.utils.dialog.LoadingDialogUtil
import com.luozm.captcha.Captcha

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_verification_code_password.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONException

class VerificationCodeAndPasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created on the first successful send and restarted on later ones. onDestroy cancels it and
     * sets it to null, so no tick writes to the button after the screen is gone.
     */
    var timer: CountDownTimer? = null

    /**
     * Copied from the intent extras in initView and used in the SMS URL, the activation JSON and
     * the login username. Each stays an empty string if its extra is absent.
     */
    var areaCode = ""
    var phoneNo = ""

    override fun setLayoutId(): Int {
        return R.layout.activity_verification_code_password
    }

    override fun initView() {
        StatusBarUtil.setStatusBarColor(this, R.color.status_text)
        StatusBarUtil.setLightStatusBar(this, true, false)
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                // Only keys that are present are copied. The !! throws if either key is present
                // but getString returns null for it.
                for (key in bundle.keySet()) {

                    when (key) {
                        "areaCode" -> areaCode = bundle.getString("areaCode")!!
                        "phoneNo" -> phoneNo = bundle.getString("phoneNo")!!
                    }
                }
            }
        }


        vp_iv_back.setOnClickListener(this)
        iv_remove_phone.setOnClickListener(this)


        stb_send_sms.setOnClickListener(this)
        iv_password_yes.setOnClickListener(this)

        stb_login.setOnClickListener(this)

        // After each edit to the code field, the leading icon switches between the active and
        // inactive drawable, and the login button state is worked out again.
        et_code.addTextChangedListener(object : MyTextWatcher(et_code, 3, iv_remove_phone) {
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(text, start, before, count)
            }

            override fun afterTextChanged(e: Editable) {
                super.afterTextChanged(e)

                if (et_code.text.toString() != "" && et_code.text != null) {
                    //输入变蓝
                    val drawable = resources.getDrawable(R.drawable.ic_phonenumber_ac)
                    // Sizes the drawable to its own minimum width and height before it is set on
                    // the image view.
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    et_start_pic.setImageDrawable(drawable)
                } else {
                    //输入变灰
                    val drawable = resources.getDrawable(R.drawable.ic_phonenumber_de)
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                    et_start_pic.setImageDrawable(drawable)
                }
                // Uses the same six-character rule as the password watcher below, so a change to
                // the threshold must be made in both places. For example, code "12345" with
                // password "abcdef" leaves the button pale and disabled, and typing a sixth digit
                // enables it.
                if (et_code.text.toString().length >= 6 && et_password.text.toString().length >= 6)
                {
                    //让登录按钮点击
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.newblue_color))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.newblue_color))
                    stb_login.setEnabled(true)
                }
                else {
                    //让登录按钮不可点击
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setEnabled(false)
                }
            }
        })

        // Checks the rule in onTextChanged rather than afterTextChanged and does not call super,
        // so any base behaviour in MyTextWatcher.onTextChanged is skipped for this field.
        et_password.addTextChangedListener(object : MyTextWatcher(et_password, 1) {
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                if (et_code.text.toString().length >= 6 && et_password.text.toString().length >= 6) {
                    //让登录按钮点击
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.newblue_color))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.newblue_color))
                    stb_login.setEnabled(true)
                } else {
                    //让登录按钮不可点击
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setEnabled(false)
                }
            }
        })

    }

    /**
     * While false, each tap on the send button opens the captcha dialog before any SMS request.
     */
    var hasValidate = false
    override fun onClick(v: View) {
        when (v.id) {
            R.id.stb_login -> registerPhoneAndPassword()
            R.id.stb_send_sms -> {
                if (hasValidate) {

                } else {
                    showCaptchaView()
                }
            }
            R.id.iv_password_yes -> {
                // The selected state means the password is shown as plain text. Afterwards the
                // cursor is placed after the last character so typing continues at the end.
                iv_password_yes.isSelected = !iv_password_yes.isSelected
                if (iv_password_yes.isSelected) {
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    et_password.transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                et_password.setSelection(et_password.text.toString().length);
            }
            // Clearing the code also fires the code watcher, which sets the inactive icon and
            // disables the login button.
            R.id.iv_remove_phone -> {
                et_code.setText("")
                iv_remove_phone.visibility = View.GONE
            }

            R.id.vp_iv_back -> back()
        }
    }

    private fun back() {
        finish()
    }

    /**
     * Builds a new dialog and captcha view on every call. The SMS request is sent only from the
     * captcha's success callback.
     */
    private fun showCaptchaView() {
        val view = LayoutInflater.from(this).inflate(R.layout.include_captcha_view, null)
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(view)
        val captchaView = view.findViewById<Captcha>(R.id.captCha)
        val ivClose = view.findViewById<ImageView>(R.id.ic_close)
        ivClose.setOnClickListener {
            dialog.dismiss()
        }
        // The remaining-attempts toast in onFailed is maxFailedCount minus failCount, so with 3 it
        // reads 2 after the first miss and 1 after the second.
        captchaView.setMaxFailedCount(3)
        captchaView.setCaptchaListener(object : Captcha.CaptchaListener {
            // The dialog is dismissed before the SMS request starts. The returned strings go back
            // to the Captcha library.
            override fun onAccess(time: Long): String {
                dialog.dismiss()
                sendCaptchaCode()
                captchaView.reset(true)
                return "验证通过"
            }

            override fun onFailed(failCount: Int): String {
                // Picks one of twelve puzzle images at random so a retry shows a different
                // picture. The else branch is there because a when on an Int must be exhaustive.
                val resId = when ((1..12).random()) {
                    1 -> R.mipmap.captcha_1
                    2 -> R.mipmap.captcha_2
                    3 -> R.mipmap.captcha_3
                    4 -> R.mipmap.captcha_4
                    5 -> R.mipmap.captcha_5
                    6 -> R.mipmap.captcha_6
                    7 -> R.mipmap.captcha_7
                    8 -> R.mipmap.captcha_8
                    9 -> R.mipmap.captcha_9
                    10 -> R.mipmap.captcha_10
                    11 -> R.mipmap.captcha_11
                    12 -> R.mipmap.captcha_12
                    else -> R.mipmap.captcha_1
                }
                captchaView.setBitmap(resId)
                Toast.makeText(this@VerificationCodeAndPasswordActivity, "验证失败，您还有" + (captchaView.maxFailedCount - failCount) + "次机会", Toast.LENGTH_SHORT).show()
                captchaView.reset(false)
                return "验证失败"
            }

            // Only dismisses the dialog. Tapping send again builds a fresh captcha.
            override fun onMaxFailed(): String {
                Toast.makeText(this@VerificationCodeAndPasswordActivity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return "可以走了"
            }
        })
        // dialog.show() sits inside this null check, so the dialog appears only when it has a
        // window.
        val window = dialog.window
        if (window != null) {
            window.decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            window.setWindowAnimations(R.style.main_menu_animStyle)
            window.attributes = lp
            dialog.show()
        }
    }

    private fun sendCaptchaCode() {
        // The query string is built by interpolating the area code and phone number taken from the
        // intent.
        val paramsUrl = HttpsManager.API_HOST + "/odms/common/member/phonecodeNew?areaCode=$areaCode&mobile=$phoneNo"

        HttpsManager.getInstance().apiService.sendCaptchaCode(paramsUrl)
            .compose(RxHelper.observableIO2Main(this))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    if (200 == data.code) {
                        ToastUtils.showShort(R.string.errcode_success)
                        stb_send_sms.isEnabled = false
                        // The timer is created once and reused, so a later successful send
                        // restarts the same countdown of 60000 ms with 1000 ms ticks. Each tick
                        // shows whole seconds, e.g. 45300 ms left is shown as 45s.
                        if (timer == null) {
                            timer = object : CountDownTimer(1000 * 60, 1000) {
                                // Restores the resend label and re-enables the button, then calls
                                // cancel() on this same timer.
                                override fun onFinish() {
                                    stb_send_sms.text = resources.getString(R.string.login_resend_sms_code)
                                    stb_send_sms.isEnabled = true
                                    cancel()
                                }

                                override fun onTick(millisUntilFinished: Long) {
                                    stb_send_sms.text = (millisUntilFinished / 1000).toString() + "s"
                                }
                            }
                            timer!!.start()
                        } else {
                            timer!!.start()
                        }
                    } else {
                        ToastUtils.showShort(data.message)
                    }
                }

                override fun onBaseError(message: String?) {

                }

                // Transport errors show their localized message, while onException uses the debug
                // toast.
                override fun onError(e: Throwable) {
                    ToastUtils.showShort(e.localizedMessage)
                }

                override fun onException(reason: ExceptionReason?) {
                    ToastUtils.showShortDebug(reason.toString())
                }
            })
    }


    /**
     * Both values are trimmed, so leading and trailing spaces in the password are dropped for
     * activation and for the later login. The login button stays disabled during the request and
     * is re-enabled only on the failure paths.
     */
    private fun registerPhoneAndPassword() {
        val code = et_code.text.toString().trim()
        val pwd = et_password.text.toString().trim()
        val paramUrl = HttpsManager.API_HOST + "/odms/common/member/activate/saveNew"
        val language = LanguageUtils.getLanguage(QunYiApplication.getContext())
        val paramJson = GsonUtils.toJson(
            mapOf("areaCode" to areaCode, "code" to code, "phone" to phoneNo, "pwd" to pwd)
        )
        // Sends the map as a JSON body with an explicit UTF-8 charset.
        val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), paramJson)
        stb_login.isEnabled = false

        HttpsManager.getInstance().apiService.postUrl(language ,paramUrl, body)
            .compose(RxHelper.observableIO2Main(QunYiApplication.getContext()))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    if (data.code == 200) {
                        val mMap = data.datas as Map<*, *>
                        // The username has the form "local:<phone>:<areaCode>", e.g. phone 5551234
                        // and area code 86 give "local:5551234:86". The same trimmed password is
                        // used.
                        login("local:$phoneNo:$areaCode", pwd)
                        return
                    } else {
                        stb_login.isEnabled = true
                        ToastUtils.showShort(data.message)
                    }
                }

                override fun onBaseError(message: String?) {
                    stb_login.isEnabled = true
                    ToastUtils.showShort(message)
                }

            })
    }

    /**
     * Saves the raw username and password first, then runs an OAuth password grant. On success it
     * stores the session and finishes; on failure it maps the server error to a message.
     */
    fun login(username: String, password: String) {
        SPStaticUtils.put("name", username)//保存用户名邮箱
        SPStaticUtils.put("passw", password)//保存用户密码

        val context: Context  = this
        val returnLang = I18NUtils.parseToLangWithMoreLang(context, SPStaticUtils.getString("morelang"))
        val admin: String
        // substring(6) drops the six-character "local:" prefix, so "local:5551234:86" becomes
        // "5551234:86".
        admin = if (username.contains("local:")) {
            username.substring(6)
        } else {
            ""
        }

        HttpsManager.authMode = 0
        LoadingDialogUtil.getInstance().show(context)
        // Wraps a fresh HashMapNull so the grant_type, password, username and admin fields are
        // filled inside concatMap. The OAuth call made there receives the language parsed from
        // "morelang".
        Observable.just(
            object :
                HashMapNull() {
            }
            )
            .concatMap { params ->
                params["grant_type"] = "password"
                params["password"] = password
                params["username"] = username
                params["admin"] = admin
                HttpsManager.getInstance().apiService.oauthLogin(returnLang, params)
            }
            .compose(RxHelper.observableIO2Main(context))
            .subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
                // Stores the login flags and tokens. The password goes under the local or the
                // enterprise keys depending on login_type, and under neither for any other type.
                override fun onBaseNext(dataBean: LoginModel) {
                    InitData.init(this@VerificationCodeAndPasswordActivity)
                    SPStaticUtils.put(CommonVar.IS_LOGIN, true)
                    SPStaticUtils.put(CommonVar.IS_USERP_PASSWORD, true)
                    if (dataBean.login_type == "local") {
                        SPStaticUtils.put(CommonVar.USER_NAME, dataBean.login_name)
                        SPStaticUtils.put(CommonVar.USER_PASSWORD, password)
                    } else if (dataBean.login_type == "enterprise") {
                        SPStaticUtils.put(CommonVar.FIRM_USER_NAME, dataBean.login_name)
                        SPStaticUtils.put(CommonVar.FIRM_USER_PASSWORD, password)
                    }
                    SPStaticUtils.put(CommonVar.USER_ID, dataBean.user_id)
                    SPStaticUtils.put(CommonVar.LOGIN_TYPE, dataBean.login_type)
                    SPStaticUtils.put(CommonVar.ACCESS_TOKEN, dataBean.access_token)
                    SPStaticUtils.put(CommonVar.REFRESH_TOKEN, dataBean.refresh_token)
                    SPStaticUtils.put(CommonVar.EXPIRES_IN, dataBean.expires_in)
                    // expires_in is treated as seconds and turned into an absolute deadline in
                    // milliseconds, e.g. 7200 at time T gives T + 7200000.
                    val nextExpireTime = System.currentTimeMillis() + dataBean.expires_in * 1000
                    SPStaticUtils.put(CommonVar.EXPIRE_TIME, nextExpireTime)

                    InitData.loginToOrg(
                        context, dataBean.access_token, dataBean.refresh_token,
                        dataBean.user_id, dataBean.login_name, dataBean.login_type, dataBean.name, returnLang
                    )
                    finish()
                }

                // Both branches hide the loading dialog, and onComplete hides it on success. When
                // offline, only the network toast is shown. Otherwise the remembered-password
                // flags are cleared and the message is parsed as JSON. If parsing throws
                // JSONException, the raw message is shown and the method returns.
                override fun onBaseError(message: String?) {
                    if (!NetworkUtils.isConnected()) {
                        LoadingDialogUtil.getInstance().hide()
                        ToastUtils.showShort(R.string.please_open_the_network)
                    } else {
                        LoadingDialogUtil.getInstance().hide()
                        SPStaticUtils.put(CommonVar.IS_USERP_PASSWORD, false)
                        SPStaticUtils.put(CommonVar.IS_FIRM_USERP_PASSWORD, false)
                        val errorJson = try { GsonUtils.toJsonObject(message) } catch (e: JSONException) { ToastUtils.showShort(message); return }
                        val error = errorJson.getString("error")
                        // For invalid_grant or user_not_found, the toast and the tv_error reveal
                        // happen only while tv_error is not yet shown, so later failures of that
                        // kind stay silent. Error values not listed here show nothing.
                        if (error != null) {
                            when (error) {
                                "invalid_grant", "user_not_found" -> {
                                    val tvError = findViewById<TextView>(R.id.tv_error)
                                    if (!tvError.isShown) {
                                        ToastUtils.showShort(R.string.login_user_password_error)
                                        findViewById<View>(R.id.tv_error).visibility = View.VISIBLE
                                    }
                                }
                                "company_not_found" -> ToastUtils.showShort(R.string.enterprise_code_error)
                                "company_expired" -> ToastUtils.showShort(R.string.software_has_expired)
                                "company_unavailable" -> ToastUtils.showShort(R.string.software_is_disabled)
                            }
                        }
                    }
                }

                override fun onComplete() {
                    LoadingDialogUtil.getInstance().hide()
                }
            })
    }

    override fun initData() {

    }

    /**
     * Cancels any running countdown and clears the reference so no onTick or onFinish touches the
     * button after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }
}
