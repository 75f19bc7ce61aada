/*
 * Drives the login screen. It checks the phone number and password the user types, then asks the
 * server through checkLogin whether and how the account may sign in, and on code 200 runs login to
 * fetch OAuth tokens. Both network steps read the etUserName and etPassword fields, so these must
 * hold the prefixed user name and the password before checkLogin is called, either from the login
 * button or from a sticky WebModel event. The tokens and a web address built from them are saved
 * with SPStaticUtils before the screen moves on to MainActivity or SelectFamilyActivity. A global
 * layout listener moves the agreement text as the error label appears or disappears, and onDestroy
 * removes it again.
 */
package com.meltatec.children.activity

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.meltatec.children.MainActivity
import com.meltatec.children.R
import com.meltatec.children.add.KeyboardUtils
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.IsLoginModel
import com.meltatec.children.model.LoginModel
import com.meltatec.children.model.MessageEvent
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.InitData
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.RegexUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.utils.UpgradeUtils

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_login.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException

class LoginActivity: BaseActivity(),View.OnClickListener{
    /**
     * Tracks whether the password is shown in plain text; the eye button flips it and it always
     * matches iv_password_state.isSelected.
     */
    var isOpenEye = false
    var upShow = false
    /**
     * Holds the user name with its "local:" or "enterprise:…" prefix, not the raw field text, once
     * a login attempt starts; checkLogin and login both send it.
     */
    var etUserName = ""
    /**
     * The password used by checkLogin and login, and stored by login for local accounts.
     */
    var etPassword = ""
    /**
     * Time in milliseconds of the last back press that showed the exit toast; zero until the first
     * press.
     */
    private var backPressTime: Long = 0
    /**
     * Created in initView and removed in onDestroy, so onDestroy depends on initView having run.
     */
    lateinit var layoutListener:ViewTreeObserver.OnGlobalLayoutListener
    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first start, so the upgrade check repeats whenever the
        // screen comes back to the front.
        UpgradeUtils.checkUpgrade(this)
    }

    override fun setLayoutId(): Int {
        return R.layout.activity_login
    }

    override fun initView() {
        StatusBarUtil.setStatusBarColor(this,R.color.fffcbb30)
        // Registering here delivers any sticky MessageEvent or WebModel posted earlier to the two
        // subscriber methods below.
        EventBus.getDefault().register(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            // Replaces all system UI flags with the light status bar flag, so status bar icons
            // turn dark on API 23 and above.
            decorView.systemUiVisibility = option
        }
        iv_password_state.setOnClickListener(this)
        tv_registered.setOnClickListener(this)
        tv_forget_password.setOnClickListener(this)
        bt_login.setOnClickListener(this)
        iv_password_state1.setOnClickListener(this)
        tv_login_agree_select.setOnClickListener(this)

        tv_login_agree.text = loginAgreeString
        tv_login_agree.movementMethod = LinkMovementMethod.getInstance()
        // Tapping empty space hides the keyboard and drops focus from both fields. Returning false
        // leaves the touch unconsumed, so normal handling continues.
        constraintLayout.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                KeyboardUtils.hideSoftInput(this@LoginActivity)
                et_username.clearFocus()
                et_password.clearFocus()
            }
            false
        }
        et_username.inputType = InputType.TYPE_CLASS_PHONE
        et_username.addTextChangedListener(object : MyTextWatcher(et_username,InputType.TYPE_CLASS_PHONE){
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                et_username.background = resources.getDrawable(R.drawable.text_view_board_h)
                if (tv_error.visibility == View.VISIBLE) {
                    tv_error.visibility = View.GONE
                }
                // Enables login only when the user name has at least 11 characters and the
                // password at least 6. For example, an 11-digit number with a 6-character password
                // enables it, but 10 digits do not. The same check runs in both watchers, so
                // typing in either field updates the button.
                if (et_username.text!!.length >= 11 && et_password.text!!.length >= 6) {
                    bt_login.isEnabled = true
                    bt_login.background = resources.getDrawable(R.drawable.login_but_shape)
                } else {
                    bt_login.isEnabled = false
                    bt_login.background = resources.getDrawable(R.drawable.login_btn_unable_shape)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                et_username.background = resources.getDrawable(R.drawable.text_view_board_h)
            }

            override fun afterTextChanged(s: Editable) {
                // An empty field falls back to the plain border, and any text keeps the
                // highlighted one.
                if (et_username.text.toString() != "") {
                    et_username.background = resources.getDrawable(R.drawable.text_view_board_h)
                } else {
                    et_username.background = resources.getDrawable(R.drawable.text_view_board)
                }
            }
        })
        // Mirrors the user name watcher. Any edit hides the error label and re-runs the same
        // length check for the login button.
        et_password.addTextChangedListener(object : MyTextWatcher(et_password,InputType.TYPE_CLASS_PHONE){
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                et_password.background = resources.getDrawable(R.drawable.text_view_board_h)
                if (tv_error.visibility == View.VISIBLE) {
                    tv_error.visibility = View.GONE
                }
                if (et_username.text!!.length >= 11 && et_password.text!!.length >= 6) {
                    bt_login.isEnabled = true
                    bt_login.background = resources.getDrawable(R.drawable.login_but_shape)
                } else {
                    bt_login.isEnabled = false
                    bt_login.background = resources.getDrawable(R.drawable.login_btn_unable_shape)
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                et_password.background = resources.getDrawable(R.drawable.text_view_board_h)
            }

            override fun afterTextChanged(s: Editable) {
                if (et_password.text.toString() != "") {
                    et_password.background = resources.getDrawable(R.drawable.text_view_board_h)
                } else {
                    et_password.background = resources.getDrawable(R.drawable.text_view_board)
                }
            }
        })
        // Keep the agreement text below the error label while it is shown, otherwise below the password field;
        // only on a change, as each change lays the screen out again
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            // Returns early when the agreement text is already tied to the wanted view. Without
            // this, each applyTo would trigger another layout pass and call this listener again.
            if ((tv_login_agree.layoutParams as ConstraintLayout.LayoutParams).topToBottom == (if (tv_error.visibility == View.VISIBLE) tv_error.id else et_password.id)) return@OnGlobalLayoutListener
            val constraintSet = ConstraintSet()
            constraintSet.clone(tv_login_agree.parent as ConstraintLayout)
            // Not GONE and not INVISIBLE means VISIBLE, so this matches the check above.
            if (tv_error?.visibility != View.GONE && tv_error?.visibility != View.INVISIBLE){
                constraintSet.connect(tv_login_agree.id, ConstraintSet.TOP, tv_error.id, ConstraintSet.BOTTOM)
            }else{
                constraintSet.connect(tv_login_agree.id, ConstraintSet.TOP, et_password.id, ConstraintSet.BOTTOM)
            }
            constraintSet.applyTo(tv_login_agree.parent as ConstraintLayout)
        }
        val vto = tv_error.viewTreeObserver
        vto.addOnGlobalLayoutListener(layoutListener)
    }

    override fun initData() {

    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.tv_login_agree_select ->{
                // Toggles acceptance of the agreements. Any earlier error is hidden because it may
                // have been the prompt to accept them.
                tv_login_agree_select.isSelected = !tv_login_agree_select.isSelected
                tv_error.visibility = View.GONE
            }
            R.id.iv_password_state->{
            if (!isOpenEye) {
                isOpenEye = true
                iv_password_state.isSelected = true
                et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                isOpenEye = false
                iv_password_state.isSelected = false
                et_password.transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }
            R.id.iv_password_state1->{
               // The second eye-like icon clears only the user name field.
               et_username.text!!.clear()
            }R.id.tv_forget_password->{
            val bundle = Bundle()
            // Passes whatever is typed, even an empty string, under "phone" so the next screen can
            // prefill it.
            bundle.putString("phone", et_username.text.toString())
            IntentUtils.skipBundleActivity(this, ResetPasswordActivity::class.java, bundle)
        }R.id.bt_login->{
            KeyboardUtils.hideSoftInput(this@LoginActivity)
            et_username.clearFocus()
            et_password.clearFocus()
            // Checks run in order: agreement accepted, both fields non-empty, then the number
            // format. The first failure shows tv_error and stops.
            val agree = tv_login_agree_select.isSelected
            if (!agree) {
                tv_error.text = "请阅读并同意相关协议"
                tv_error.visibility = View.VISIBLE
                return
            }
            etUserName = et_username.text.toString()
            etPassword = et_password.text.toString()
            if (StringUtils.isEmpty(etUserName) || StringUtils.isEmpty(etPassword)) {
                // This branch sets no text, so tv_error shows whatever text it last held.
                tv_error.visibility = View.VISIBLE
                return
            }
            // Only rejects input that RegexUtils.isNumberStrengthen accepts but isMobileSimple
            // does not. Input failing the first check goes on to the server unchanged.
            if (RegexUtils.isNumberStrengthen(etUserName) && !RegexUtils.isMobileSimple(etUserName)) {
                tv_error.text = "请输入正确的手机号"
                tv_error.visibility = View.VISIBLE
                return
            }
            // Typed logins are always sent as local accounts. For example, an 11-digit number
            // becomes "local:" followed by those digits.
            etUserName = "local:$etUserName"
            checkLogin()
        }

            R.id.tv_registered->{
            val bundle = Bundle()
            bundle.putString("phone", et_username.text.toString())
            IntentUtils.skipBundleActivity(this, RegisterActivity::class.java, bundle)
        }
        }
    }

    /**
     * Sends the prefixed user name and password to isLogin. The returned code picks the next step,
     * and only 200 leads on to login. Codes not listed here are ignored without feedback.
     */
    fun checkLogin() {
        // The anonymous HashMapNull subclass is the request map. concatMap fills it and turns it
        // into the isLogin request.
        Observable.just(object : HashMapNull() {})
            .concatMap { map ->
                map["password"] = etPassword
                map["username"] = etUserName
                HttpsManager.getInstance().apiService.isLogin(map)
            }
            .compose(RxHelper.observableIO2Main(this))
            .subscribe(object : BaseObserver<BaseModels<IsLoginModel>>(compositeDisposable) {
                override fun onBaseNext(value: BaseModels<IsLoginModel>) {
                    when (value.code) {
                        11 -> {
                            // Code 11 opens a web page at BIND_PHONE_URL, with the user center
                            // address and user id taken from datas added as query parameters.
                            val url = SpannableStringBuilder(HttpsManager.BIND_PHONE_URL)
                            val datas = value.datas
                            url.append("?belongto=").append(datas?.usercenterUrl)
                                .append("&userId=").append(datas?.id)
                                .append("&source=childrenMobile")
                                .append("&hideHeader=1")
                            val bundle = Bundle()
                            bundle.putString("webUrl", url.toString())
                            IntentUtils.skipBundleActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
                        }
                        12 -> {
                            // Code 12 opens a web page at FIRST_LOGIN_URL, with the user center
                            // address and mobile number from datas added as query parameters.
                            val url = SpannableStringBuilder(HttpsManager.FIRST_LOGIN_URL)
                            val datas = value.datas
                            url.append("?belongto=").append(datas?.usercenterUrl)
                                .append("&phone=").append(datas?.mobile)
                                .append("&source=childrenMobile")
                                .append("&hideHeader=1")
                            val bundle = Bundle()
                            bundle.putString("webUrl", url.toString())
                            IntentUtils.skipBundleActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
                        }
                        // isShown is false if the label or any parent is hidden. The text is set
                        // only when the label is not already on screen, so a shown error is left
                        // as it is.
                        1, 2 -> if (!tv_error.isShown) {
                            tv_error.text = "请输入正确的账号或密码"
                            tv_error.visibility = View.VISIBLE
                        }
                        3 -> ToastUtils.showShort(R.string.software_is_disabled)
                        4 -> ToastUtils.showShort(R.string.software_has_expired)
                        200 -> login()
                    }
                }

                override fun onBaseError(message: String) {
                    ToastUtils.showShort(message)
                }
            })
    }

    /**
     * Requests OAuth tokens with the password grant, using the same etUserName and etPassword that
     * checkLogin sent. It shows the loading view until completion or error.
     */
    fun login() {
        InitData.init(this)
        loading.visibility = View.VISIBLE
        Observable.just(object : HashMapNull() {})
            .concatMap { map ->
                map["grant_type"] = "password"
                map["password"] = etPassword
                map["username"] = etUserName
                HttpsManager.getInstance().apiService.oauthLogin(map)
            }
            .compose(RxHelper.observableIO2Main(this))
            .subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
                override fun onBaseNext(t: LoginModel) {
                    // Marks the user as logged in and stores id, login type and both tokens before
                    // choosing the next screen, so later screens can read them.
                    SPStaticUtils.put(CommonVar.IS_LOGIN, true)
                    if (t.login_type == "local") {//保存的是本地用户名和密码
                        SPStaticUtils.put(CommonVar.USER_NAME, t.login_name)
                        SPStaticUtils.put(CommonVar.USER_PASSWORD, etPassword)
                    }
                    SPStaticUtils.put(CommonVar.USER_ID, t.user_id)
                    SPStaticUtils.put(CommonVar.LOGIN_TYPE, t.login_type)
                    SPStaticUtils.put(CommonVar.ACCESS_TOKEN, t.access_token)
                    SPStaticUtils.put(CommonVar.REFRESH_TOKEN, t.refresh_token)
                    // Builds the web address for the next screen from ORG_HOST_URL and the token
                    // fields. Only name goes through Uri.encode, and an empty or null name leaves
                    // "&name=" with no value.
                    val url = SpannableStringBuilder()
                    url.append(HttpsManager.ORG_HOST_URL)
                    url.append("?access_token=").append(t.access_token)
                    url.append("&refresh_token=").append(t.refresh_token)
                    url.append("&login_name=").append(t.login_name)
                    url.append("&login_type=").append(t.login_type)
                    url.append("&name=")
                    if (!TextUtils.isEmpty(t.name)) {
                        url.append(Uri.encode(t.name))
                    }
                    url.append("&user_id=").append(t.user_id)
                    url.append("&app_id=app_mpm_android")
                    url.append("&hideHeader=1")
                    // Non-local logins add company_code, save the address and go to MainActivity,
                    // finishing this screen. Local logins pass the address to SelectFamilyActivity
                    // and leave this screen in place.
                    if (t.login_type != "local") {
                        url.append("&company_code=").append(t.company_code)
                        SPStaticUtils.put(CommonVar.WEB_URL, url.toString())
                        startSkipActivity(this@LoginActivity, MainActivity::class.java)
                        finish()
                    } else {
                        val bundle = Bundle()
                        bundle.putString("webUrl", url.toString())
                        SPStaticUtils.put(CommonVar.WEB_URL, url.toString())
                        IntentUtils.skipBundleActivity(this@LoginActivity, SelectFamilyActivity::class.java, bundle)
                    }
                }

                override fun onBaseError(message: String) {
                    loading.visibility = View.GONE
                    // Both stored flags are reset to false on any login error, before the error
                    // body is examined.
                    SPStaticUtils.put(CommonVar.IS_USERP_PASSWORD, false)
                    SPStaticUtils.put(CommonVar.IS_FIRM_USERP_PASSWORD, false)
                    // Reads the "error" field from the JSON error message. If parsing or reading
                    // throws JSONException, the raw message is shown as a toast and the handler
                    // returns.
                    val error = try { GsonUtils.toJsonObject(message).getString("error") } catch (e: JSONException) { ToastUtils.showShort(message); null } ?: return
                    when (error) {
                        "user_not_found", "invalid_grant" -> if (!tv_error.isShown) {
                            ToastUtils.showShort(R.string.login_user_password_error)
                            tv_error.visibility = View.VISIBLE
                        }
                        "company_unavailable" -> ToastUtils.showShort(R.string.software_is_disabled)
                        "company_expired" -> ToastUtils.showShort(R.string.software_has_expired)
                    }
                }

                override fun onComplete() {
                    // Hides the loading view on success. Error handling hides it in onBaseError.
                    loading.visibility = View.GONE
                }
            })
    }

    /**
     * Builds the agreement text on each read and makes two parts of it clickable. The character
     * offsets depend on whether the chosen language contains "zh".
     */
    private val loginAgreeString: SpannableString get() {
        val msp = SpannableString(resources.getString(R.string.login_agree))
        // Language is taken from the "morelang" preference through I18NUtils; any result
        // containing "zh" uses the first set of offsets.
        val zh = I18NUtils.parseToLangWithMoreLang(this, SPStaticUtils.getString("morelang")).contains("zh")
        msp.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.zb3d80fc)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("webUrl", HttpsManager.AGREEMENT_URL)
                IntentUtils.skipBundleActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
            }
        }, if (zh) 7 else 8, if (zh) 13 else 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        msp.setSpan(object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.zb3d80fc)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("webUrl", HttpsManager.PRIVACY_URL)
                IntentUtils.skipBundleActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
            }
        }, if (zh) 14 else 30, if (zh) 20 else 46, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        return msp
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(messageEvent: MessageEvent) {
        // Code 200 clears both fields and the stored local user name and password. Being sticky,
        // an event posted before this screen existed is still delivered on registration.
        if (messageEvent.code==200){
            et_username.setText("")
            et_password.setText("")
            SPStaticUtils.put(CommonVar.IS_USERP_PASSWORD, false)
            SPStaticUtils.put(CommonVar.USER_NAME, "")
            SPStaticUtils.put(CommonVar.USER_PASSWORD, "")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onLoginMainThread(webModel: WebModel) {
        // Builds the prefixed user name from a WebModel. An empty companyCode gives "local:user".
        // Otherwise the result is "enterprise:code:user", for example company "A1" and user "bob"
        // give "enterprise:A1:bob".
        etUserName= if (TextUtils.isEmpty(webModel.params.companyCode)) {
            "local:" + webModel.params.username
        } else {
            "enterprise:" + webModel.params.companyCode + ":" + webModel.params.username
        }
        etPassword = webModel.params.password
        // Skips the form checks and goes straight to the server step with the values set above.
        checkLogin()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        var keyDown = true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val curTime = System.currentTimeMillis()
            // The first back press, or one more than 2000 ms after the last toast, records the
            // time and shows the exit hint. For example, presses at 10000 and 11500 ms differ by
            // 1500, so the second finishes all activities and exits. A gap of exactly 2000 also
            // exits.
            if (curTime - backPressTime > 2000) {
                backPressTime = curTime
                ToastUtils.showShort(String.format(StringUtils.getString(R.string.press_again_to_exit), StringUtils.getString(
                    R.string.app_name)))
            } else {
                ActivityManages.getAppManager().finishAllActivity()
                System.exit(0)
            }
        } else {
            // Other keys keep the default handling and its return value.
            keyDown = super.onKeyDown(keyCode, event)
        }
        return keyDown
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only if registered, matching the registration in initView.
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this)
        }
        try {
            val vto = tv_error.viewTreeObserver
            // Removes the listener added in initView, so it no longer runs once the screen is
            // destroyed.
            vto.removeOnGlobalLayoutListener(layoutListener)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
