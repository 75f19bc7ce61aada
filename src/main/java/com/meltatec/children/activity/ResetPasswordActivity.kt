/*
 * Drives a forgot-password screen that lets the user request an SMS code and set a new password
 * for a phone number. The flow runs in this order: initView wires the views and loads the country
 * list, the send button checks the phone and opens a slider captcha, a passed captcha calls
 * sendCode and starts a 60-second resend countdown, and the submit button checks the fields and
 * calls modifyPassword. Both requests send the phone number normalized into etPhone and the area
 * code read from the select_phone_number label without its plus sign. The field watchers and the
 * click handler share tv_norm_content as the message line, and isPsStyle as its error state.
 */
package com.meltatec.children.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.meltatec.children.R
import com.meltatec.children.add.CountryCodeModel
import com.meltatec.children.add.KeyboardUtils
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.RegexUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.StateButton
import com.luozm.captcha.Captcha

import io.reactivex.Observable

import org.json.JSONException

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created on the first successful code request and started again on later ones; onDestroy
     * cancels it and sets it back to null.
     */
    var timer: CountDownTimer? = null
    /**
     * Tracks whether the new-password field currently shows plain text; each eye-icon click flips
     * it.
     */
    var isOpenEye: Boolean = false
    /**
     * Normalized phone number, set by the send and submit clicks before validation; sendCode and
     * modifyPassword read it later, so it must hold a checked value before either runs.
     */
    var etPhone: String = ""
    /**
     * True while tv_norm_content shows the password-strength error with its icon; cleared by
     * checkLoginBtnEnable and by a password that passes the strength check.
     */
    var isPsStyle: Boolean = false
    /**
     * Filled by getCountryCode as three parallel lists: the same index in each list belongs to the
     * same country from the response.
     */
    val countryCodeSum = arrayListOf<String>()
    val countryNameSum = arrayListOf<String>()
    val countryPhoneLenSum = arrayListOf<Int>()


    override fun setLayoutId(): Int = R.layout.activity_reset_or_change_password

    override fun initData() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Shows the saved area-code choice, or "+86" when nothing has been saved yet.
        findViewById<TextView>(R.id.select_phone_number).text = SPStaticUtils.getString(CommonVar.MOBILE_NUMBER_SELECTION, "+86")

        val extraPhone = intent.getStringExtra("phone")
        // Copies the "phone" extra into the field only when the field is empty; a missing extra
        // leaves the field empty.
        if (findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim().isEmpty()) {
            findViewById<AppCompatEditText>(R.id.et_phone).setText(extraPhone)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun initView() {
        StatusBarUtil.setStatusBarColor(this, R.color.status_text)
        StatusBarUtil.setLightStatusBar(this, true, false)

        //忘记密码，所以这里设置资源
        val spannableStringBuilder = SpannableStringBuilder()
        //设置文字
        spannableStringBuilder.append(StringUtils.getString(R.string.login_account_login))
            .append(StringUtils.getString(R.string.login_go_login))
        //设置部分文字颜色
        val fcsGray = ForegroundColorSpan(ContextCompat.getColor(this, R.color.zcccccc))
        // Grays only the first string, from index 0 to its length. SPAN_EXCLUSIVE_INCLUSIVE also
        // extends the gray to text inserted at its end, while the second string keeps the default
        // color.
        spannableStringBuilder.setSpan(
            fcsGray,
            0,
            StringUtils.getString(R.string.login_account_login).length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE

        )
        findViewById<TextView>(R.id.tv_return_login).text = spannableStringBuilder
        findViewById<TextView>(R.id.tv_return_login).setOnClickListener(this)

        findViewById<StateButton>(R.id.stb_send_sms).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_login).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_password_yes).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_remove_phone).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<TextView>(R.id.select_phone_number).setOnClickListener(this)
        findViewById<ImageView>(R.id.rp_select_pic).setOnClickListener(this)

        // Each of the three watchers calls checkLoginBtnEnable after every edit, so the submit
        // button state and the message line follow the latest input.
        findViewById<AppCompatEditText>(R.id.et_phone).addTextChangedListener(
            object : MyTextWatcher(findViewById<AppCompatEditText>(R.id.et_phone), 5, findViewById<ImageView>(R.id.iv_remove_phone)) {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    checkLoginBtnEnable()
                }
            }
        )

        findViewById<AppCompatEditText>(R.id.et_sms_code).addTextChangedListener(
            object : MyTextWatcher(findViewById<AppCompatEditText>(R.id.et_sms_code), 3) {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    checkLoginBtnEnable()
                }
            }
        )

        findViewById<AppCompatEditText>(R.id.et_set_new_password).addTextChangedListener(
            object : MyTextWatcher(findViewById<AppCompatEditText>(R.id.et_set_new_password), 3) {
                override fun afterTextChanged(s: Editable) {
                    super.afterTextChanged(s)
                    checkLoginBtnEnable()
                }
            }
        )

        // Loads the country list once per screen setup; failures only reset authMode or show a
        // toast.
        getCountryCode()

    }


    /**
     * Resets the message line to the gray password rule and clears isPsStyle on every edit, then
     * enables submit only when all three field checks pass. For example, phone "138", code "1234"
     * and password "abc123" enable it, but code "123" disables it. The SMS code length is not
     * trimmed, while the phone and password are trimmed.
     */
    private fun checkLoginBtnEnable() {
        findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zcccccc))
        findViewById<TextView>(R.id.tv_norm_content).text = StringUtils.getString(R.string.login_password_norm_content)
        isPsStyle = false
        // phone entered, sms code at least 4 characters and password at least 6 characters
        if (findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim().isNotEmpty()
            && findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().length >= 4
            && findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().trim().length >= 6
        ) {
            findViewById<StateButton>(R.id.stb_login).setNormalBackgroundColor(resources.getColor(R.color.newblue_color))
            findViewById<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.newblue_color))
            findViewById<StateButton>(R.id.stb_login).setEnabled(true)
        } else {
            findViewById<StateButton>(R.id.stb_login).setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
            findViewById<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
            findViewById<StateButton>(R.id.stb_login).setEnabled(false)
        }
    }

    /**
     * Appends a space to the password rule text and puts the ic_error drawable over that single
     * space through an ImageSpan.
     */
    private fun passwordStyle() {
        val spannableString = SpannableString(StringUtils.getString(R.string.login_password_norm_content) + " ")
        val pic = ContextCompat.getDrawable(
            this,
            R.drawable.ic_error
        )
        // An ImageSpan needs drawable bounds set to draw at the drawable's natural size.
        pic?.setBounds(0, 0, pic.intrinsicWidth, pic.intrinsicHeight)
        val imageSpan = ImageSpan(pic!!)
        //设置起始点，结束点
        spannableString.setSpan(
            imageSpan, findViewById<TextView>(R.id.tv_norm_content).text.length,
            findViewById<TextView>(R.id.tv_norm_content).text.length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this, R.color.zfc3d3d))
        findViewById<TextView>(R.id.tv_norm_content).text = spannableString

    }



    @SuppressLint("NonConstantResourceId")
    override fun onClick(v: View) {
        when (v.id) {
            // Clears the phone field and hides the clear icon right away, without waiting for the
            // watcher.
            R.id.iv_remove_phone -> {
                findViewById<AppCompatEditText>(R.id.et_phone).setText("")
                findViewById<ImageView>(R.id.iv_remove_phone).visibility = View.GONE
            }

            R.id.iv_password_yes -> {
                // Switches between showing the password as plain text and masking it. The icon's
                // selected state mirrors isOpenEye so the drawable can reflect it.
                if (!isOpenEye) {
                    isOpenEye = true
                    findViewById<ImageView>(R.id.iv_password_yes).setSelected(true)
                    findViewById<AppCompatEditText>(R.id.et_set_new_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    isOpenEye = false
                    findViewById<ImageView>(R.id.iv_password_yes).setSelected(false)
                    findViewById<AppCompatEditText>(R.id.et_set_new_password).transformationMethod =
                        PasswordTransformationMethod.getInstance()
                }
                // Changing the transformation method moves the cursor, so it is placed back at the
                // end of the text.
                findViewById<AppCompatEditText>(R.id.et_set_new_password).setSelection(findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().length)
            }


            R.id.tv_return_login -> finish()
            R.id.stb_login -> {
                // Runs the checks in order: phone format, then a non-empty SMS code, then the
                // password. The first failure stops the submit, and modifyPassword runs only when
                // all of them pass.
                etPhone = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                // getPhoneNumber normalizes the trimmed input before isMobileExact checks it, and
                // the normalized value stays in etPhone for modifyPassword.
                etPhone = RegexUtils.getPhoneNumber(etPhone)
                if (StringUtils.isEmpty(etPhone) || !RegexUtils.isMobileExact(etPhone)) {
                    ToastUtils.showShort("请输入正确手机号")
                    return
                }

                val newPassword = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString()
                if (findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().isEmpty()) {
                    ToastUtils.showShort(R.string.login_please_sms_code)
                    return
                }

                if (StringUtils.isEmpty(newPassword)) {
                    findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zfc3d3d))
                    findViewById<TextView>(R.id.tv_norm_content).setText(R.string.login_please_new_password)
                    return
                } else if (RegexUtils.isPasswordTwoStrengthen(newPassword)) {
                    findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zcccccc))
                    findViewById<TextView>(R.id.tv_norm_content).text = StringUtils.getString(R.string.login_password_norm_content)
                    isPsStyle = false

                    modifyPassword()

                } else {
                    // isPsStyle keeps the error-icon style from being rebuilt on repeated clicks.
                    // A password that passes the strength check, or any edit of a field, clears it.
                    if (!isPsStyle) {
                        passwordStyle()
                        isPsStyle = true
                    }
                }

            }
            R.id.stb_send_sms -> {
                // Uses the same phone normalization as submit, but shows a failure in
                // tv_norm_content rather than a toast. On success, the captcha must pass before
                // sendCode runs.
                etPhone = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                etPhone = RegexUtils.getPhoneNumber(etPhone)
                if (StringUtils.isEmpty(etPhone) || !RegexUtils.isMobileExact(etPhone)) {
                    val content = "请输入正确手机号"
                    findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zfc3d3d))
                    findViewById<TextView>(R.id.tv_norm_content).text = content
                    return
                }
                showCaptchaView()
            }
            R.id.iv_back -> {
                finish()
            }
        }
    }

    /**
     * 获取国家列表
     */
    private fun getCountryCode() {
        // Without a network connection, it shows a toast and makes no request, which leaves the
        // country lists empty.
        if (NetworkUtils.isConnected()) {
            // HttpsManager.authMode is set to 2 for this request and set back to 0 on both success
            // and error.
            HttpsManager.authMode = 2
            // concatMap turns the single placeholder map into the country-code API call. The
            // incoming map is not used.
            Observable.just(HashMapNull())
                .concatMap { hashMapNull: HashMapNull? ->
                    val apiUrl = HttpsManager.COUNTRY_CODE
                    HttpsManager.getInstance().apiService.getCountryCodeInfo(apiUrl)
                }
                .compose(
                    RxHelper.observableIO2Main(
                        this
                    )
                ).subscribe(object : BaseObserver<String?>(
                    compositeDisposable
                ) {
                    // The response is read at three levels: the top-level "code" must be the
                    // string "200", then "resultData" is parsed as a JSON string, and its "list"
                    // array holds the entries. Each entry becomes a CountryCodeModel whose code,
                    // name and phone length are appended at the same index of the three lists.
                    override fun onBaseNext(data: String?) {
                        HttpsManager.authMode = 0
                        try {
                            val code =
                                GsonUtils.toJsonObject(data).getString("code")
                            if ("200" == code) {
                                val gson = Gson()
                                val resultJson =
                                    GsonUtils.toJsonObject(data).getString("resultData")
                                val jsonArray =
                                    JsonParser().parse(
                                        GsonUtils.toJsonObject(resultJson).getString("list")
                                    ).asJsonArray
                                for (country in jsonArray) {
                                    val model =
                                        gson.fromJson(country, CountryCodeModel::class.java)
                                    countryCodeSum.add(model.countryCode)
                                    countryNameSum.add(model.countryName)
                                    countryPhoneLenSum.add(model.phoneLength)
                                }
                            } else {
                                // On a non-200 code, the toast shows the raw code value rather
                                // than a message.
                                ToastUtils.showShort(GsonUtils.toJsonObject(data).getString("code"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onBaseError(message: String?) {
                        HttpsManager.authMode = 0
                    }
                })
        } else {
            ToastUtils.showShort(resources.getString(R.string.string_country_code))
        }
    }

    /**
     * 发送短信验证码
     */
    fun sendCode() {
        // The language value comes from the stored "morelang" preference and is sent with the
        // request.
        val lang = I18NUtils.parseToLangWithMoreLang(this, SPStaticUtils.getString("morelang"))

        // Drops the plus sign from the label, so "+86" is sent as areaCode "86".
        val areaCode = findViewById<TextView>(R.id.select_phone_number).text.toString().replace("+", "")
        val phone = etPhone
        val URL = HttpsManager.API_HOST + "/usercenter/authenticate/phonecodeNew"
        // An anonymous HashMapNull subclass is filled inside concatMap with the area code, phone
        // and type "0", then posted to the phonecodeNew endpoint.
        Observable.just(object : HashMapNull() {})
            .concatMap { hashMapNull: HashMapNull ->
                hashMapNull.put("areaCode", areaCode)
                hashMapNull.put("phone", phone)
                hashMapNull.put("type", "0")
                HttpsManager.getInstance().apiService.resetMessageCode(URL, lang, hashMapNull)
            }
            .compose(
                RxHelper.observableIO2Main(
                    this
                )
            )
            .subscribe(object : BaseObserver<BaseModels<Any>>(
                compositeDisposable
            ) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    // On code 200, it disables the send button and runs the countdown. Any other
                    // code shows the server message and leaves the button enabled.
                    if (200 == data.code) {
                        ToastUtils.showShort(R.string.errcode_success)
                        findViewById<StateButton>(R.id.stb_send_sms).setEnabled(false)
                        if (timer == null) {
                            // Counts down 60 seconds in 1-second ticks. For example, 59000 ms
                            // remaining shows "59s" on the button.
                            timer = object : CountDownTimer(60000, 1000) {
                                override fun onTick(millisUntilFinished: Long) {
                                    findViewById<StateButton>(R.id.stb_send_sms).setText((millisUntilFinished / 1000).toString() + "s")
                                }

                                // On finish, it restores the resend label and enables the button
                                // again.
                                override fun onFinish() {
                                    findViewById<StateButton>(R.id.stb_send_sms).setText(
                                        resources.getString(R.string.login_resend_sms_code)
                                    )
                                    findViewById<StateButton>(R.id.stb_send_sms).setEnabled(true)
                                    cancel()
                                }
                            }
                            (timer as CountDownTimer).start()
                        } else {
                            // Later successful requests restart the existing timer instead of
                            // creating a new one.
                            timer!!.start()
                        }
                    } else {
                        ToastUtils.showShort(data.message)
                    }
                }

                override fun onBaseError(message: String?) {}
            })
    }

    /**
     * Builds the captcha dialog from include_captcha_view each time the send button passes
     * validation. The dialog is shown only when it has a window.
     */
    private fun showCaptchaView() {
        val mView = LayoutInflater.from(this).inflate(R.layout.include_captcha_view, null)

        val captDialog = Dialog(this, R.style.DialogTheme)
        captDialog.setContentView(mView)
        val captchaView = mView.findViewById<Captcha>(R.id.captCha)
        val closeCapt = mView.findViewById<ImageView>(R.id.ic_close)

        // 点击关闭弹窗
        closeCapt.setOnClickListener {
            captDialog.dismiss()
        }
        // With a limit of 3, the listener reports remaining chances as 3 minus the failure count,
        // for example 2 after the first failure.
        captchaView.maxFailedCount = 3
        captchaView.setCaptchaListener(object : Captcha.CaptchaListener {
            // A passed slide closes the dialog, sends the SMS request, and resets the captcha
            // view.
            override fun onAccess(time: Long): String {
                //验证成功
                captDialog.dismiss()
                sendCode()
                captchaView.reset(true)
                return "验证通过"
            }

            override fun onFailed(failCount: Int): String {
                //验证失败
                val random = (1..12).random()
                val resId = when (random) {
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
                Toast.makeText(
                    this@ResetPasswordActivity,
                    "验证失败，您还有" + (captchaView.getMaxFailedCount() - failCount) + "次机会",
                    Toast.LENGTH_SHORT
                ).show()

                // The false argument to reset differs from the true passed after a passed slide.
                captchaView.reset(false)
                return "验证失败"
            }

            // When the failure limit is reached, this shows a toast and closes the dialog; it
            // makes no request.
            override fun onMaxFailed(): String {
                //超过失败次数
                Toast.makeText(this@ResetPasswordActivity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
                captDialog.dismiss()
                return "可以走了"
            }
        })

        val dlgWindow = captDialog.window
        if (dlgWindow != null) {
            // Removes the decor padding so the MATCH_PARENT width fills the screen. The edited
            // attributes must be assigned back to the window to take effect.
            dlgWindow.decorView.setPadding(0, 0, 0, 0)

            val layoutParams = dlgWindow.attributes
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER
            dlgWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dlgWindow.attributes = layoutParams

            captDialog.show()
        }
    }



    /**
     * Hides the keyboard, then posts phone, area code, trimmed SMS code and trimmed new password
     * to forgotPasswordNew. It relies on etPhone set and checked by the submit click just before.
     */
    private fun modifyPassword() {
        KeyboardUtils.hideSoftInput(this)
        val lang = I18NUtils.parseToLangWithMoreLang(this, SPStaticUtils.getString("morelang"))
        val areaCode = findViewById<TextView>(R.id.select_phone_number).text.toString().replace("+", "")

        val URL = HttpsManager.API_HOST + "/usercenter/authenticate/forgotPasswordNew"
        Observable.just(object : HashMapNull() {})
            .concatMap { hashMapNull: HashMapNull ->
                hashMapNull.put("phone", etPhone)
                hashMapNull.put("areaCode", areaCode)
                hashMapNull.put("phoneCode", findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim())
                hashMapNull.put("newPwd", findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().trim())

                HttpsManager.getInstance().apiService.postForgotPassword(URL, lang, hashMapNull)
            }
            .compose(
                RxHelper.observableIO2Main(
                    this
                )
            )
            .subscribe(object : BaseObserver<BaseModels<Any>>(
                compositeDisposable
            ) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    // Success shows a toast and closes the screen. Any other code puts the server
                    // message into tv_norm_content in the zfc3d3d color.
                    if (data.code == 200) {
                        ToastUtils.showShort(resources.getText(R.string.login_reset_password_success))
                        finish()
                    } else {
                        findViewById<TextView>(R.id.tv_norm_content).text = data.message
                        findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zfc3d3d))
                    }
                }

                override fun onBaseError(message: String?) {}
            })
    }


    /**
     * Cancels a running countdown so its callbacks do not update the send button after the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }


}
