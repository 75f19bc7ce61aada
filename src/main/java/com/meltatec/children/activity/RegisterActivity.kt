/*
 * Registration entry screen: the user types a phone number, picks an area code on another screen
 * and must tick the agreement button before Next does anything. initView wires the clicks, a text
 * watcher that enables Next, and a layout listener that moves the agreement line under the error
 * line or the input. It also starts loading country data into three parallel lists. Next checks
 * the agreement, the number's length against the selected country's limit, and then the server.
 * The area code label is reread from preferences in initData and onResume.
 */
package com.meltatec.children.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.meltatec.children.R
import com.meltatec.children.add.CountryCodeModel
import com.meltatec.children.add.KeyboardUtils
import com.meltatec.children.add.MobileNumberSelectionActivity
import com.meltatec.children.add.VerificationCodeAndPasswordActivity
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HashMapNull
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.I18NUtils
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.LanguageUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.RegexUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.StateButton

import io.reactivex.Observable

import org.json.JSONException

@Suppress("DEPRECATION")
class RegisterActivity : BaseActivity(), View.OnClickListener {

    /**
     * The three lists are parallel: the same index is the same country's code, name and phone
     * length. getCountryCode appends to them once per screen, and they stay empty until that
     * response arrives or when there is no network.
     */
    val countryNameSum: ArrayList<String> = ArrayList()
    val countryCodeSum: ArrayList<String> = ArrayList()
    val countryPhoneLenSum: ArrayList<Int> = ArrayList()
    /**
     * Server result code for a number that already has a member; validateToNext shows
     * login_phone_exist for it instead of a toast.
     */
    val MEMBER_EXIST_CODE = 6007
    /**
     * Assigned in initView before it is registered on the view tree observer, so it is never read
     * uninitialised.
     */
    lateinit var  layoutListener: ViewTreeObserver.OnGlobalLayoutListener
    override fun setLayoutId(): Int {
        return R.layout.activity_register
    }

    override fun initView() {
        StatusBarUtil.setStatusBarColor(this, R.color.status_text)
        StatusBarUtil.setLightStatusBar(this, true, false)
        //下一步点击
        val next: StateButton = findViewById(R.id.rs_stb_next)
        next.setOnClickListener(this)
        findViewById<ImageView>(R.id.rs_iv_remove_phone).setOnClickListener(this)
        findViewById<ImageView>(R.id.rs_iv_back).setOnClickListener(this)
        // Agreement tick box: its selected state is the only check that gates Next besides the
        // phone checks.
        findViewById<ImageButton>(R.id.tv_regist_agree_selectr).setOnClickListener(this)
        //监听layout完成
         layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val mConstraintSetNew = ConstraintSet()
            val agreeView = findViewById<TextView>(R.id.tv_login_agree_register)
            // only on a change, as each change lays the screen out again
            if ((agreeView.layoutParams as ConstraintLayout.LayoutParams).topToBottom == (if (findViewById<TextView>(R.id.rs_tv_error).visibility == View.VISIBLE) R.id.rs_tv_error else R.id.rs_iv_user)) return@OnGlobalLayoutListener
            // Cloning copies every constraint the parent already has, so applying the set below
            // changes only the TOP anchor of the agreement text.
            mConstraintSetNew.clone(agreeView.parent as ConstraintLayout)
            val errorView: TextView? = findViewById(R.id.rs_tv_error)
            // GONE and INVISIBLE both count as hidden and anchor the agreement text to the input.
            // Only VISIBLE anchors it under the error, which matches the guard above.
            if (errorView != null && errorView.visibility == View.GONE
                    || errorView != null && errorView.visibility == View.INVISIBLE) {
                val editText: AppCompatEditText = findViewById(R.id.rs_iv_user)
                mConstraintSetNew.connect(agreeView.id, ConstraintSet.TOP, editText.id, ConstraintSet.BOTTOM)
            } else {
                val tvError: TextView = findViewById(R.id.rs_tv_error)
                mConstraintSetNew.connect(agreeView.id, ConstraintSet.TOP, tvError.id, ConstraintSet.BOTTOM)
            }
            mConstraintSetNew.applyTo(agreeView.parent as ConstraintLayout)
        }
        val tvError = findViewById<TextView>(R.id.rs_tv_error)
        val vto = tvError.viewTreeObserver
        vto.addOnGlobalLayoutListener(layoutListener)
        val editText = findViewById<AppCompatEditText>(R.id.rs_iv_user)
        // Each edit clears and hides the error, which makes the layout listener move the agreement
        // text back under the input. Next is enabled whenever the untrimmed text is non-empty, so
        // a lone space also enables it.
        editText.addTextChangedListener(object : MyTextWatcher(editText, 3, findViewById<ImageView>(R.id.rs_iv_remove_phone)) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val tvError: TextView = findViewById(R.id.rs_tv_error)
                tvError.text = ""
                tvError.visibility = View.GONE
                if (findViewById<AppCompatEditText>(R.id.rs_iv_user).text.toString() != "") {
                    findViewById<StateButton>(R.id.rs_stb_next).normalBackgroundColor = resources.getColor(R.color.newblue_color)
                    findViewById<StateButton>(R.id.rs_stb_next).pressedBackgroundColor = resources.getColor(R.color.newblue_color)
                    findViewById<StateButton>(R.id.rs_stb_next).isEnabled = true
                } else {
                    findViewById<StateButton>(R.id.rs_stb_next).normalBackgroundColor = resources.getColor(R.color.b5ddff)
                    findViewById<StateButton>(R.id.rs_stb_next).pressedBackgroundColor = resources.getColor(R.color.b5ddff)
                    findViewById<StateButton>(R.id.rs_stb_next).isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
            }
        })
        val agreeTv = findViewById<TextView>(R.id.tv_login_agree_register)
        agreeTv.text = getLoginAgreeString()
        //可点击的textview必须要设置MovementMethod
        agreeTv.movementMethod = LinkMovementMethod.getInstance()
        findViewById<ImageView>(R.id.rs_select_pic).setOnClickListener(this)
        findViewById<TextView>(R.id.rs_select_phone_number).setOnClickListener(this)
        // Picks the logo from the "morelang" preference. "system" or empty uses the device
        // language, with zh giving login_bg and anything else im_logoslogan. Null or any other
        // value leaves the layout's own logo.
        var msgAddr: String? = SPStaticUtils.getString("morelang")
        if (msgAddr != null) {
            when (msgAddr) {
                "system", "" -> {
                    msgAddr = LanguageUtils.getLanguage(this)
                    if (msgAddr.contains("zh")) {
                        findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.login_bg)
                    } else {
                        findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.im_logoslogan)
                    }
                }
                "chinese" -> {
                    findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.login_bg)
                }
                "english" -> {
                    findViewById<ImageView>(R.id.rs_iv_logo).setImageResource(R.drawable.im_logoslogan)
                }
            }
        }
        // Fills the parallel country lists in the background. Until it completes, the picker and
        // the length check see empty lists.
        getCountryCode()
    }

    override fun onResume() {
        super.onResume()
        // Rereads the stored area code each time the screen returns to the foreground, showing
        // "+86" when nothing is stored.
        findViewById<TextView>(R.id.rs_select_phone_number).text = SPStaticUtils.getString(CommonVar.MOBILE_NUMBER_SELECTION, "+86")
    }

    override fun initData() {
        findViewById<TextView>(R.id.rs_select_phone_number).text = SPStaticUtils.getString(CommonVar.MOBILE_NUMBER_SELECTION, "+86")
        // An optional "phone" extra pre-fills the input. When it is non-empty, Next is enabled
        // here directly.
        val phone: String? = intent.getStringExtra("phone")
        if (!phone.isNullOrEmpty()) {
            findViewById<StateButton>(R.id.rs_stb_next).normalBackgroundColor = resources.getColor(R.color.newblue_color)
            findViewById<StateButton>(R.id.rs_stb_next).pressedBackgroundColor = resources.getColor(R.color.newblue_color)
            findViewById<StateButton>(R.id.rs_stb_next).isEnabled = true
        }
        findViewById<AppCompatEditText>(R.id.rs_iv_user).setText(phone)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rs_iv_back -> finish()
            // This branch only clears the error text and hides the icon; the input's text is not
            // changed here.
            R.id.rs_iv_remove_phone -> {
                findViewById<TextView>(R.id.rs_tv_error).text = ""
                val ivRemovePhone: ImageView = findViewById<ImageView>(R.id.rs_iv_remove_phone)
                ivRemovePhone.visibility = View.GONE
            }
            //选择区号
            R.id.rs_select_phone_number, R.id.rs_select_pic -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                // Hands the current code and name lists to the picker; these are empty if the
                // country request has not finished.
                bundle.putStringArrayList("countryCodeSum", countryCodeSum)
                bundle.putStringArrayList("countryNameSum", countryNameSum)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.rs_stb_next -> {
                // The keyboard is hidden and focus cleared before any error is shown, so the
                // message is not covered.
                KeyboardUtils.hideSoftInput(this)
                findViewById<AppCompatEditText>(R.id.rs_iv_user).clearFocus()
                val tvRegistAgreeSelectr = findViewById<ImageButton>(R.id.tv_regist_agree_selectr)
                // An unticked agreement shows the error and stops here. Making the error VISIBLE
                // makes the layout listener anchor the agreement line under it.
                if (!tvRegistAgreeSelectr.isSelected) {
                    findViewById<TextView>(R.id.rs_tv_error).text = "请阅读并同意相关协议"
                    findViewById<TextView>(R.id.rs_tv_error).visibility = View.VISIBLE
                    return
                }
                val phone = findViewById<AppCompatEditText>(R.id.rs_iv_user).text.toString().trim()
                // Reject numbers longer than the selected country's phone length
                if (!StringUtils.isEmpty(phone) && RegexUtils.isNumberStrengthen(phone) && countryPhoneLenSum.size > 0) {
                    if (phone.length > countryPhoneLenSum[SPStaticUtils.getInt(CommonVar.MOBILE_CODE_COUNTRY, 0)]) {
                        findViewById<TextView>(R.id.rs_tv_error).setText(R.string.string_photo_number_login)
                        findViewById<TextView>(R.id.rs_tv_error).visibility = View.VISIBLE
                        return
                    }
                }
                // The area code is the label text without its plus sign, so "+86" becomes "86".
                validateToNext(phone, findViewById<TextView>(R.id.rs_select_phone_number).text.toString().replace("+", ""))
            }
            // Toggling the tick hides any error, so the agreement line moves back under the input.
            R.id.tv_regist_agree_selectr -> {
                findViewById<TextView>(R.id.rs_tv_error).visibility = View.GONE
                val imgAgreeAll = findViewById<ImageButton>(R.id.tv_regist_agree_selectr)
                imgAgreeAll.isSelected = !imgAgreeAll.isSelected
            }
        }
    }

    /**
     * 验证下一步
     *
     * @param phoneNumber
     */
    private fun validateToNext(phoneNumber: String, areaCode: String) {
        // Builds the query by plain concatenation. areaCode "86" and phone "12345" give
        // ".../odms/common/member/activate/verify?areaCode=86&mobile=12345", with no encoding of
        // either value.
        val paras = StringBuilder()
        paras.append("areaCode=").append(areaCode).append("&mobile=").append(phoneNumber)
        val url =  HttpsManager.API_HOST + "/odms/common/member/activate/verify?" +paras
        HttpsManager.getInstance().apiService.checkPhoneForRegister(url)
        .compose(RxHelper.observableIO2Main(this)).subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
            override fun onBaseNext(result: BaseModels<Any>) {
                // Code 200 opens the verification screen with areaCode and phoneNo. This screen is
                // not finished, so back returns to it.
                if (200 == result.code) { //可以使用
                    val bundle = Bundle()
                    bundle.putString("areaCode", areaCode)
                    bundle.putString("phoneNo", phoneNumber)
                    IntentUtils.skipBundleActivity(this@RegisterActivity, VerificationCodeAndPasswordActivity::class.java, bundle)
                } else if (MEMBER_EXIST_CODE == result.code) {
                    findViewById<TextView>(R.id.rs_tv_error).setText(R.string.login_phone_exist)
                    findViewById<TextView>(R.id.rs_tv_error).visibility = View.VISIBLE
                } else {
                    // Any code other than 200 and MEMBER_EXIST_CODE shows the server's own
                    // message.
                    ToastUtils.showShort(result.message)
                }
            }

            override fun onBaseError(error: String?) {}
            // Transport errors and exception reasons go only to debug toasts.
            override fun onError(e: Throwable) {
                ToastUtils.showShortDebug(e.localizedMessage)
            }

            override fun onException(reason: BaseObserver.ExceptionReason?) {
                ToastUtils.showShortDebug(reason.toString())
            }
        })
    }

    /**
     * Without a connection, no request is made and the lists stay empty for this screen's
     * lifetime.
     */
    private fun getCountryCode() {
        if (NetworkUtils.isConnected()) {
            // authMode is set to 2 for the duration of this request. It is reset to 0 on success and
            // on base error.
            HttpsManager.authMode = 2
            // The HashMapNull value is ignored by concatMap; it only starts exactly one
            // country-code request.
            Observable.just(HashMapNull())
                .concatMap { t -> HttpsManager.getInstance().apiService.getCountryCodeInfo(HttpsManager.COUNTRY_CODE) }
                .compose(RxHelper.observableIO2Main(this)).subscribe(object : BaseObserver<String>(compositeDisposable) {
                    override fun onBaseNext(result: String?) {
                        // authMode is reset before parsing, so a parse failure below still leaves
                        // it at 0.
                        HttpsManager.authMode = 0
                        try {
                            // The body is parsed in layers: the raw string gives "code" and
                            // "resultData". resultData is itself a JSON string holding "list",
                            // which is parsed again as an array.
                            if (GsonUtils.toJsonObject(result).getString("code") == "200") {
                                val gson = Gson()
                                val resultData: String = GsonUtils.toJsonObject(result).getString("resultData")
                                val parser = JsonParser()
                                val element = parser.parse(GsonUtils.toJsonObject(resultData).getString("list"))
                                val countryObjectsArray = element.asJsonArray
                                // Each array element becomes one CountryCodeModel, and its three
                                // values are appended together, which keeps the lists
                                // index-aligned. A JSONException stops parsing, and whatever was
                                // appended so far stays in the lists.
                                for (temp in countryObjectsArray) {
                                    //Gson解析
                                    val countryCodeModels = gson.fromJson<CountryCodeModel>(temp, CountryCodeModel::class.java)
                                    countryCodeSum.add(countryCodeModels.countryCode)
                                    countryNameSum.add(countryCodeModels.countryName)
                                    countryPhoneLenSum.add(countryCodeModels.phoneLength)
                                }
                            } else {
                                // A non-200 code is shown only as a debug toast, and the lists
                                // stay empty.
                                ToastUtils.showShortDebug(GsonUtils.toJsonObject(result).getString("code"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }

                    override fun onBaseError(error: String?) {
                        HttpsManager.authMode = 0
                    }
                })
        } else {
            ToastUtils.showShort(resources.getString(R.string.string_country_code))
        }
    }

    /**
     * loginAgree  返回携带超链接的spannable
     *
     * @return sp
     */
    private fun getLoginAgreeString(): SpannableString {
        // Builds the agreement sentence from login_agree with two clickable ranges, one for the
        // agreement page and one for the privacy policy page. The caller must set
        // LinkMovementMethod on the TextView, as initView does.
        val agree = resources.getString(R.string.login_agree)
        val string = SpannableString(agree)

        // The language is taken from the "morelang" preference and only decides which fixed
        // offsets are used below.
        val lang = I18NUtils.parseToLangWithMoreLang(this, SPStaticUtils.getString("morelang"))

        //协议
        val agreementSpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // Both spans use the same colour and remove the default link underline.
                ds.color = resources.getColor(R.color.zb3d80fc)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                // Opens WebViewActivity with a "webUrl" extra; the page query is fixed at
                // lang=zh_CN for every language.
                bundle.putString("webUrl", HttpsManager.USER_WAP_URL + "/agreement.html?lang=zh_CN")
                IntentUtils.skipBundleActivity(this@RegisterActivity, WebViewActivity::class.java, bundle)
            }
        }
        // The offsets are fixed character positions in the login_agree text, with the end index
        // exclusive. Chinese uses 7–13 and the other text uses 8–27. Editing the string resource
        // needs matching offsets, and setSpan throws if a range runs past the text's length.
        if (lang.contains("zh")) {
            string.setSpan(agreementSpan, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            string.setSpan(agreementSpan, 8, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        //政策
        val policySpan: ClickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.zb3d80fc)
                ds.isUnderlineText = false
            }

            override fun onClick(widget: View) {
                val bundle = Bundle()
                bundle.putString("webUrl", HttpsManager.USER_WAP_URL + "/privacyPolicy.html?lang=zh_CN")
                IntentUtils.skipBundleActivity(this@RegisterActivity, WebViewActivity::class.java, bundle)
            }
        }
        if (lang.contains("zh")) {
            // Policy range: 14–20 for Chinese text and 30–46 otherwise, following the same offset
            // rule as the agreement span.
            string.setSpan(policySpan, 14, 20, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            string.setSpan(policySpan, 30,46, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return string
    }
}
