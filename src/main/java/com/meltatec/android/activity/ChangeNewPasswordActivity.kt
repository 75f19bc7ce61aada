/*
 * Lets the user type a new password twice and send it to the user-center modify-password endpoint.
 * initView sets up click handling and two text watchers. Together they keep the done button
 * enabled and coloured only while both trimmed fields hold at least 6 characters. Pressing done
 * compares the two entries and, when they match, passes the value to changePassword. That method
 * posts a JSON body through the shared ApiService and, on a 200 code, stores the password and
 * closes the screen.
 */
package com.meltatec.android.activity

import android.util.Base64
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.android.networks.ApiService
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.add.KeyboardUtils
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.GsonUtils
import com.meltatec.children.utils.LanguageUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.StateButton

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

/**
 * The activity is its own click listener, and onClick dispatches on the view id for the back, done
 * and two clear views.
 */
class ChangeNewPasswordActivity : BaseActivity(), View.OnClickListener {
    override fun setLayoutId(): Int {
        return R.layout.activity_change_new_password
    }

    /**
     * Nothing is loaded up front, because all the state lives in the two edit fields.
     */
    override fun initData() {

    }

    override fun initView() {
        StatusBarUtil.setStatusBarColor(this, R.color.status_text)
        StatusBarUtil.setLightStatusBar(this, true, false)
        // Each of these four views routes to onClick, so adding a clickable view needs both a
        // registration here and a branch there.
        findViewById<ImageView>(R.id.iv_back2).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_done).setOnClickListener(this)
        findViewById<ImageView>(R.id.new_pass_remove).setOnClickListener(this)
        findViewById<ImageView>(R.id.new_pass_remove_con).setOnClickListener(this)
        // Each change shows the clear icon while the field holds non-whitespace text, then
        // re-checks both fields. For example, 'abc123' here and '12345' in the confirm field give
        // lengths 6 and 5, so the button stays disabled in the light colour.
        findViewById<AppCompatEditText>(R.id.new_pass_et).addTextChangedListener(object :
            MyTextWatcher(findViewById(R.id.new_pass_et), 3) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                findViewById<ImageView>(R.id.new_pass_remove).visibility =
                    if (findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim().isNotEmpty()) View.VISIBLE else View.INVISIBLE
                // Both lengths are measured on trimmed text, the same trimming onClick applies, so
                // leading or trailing spaces never count toward the minimum of 6.
                if (findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim().length >= 6 && findViewById<AppCompatEditText>(
                        R.id.new_pass_et_con
                    ).text.toString().trim().length >= 6
                ) {
                    // Colour and enabled state change together, so the button looks active only
                    // when it can be pressed.
                    findViewById<StateButton>(R.id.stb_done).setNormalBackgroundColor(
                        resources.getColor(R.color.colorPrimaryDark)
                    )
                    findViewById<StateButton>(R.id.stb_done).setPressedBackgroundColor(
                        resources.getColor(
                            R.color.colorPrimaryDark
                        )
                    )
                    findViewById<StateButton>(R.id.stb_done).isEnabled = true
                } else {
                    findViewById<StateButton>(R.id.stb_done).setNormalBackgroundColor(
                        resources.getColor(R.color.b5ddff)
                    )
                    findViewById<StateButton>(R.id.stb_done).setPressedBackgroundColor(
                        resources.getColor(
                            R.color.b5ddff
                        )
                    )
                    findViewById<StateButton>(R.id.stb_done).isEnabled = false
                }
            }
        })
        // This watcher mirrors the first one for the confirm field, and the enable rule is
        // identical, so the order the fields are filled in does not matter.
        findViewById<AppCompatEditText>(R.id.new_pass_et_con).addTextChangedListener(object :
            MyTextWatcher(findViewById(R.id.new_pass_et_con), 3) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                findViewById<ImageView>(R.id.new_pass_remove_con).visibility =
                    if (findViewById<AppCompatEditText>(R.id.new_pass_et_con).text.toString().trim().isNotEmpty()) View.VISIBLE else View.INVISIBLE
                if (findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim().length >= 6 && findViewById<AppCompatEditText>(
                        R.id.new_pass_et_con
                    ).text.toString().trim().length >= 6
                ) {
                    findViewById<StateButton>(R.id.stb_done).setNormalBackgroundColor(
                        resources.getColor(R.color.colorPrimaryDark)
                    )
                    findViewById<StateButton>(R.id.stb_done).setPressedBackgroundColor(
                        resources.getColor(
                            R.color.colorPrimaryDark
                        )
                    )
                    findViewById<StateButton>(R.id.stb_done).isEnabled = true
                } else {
                    findViewById<StateButton>(R.id.stb_done).setNormalBackgroundColor(
                        resources.getColor(R.color.b5ddff)
                    )
                    findViewById<StateButton>(R.id.stb_done).setPressedBackgroundColor(
                        resources.getColor(
                            R.color.b5ddff
                        )
                    )
                    findViewById<StateButton>(R.id.stb_done).isEnabled = false
                }
            }
        })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.new_pass_remove -> {
                // Setting empty text fires the field's watcher, which sees length 0 and disables
                // the done button. The icon is also hidden directly here.
                findViewById<AppCompatEditText>(R.id.new_pass_et).setText("")
                findViewById<ImageView>(R.id.new_pass_remove).visibility = View.INVISIBLE
            }
            R.id.new_pass_remove_con -> {
                findViewById<AppCompatEditText>(R.id.new_pass_et_con).setText("")
                findViewById<ImageView>(R.id.new_pass_remove_con).visibility = View.INVISIBLE
            }
            R.id.stb_done -> {
                // The keyboard is hidden before any check, so it closes even when the entries do
                // not match.
                KeyboardUtils.hideSoftInput(this)
                val newPass = findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString()
                    .trim()
                val newCon = findViewById<AppCompatEditText>(R.id.new_pass_et_con).text.toString()
                    .trim()
                // The comparison uses trimmed values, so 'abc123 ' and 'abc123' count as equal,
                // and the trimmed form is what gets sent.
                if (newPass != newCon) {
                    ToastUtils.showShort(R.string.login_password_not_equal)
                    return;
                }
                changePassword(newPass);
            }
            R.id.iv_back2 -> finish()
        }
    }



    private fun changePassword(newPass: String) {
        // The request URL joins the shared host with a fixed path. The language value goes to
        // postUrl as a separate first argument.
        val url: String = HttpsManager.API_HOST + "/usercenter/api/authenticate/modifypwdNew"
        val local = LanguageUtils.getLanguage(QunYiApplication.context)
        // userId is nullable and goes into the map as returned.
        val userId: String? = SPStaticUtils.getString(CommonVar.USER_ID)

        // Basic client credential, sent inside the JSON body
        var credentials =  "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".toByteArray()
        credentials = Base64.encode(credentials,Base64.DEFAULT)
        // String(credentials) turns the encoded bytes back into text, giving 'Basic ' followed by
        // the Base64 output.
        val authorization =  "Basic "+String(credentials)
        // LinkedHashMap keeps insertion order, so the JSON fields are written as userId, newPwd,
        // then authorization.
        val map: MutableMap<String, String?> = LinkedHashMap()
        map["userId"] = userId
        map["newPwd"] = newPass
        map["authorization"] = authorization

        val  json= GsonUtils.toJson(map);
        val body: RequestBody =RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(),json)
        // authMode is set on the shared HttpsManager before the service is fetched, so this
        // request is made while it holds 1.
        HttpsManager.authMode = 1
        val apiService: ApiService = HttpsManager.getInstance().apiService
        // The result is handled by the anonymous BaseObserver below, which is given
        // compositeDisposable from BaseActivity.
        apiService.postUrl(local,url,body)
            .compose(RxHelper.observableIO2Main(QunYiApplication.context))
            .subscribe(
                object :
                    BaseObserver<BaseModels<Any>>(compositeDisposable) {
                    override fun onBaseNext(model: BaseModels<Any>) {
                       // Only code 200 counts as success, and then the stored password is replaced
                       // by the new one, a fixed message shows and the screen closes. Any other
                       // code shows the server's message and leaves the screen open for another
                       // try.
                       if (model.code == 200) {
                           SPStaticUtils.put(CommonVar.USER_PASSWORD,newPass)
                           ToastUtils.showShort("修改密码成功")
                           finish()
                       }else{
                           ToastUtils.showShort(model.message)
                       }
                    }

                    // The body is empty, so a failed request leaves the screen unchanged, with no
                    // message shown from here.
                    override fun onBaseError(error: String?) {
                    }
                })
    }
}
