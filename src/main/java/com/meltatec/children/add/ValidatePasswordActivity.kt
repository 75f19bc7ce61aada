/*
 * Asks the user to re-enter their password before ChangePhoneActivity opens. A text watcher
 * enables the next button only for trimmed input of at least six characters and shows the clear
 * icon while there is text. The eye icon switches between shown and masked text. The next button
 * sends the password with the stored USER_ID to the checkpassword endpoint. On code 200 the
 * password is saved to shared preferences and the next screen opens; any other result shows a
 * toast.
 */
package com.meltatec.children.add

import android.app.Activity
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.meltatec.children.QunYiApplication
import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.model.BaseModels
import com.meltatec.children.networks.BaseObserver
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.networks.RxHelper
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.MyTextWatcher
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.view.StateButton
import java.net.URLEncoder

class ValidatePasswordActivity :BaseActivity(), View.OnClickListener{
    override fun setLayoutId(): Int {
        return R.layout.activity_validate_password
    }
    override fun initData() {
    }

    override fun initView() {
        val activity: Activity = this
        StatusBarUtil.setStatusBarColor(activity, R.color.status_text)
        StatusBarUtil.setLightStatusBar(activity, true, false)
        findViewById<ImageView>(R.id.vp_iv_back).setOnClickListener(this)
        findViewById<StateButton>(R.id.vp_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.vp_remove_phone).setOnClickListener(this)
        findViewById<ImageView>(R.id.vp_password_yes).setOnClickListener(this)
        // The eye icon starts selected and the text starts visible. Selected always means the
        // plain text is shown.
        findViewById<ImageView>(R.id.vp_password_yes).isSelected = true
        findViewById<AppCompatEditText>(R.id.vp_et_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
        findViewById<AppCompatEditText>(R.id.vp_et_password).addTextChangedListener(object : MyTextWatcher(findViewById<AppCompatEditText>(R.id.vp_et_password), 3) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every edit. For example, 'abc123' enables the button in the dark colour,
                // while '  abc  ' trims to 3 characters and keeps it disabled in the lighter
                // colour.
                if (findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().trim().length >= 6) {
                    findViewById<StateButton>(R.id.vp_next).setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.vp_next).setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.vp_next).isEnabled = true
                } else {
                    findViewById<StateButton>(R.id.vp_next).setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.vp_next).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.vp_next).isEnabled = false
                }
                // INVISIBLE, not GONE, keeps the icon's space in the layout, so the field does not
                // shift as it appears.
                findViewById<ImageView>(R.id.vp_remove_phone).visibility =
                    if (findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString()
                            .trim().isEmpty()
                    ) View.INVISIBLE else View.VISIBLE
            }
        })

    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.vp_remove_phone -> {
                // setText("") also fires the watcher, which disables the next button again.
                findViewById<AppCompatEditText>(R.id.vp_et_password).setText("")
                findViewById<ImageView>(R.id.vp_remove_phone).visibility = View.INVISIBLE
            }
            R.id.vp_next -> validatePassword(findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().trim())
            R.id.vp_password_yes -> {
                if (findViewById<ImageView>(R.id.vp_password_yes).isSelected) {
                    findViewById<ImageView>(R.id.vp_password_yes).isSelected = false
                    findViewById<AppCompatEditText>(R.id.vp_et_password).transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    findViewById<ImageView>(R.id.vp_password_yes).isSelected = true
                    findViewById<AppCompatEditText>(R.id.vp_et_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
                // Changing the transformation method can move the cursor, so it is placed after
                // the last character again.
                findViewById<AppCompatEditText>(R.id.vp_et_password).setSelection(findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().length)
            }
            R.id.vp_iv_back ->back()
        }
    }

    private fun back(){
        finish()
    }
    override fun onDestroy() {
        super.onDestroy()
    }
    private fun validatePassword(password: String) {
        val userId = SPStaticUtils.getString(CommonVar.USER_ID)
        // The password is URL-encoded, so characters such as '&' or '+' cannot split or change the
        // query. userId is appended exactly as stored.
        val urls =
            HttpsManager.API_HOST + "/odms/api/account/checkpassword?password=" + URLEncoder.encode(password, "UTF-8") + "&userId=" + userId
        // authMode is the shared HttpsManager flag, and this screen sets it to 1 for the check.
        HttpsManager.authMode = 1
        HttpsManager.getInstance().apiService.getUrl(urls)
            .compose(RxHelper.observableIO2Main(QunYiApplication.getContext()))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun onBaseNext(data: BaseModels<Any>) {
                    if (data.code == 200) {
                        // The verified password is stored as typed, after trimming, under
                        // USER_PASSWORD before the next screen opens.
                        SPStaticUtils.put(CommonVar.USER_PASSWORD,password)
                        IntentUtils.skipActivity(
                            this@ValidatePasswordActivity,
                            ChangePhoneActivity::class.java
                        );
                    } else {
                        // A non-200 code shows the message from the response body. onBaseError
                        // below shows whatever message the observer passes in.
                        ToastUtils.showShort(data.message)
                    }
                }

                override fun onBaseError(message: String?) {
                    ToastUtils.showShort(message)
                }

            })

    }
}
