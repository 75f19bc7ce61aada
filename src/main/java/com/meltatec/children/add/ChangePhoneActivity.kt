/*
 * Lets a user replace their account phone number and sign in again with it. On start it loads
 * country dialing codes into three lists that are filled together. It reads the chosen area code
 * from preferences each time the screen resumes. Requesting an SMS code first needs a slider
 * captcha; a passed captcha calls sendCode, and a 200 reply starts a resend countdown. Submitting
 * sends area code, phone, SMS code and stored user id; on success it clears every activity and
 * opens LoginActivity. HttpsManager.authMode is shared request state and is set before each call.
 */
package com.meltatec.children.add

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.activity.LoginActivity
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.LanguageUtils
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
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_change_phone.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import org.json.JSONException

class ChangePhoneActivity : BaseActivity(), View.OnClickListener {
    /**
     * These lists run in parallel: getCountryCode appends to all three in the same loop step, so
     * index i in each refers to the same country entry.
     */
    val countryCodeSum = ArrayList<String>()
    val countryNameSum = ArrayList<String>()
    val countryPhoneLenSum = ArrayList<Int>()

    override fun setLayoutId() = R.layout.activity_change_phone

    override fun initView() {
        StatusBarUtil.setStatusBarColor(this, R.color.status_text)
        StatusBarUtil.setLightStatusBar(this, true, false)

        iv_back.setOnClickListener(this)
        select_phone_number.setOnClickListener(this)
        rp_select_pic.setOnClickListener(this)
        // Both text watchers apply the same rule, so a change to it must be made in both. The
        // login button is enabled and darkened only when neither field is blank after trimming;
        // for example, phone "  " with code "1234" keeps it disabled with the light background.
        et_phone.addTextChangedListener(object : MyTextWatcher(et_phone, 5) {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                val userPhone = et_phone.text.toString()
                val verificationCode = et_sms_code.text.toString()
                if (userPhone.trim().isNotEmpty() && verificationCode.trim().isNotEmpty()) {
                    stb_login.apply {
                        setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))//代码设置正常状态下的背景色
                        setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))//代码设置按压状态下的背景色
                        isEnabled = true
                    }
                } else {
                    stb_login.apply {
                        setNormalBackgroundColor(resources.getColor(R.color.b5ddff))//代码设置正常状态下的背景色
                        setPressedBackgroundColor(resources.getColor(R.color.b5ddff))//代码设置按压状态下的背景色
                        isEnabled = false
                    }
                }
            }
        })
        // Same check as the phone watcher, run when the SMS code field changes.
        et_sms_code.addTextChangedListener(object : MyTextWatcher(et_sms_code, 3) {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                val userPhone = et_phone.text.toString()
                val verificationCode = et_sms_code.text.toString()
                if (userPhone.trim().isNotEmpty() && verificationCode.trim().isNotEmpty()) {
                    stb_login.apply {
                        setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))//代码设置正常状态下的背景色
                        setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))//代码设置按压状态下的背景色
                        isEnabled = true
                    }
                } else {
                    stb_login.apply {
                        setNormalBackgroundColor(resources.getColor(R.color.b5ddff))//代码设置正常状态下的背景色
                        setPressedBackgroundColor(resources.getColor(R.color.b5ddff))//代码设置按压状态下的背景色
                        isEnabled = false
                    }
                }
            }
        })
        iv_remove_phone.setOnClickListener(this)
        stb_send_sms.setOnClickListener(this)
        // Called once here, so the country lists are filled one time per screen instance and do
        // not collect duplicate entries.
        stb_login.setOnClickListener(this)
        /**
         * Areacode 请求
         */
        getCountryCode()


    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
       // The preference is read again on every resume, so a value stored while another screen was
       // in front appears on return; "+86" is shown when nothing is stored.
       select_phone_number.text = SPStaticUtils.getString(CommonVar.MOBILE_NUMBER_SELECTION, "+86")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.stb_send_sms -> {
                /**
                 * 发送手机短信验证码 参数：
                 * #{mobile}——----手机号码
                 * #{areaCode}--------区域编码
                 */
                showCaptchaView()

            }
            R.id.iv_remove_phone -> {
                et_phone.setText("")
                iv_remove_phone.visibility = View.GONE
            }
            R.id.stb_login -> {
                // The phone is normalised with getPhoneNumber before the exact-mobile check. The
                // SMS code is checked only for emptiness here; changePhone trims it later.
                var phone = et_phone.text.toString().trim()
                phone = RegexUtils.getPhoneNumber(phone)
                if (StringUtils.isEmpty(phone) || !RegexUtils.isMobileExact(phone)) {
                    ToastUtils.showShort("请输入正确手机号")
                } else {
                    if (et_sms_code.text.toString().isEmpty()) {
                        ToastUtils.showShort(R.string.login_please_sms_code)
                    } else {
                        changePhone()
                    }
                }
            }
            R.id.select_phone_number -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                // The lists may still be empty if getCountryCode has not finished, failed, or was
                // skipped because the device was offline.
                bundle.putStringArrayList("countryCodeSum", countryCodeSum)
                bundle.putStringArrayList("countryNameSum", countryNameSum)
                intent.putExtras(bundle)
                startActivity(intent)
            }

        }
    }

    /**
     * 发送验证码
     */
    private fun sendCode() {
        // The leading "+" is stripped for the request, so "+86" is sent as "86".
        val areaCode = select_phone_number.text.toString().replace("+", "")
        val etPhone = RegexUtils.getPhoneNumber(et_phone.text.toString().trim())
        val path =
            HttpsManager.API_HOST + "/odms/common/updatephone/phonecodeNew?areaCode=${areaCode}&mobile=${etPhone}"
        HttpsManager.authMode = 1
        HttpsManager.getInstance().apiService.getUrl(path)
            .compose(RxHelper.observableIO2Main<BaseModels<Any>>(this))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    // The countdown starts only on code 200, but the server message is shown as a
                    // toast in either case.
                    if (data.code == 200) {
                        startTime()
                    }

                    ToastUtils.showShort(data.message)

                }

                override fun onBaseError(msg: String?) {
                    // This override only reacts when the device is offline, by showing
                    // ll_not_network; any other error leaves the screen unchanged.
                    if (!NetworkUtils.isConnected()) {
                        ll_not_network.visibility = View.VISIBLE
                    }
                }
            })
    }

    /**
     * 倒计时函数
     */
    fun startTime() {
        // interval emits 0, 1, 2 … once a second from the start, and take(59) stops after the 59th
        // value. The map turns these into 60, 59 … 2, so the label counts down from 60 to 2.
        // onComplete runs right after "2" and restores the button about 58 seconds after it was
        // disabled.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .take(59)
            .map { 60 - it }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { stb_send_sms.isEnabled = false }
            .subscribe(object : Observer<Long> {
                override fun onNext(t: Long) {
                    stb_send_sms.text = t.toString()
                }

                override fun onComplete() {
                    stb_send_sms.isEnabled = true
                    stb_send_sms.text = StringUtils.getString(R.string.login_send_sms_code)
                }

                override fun onSubscribe(d: Disposable) {
                    // The subscription is added to compositeDisposable so it is tracked together
                    // with the activity's other requests.
                    compositeDisposable.addAll(d)
                }

                // Errors are ignored, so the button would stay disabled if the timer ever failed.
                override fun onError(e: Throwable) {
                }
            })
    }

    private fun getCountryCode() {
        // When offline, no request is made, a toast is shown, and the country lists stay empty.
        if (NetworkUtils.isConnected()) {
            //获取城市对应的区号
            HttpsManager.authMode = 2
            // The HashMapNull item is not used by the concatMap lambda; it only triggers a single
            // getCountryCodeInfo request.
            Observable.just(HashMapNull())
                .concatMap {
                    HttpsManager.getInstance().apiService.getCountryCodeInfo(HttpsManager.COUNTRY_CODE)

                }
                .compose(RxHelper.observableIO2Main(this))
                .subscribe(object : BaseObserver<String>(compositeDisposable) {
                    override fun onBaseNext(data: String) {
                        // authMode is set to 2 before this request and put back to 0 in both
                        // outcomes, so the next request does not see it still set to 2.
                        HttpsManager.authMode = 0
                        try {
                            // The reply is parsed as raw JSON: a "code" field, then "resultData",
                            // whose "list" array holds one CountryCodeModel per element. A missing
                            // or malformed field throws JSONException, which is only printed;
                            // entries already appended before the error stay in the lists.
                            if (GsonUtils.toJsonObject(data).getString("code") == "200") {
                                val gson = Gson()
                                val returnData = GsonUtils.toJsonObject(data).getString("resultData")
                                val dataList = JsonParser().parse(
                                    GsonUtils.toJsonObject(returnData).getString("list")
                                ).asJsonArray
                                for (countryCode in dataList) {
                                    val countryCateBean = gson.fromJson(countryCode, CountryCodeModel::class.java)
                                    countryCodeSum.add(countryCateBean.countryCode)
                                    countryNameSum.add(countryCateBean.countryName)
                                    countryPhoneLenSum.add(countryCateBean.phoneLength)
                                }

                            } else {
                                // On a non-200 reply the toast shows the code value itself, not a
                                // message.
                                ToastUtils.showShort(GsonUtils.toJsonObject(data).getString("code"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    override fun onBaseError(msg: String?) {
                        // Reset here as well, so a failed request does not leave authMode set to
                        // 2.
                        HttpsManager.authMode = 0
                    }
                });
        } else {
            ToastUtils.showShort(resources.getString(R.string.string_country_code))
        }
    }

    private fun showCaptchaView() {
        val contentView: View = LayoutInflater.from(this).inflate(R.layout.include_captcha_view, null)
        val popupWindow = Dialog(this, R.style.DialogTheme)
        popupWindow.setContentView(contentView)
        val captcha: Captcha = contentView.findViewById(R.id.captCha)
        val close: ImageView = contentView.findViewById(R.id.ic_close);
        close.setOnClickListener { v -> popupWindow.dismiss() }
        // With three allowed failures, the failure toast shows getMaxFailedCount() minus count, so
        // after the first failure it reports 2 chances left.
        captcha.setMaxFailedCount(3)
        captcha.setCaptchaListener(object : Captcha.CaptchaListener {
            override fun onAccess(time: Long): String {
                popupWindow.dismiss()
                // The dialog is dismissed before sendCode runs, and the captcha is reset for its
                // next use.
                sendCode()
                captcha.reset(true)
                return "验证通过"
            }

            override fun onFailed(count: Int): String {
                // A random background from 1 to 12 is loaded after each failure. Both 1 and the
                // else branch load captcha_1.
                when ((1..12).random()) {
                    2 -> captcha.setBitmap(R.mipmap.captcha_2)
                    3 -> captcha.setBitmap(R.mipmap.captcha_3)
                    4 -> captcha.setBitmap(R.mipmap.captcha_4)
                    5 -> captcha.setBitmap(R.mipmap.captcha_5)
                    6 -> captcha.setBitmap(R.mipmap.captcha_6)
                    7 -> captcha.setBitmap(R.mipmap.captcha_7)
                    8 -> captcha.setBitmap(R.mipmap.captcha_8)
                    9 -> captcha.setBitmap(R.mipmap.captcha_9)
                    10 -> captcha.setBitmap(R.mipmap.captcha_10)
                    11 -> captcha.setBitmap(R.mipmap.captcha_11)
                    12 -> captcha.setBitmap(R.mipmap.captcha_12)
                    else -> captcha.setBitmap(R.mipmap.captcha_1)
                }
                Toast.makeText(
                    this@ChangePhoneActivity,
                    "验证失败，您还有" + (captcha.getMaxFailedCount() - count) + "次机会",
                    Toast.LENGTH_SHORT
                ).show()
                captcha.reset(false)
                return "验证失败"
            }

            // 验证次数超限时回调
            override fun onMaxFailed(): String {
                // This only shows a toast and closes the dialog; stb_send_sms still opens a new
                // captcha afterwards.
                Toast.makeText(
                    this@ChangePhoneActivity,
                    "验证超过次数，你的帐号被封锁",
                    Toast.LENGTH_SHORT
                ).show()
                popupWindow.dismiss()
                return "可以走了"
            }
        })
        val window = popupWindow.window
        // The dialog is configured and shown only when it has a window; if window is null, nothing
        // appears.
        if (null != window) {
            //取消内部默认的padding.
            val decorView = window.decorView
            // Clearing the decor view padding together with MATCH_PARENT width lets the captcha
            // layout span the full screen width.
            decorView.setPadding(0, 0, 0, 0)
            val wlp = window.attributes
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT
            wlp.gravity = Gravity.CENTER
            window.setWindowAnimations(R.style.main_menu_animStyle) //添加动画
            window.attributes = wlp
            popupWindow.show() //显示popupWindow
        }
    }

    /**
     * Stores the sign-in details in preferences and restarts the app at LoginActivity. The
     * username comes from changePhone in the form "local:phone:areaCode", for example
     * "local:13800000000:86". The password already stored under USER_PASSWORD is copied to
     * "passw".
     */
    private fun login(username: String) {
        val userId = SPStaticUtils.getString(CommonVar.USER_ID)
        val savePath = SPStaticUtils.getString(CommonVar.SAVE_URL_CACHE_VALUE)

        // The cached path under SAVE_URL_CACHE_VALUE is also saved under the user id as key, but
        // only when both values are non-empty.
        if (userId.isNotEmpty()) {
            if (savePath.isNotEmpty()) {
                SPStaticUtils.put(userId, savePath)
            }
        }

        val password = SPStaticUtils.getString(CommonVar.USER_PASSWORD)
        HttpsManager.loginmodel = "login"
        SPStaticUtils.put("name", username)
        SPStaticUtils.put("passw", password)
        // finishAllActivity runs before startActivity, so the login screen starts on its own
        // without this screen or the old home screens behind it.
        ActivityManages.getAppManager().finishAllActivity()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    /**
     * 修改手机号码
     */
    private fun changePhone() {

        // The phone and area code are normalised the same way as in sendCode, so the number that
        // received the SMS code is the one submitted.
        val phone = RegexUtils.getPhoneNumber(et_phone.text.toString().trim())
        val areaCode = select_phone_number.text.toString().replace("+", "")
        val code = et_sms_code.text.toString().trim()
        val userId = SPStaticUtils.getString(CommonVar.USER_ID)
        val language = LanguageUtils.getLanguage(QunYiApplication.getContext())
        var path = HttpsManager.API_HOST + "/odms/api/account/updatephoneNew"
        // The JSON body carries these four fields; the language is passed to postUrl separately.
        val map = mapOf(
            "areaCode" to areaCode,
            "code" to code,
            "phone" to phone,
            "userId" to userId
        )
        val body =
            RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), GsonUtils.toJson(map))
        HttpsManager.authMode = 1
        HttpsManager.getInstance().apiService.postUrl(language, path, body)
            .compose(RxHelper.observableIO2Main(QunYiApplication.getContext()))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {

                override fun onBaseNext(data: BaseModels<Any>) {
                    // Only a 200 reply leads to a fresh sign-in with the new number; any other
                    // code shows the server message. Network errors are ignored in this override.
                    if (data.code == 200) {
                        login("local:${phone}:${areaCode}")
                    } else {
                        ToastUtils.showShort(data.message)
                    }

                }

                override fun onBaseError(msg: String?) {

                }
            })
    }
}
