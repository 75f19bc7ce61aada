/*
 * Shows the service-agreement consent dialogs at launch, or skips them and moves on to
 * StartActivity when the stored flag says so. onCreate registers the activity with the app manager
 * and sets the layout. It then reads the flag in initData, and initView either opens the first
 * dialog or forwards at once. The first dialog's text carries two clickable, colored ranges that
 * open WebviewAgreementActivity with a page URL and title. Its positive button leads to a second
 * dialog, which can kill the process or reopen the first; its negative button stores false under
 * the flag and forwards to StartActivity.
 */
package com.meltatec.children.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.R
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.IntentUtils
import com.meltatec.children.utils.LanguageUtils
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.utils.StringUtils
import com.meltatec.children.utils.dialog.ShowDialog

class ShowAgreementActivity : AppCompatActivity() {
    /**
     * When true, the consent dialogs are shown; it is overwritten from preferences in initData.
     */
    var isAgree = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityManages.getAppManager().addActivity(this)
        setContentView(setLayoutId())
        // initData must run before initView, because initView branches on the isAgree value it
        // loads.
        initData()
        initView()
    }

    fun setLayoutId(): Int {
        return R.layout.activity_open_click
    }

    fun initView() {
        if (isAgree) {
            showServiceDialog()
        } else {
            intent = Intent(this@ShowAgreementActivity, StartActivity::class.java)
            startActivity(intent)
            finish()
        }
    }

    fun initData() {
        // A missing key reads as true, so the dialogs appear on a fresh install until a value is
        // stored.
        isAgree = SPStaticUtils.getBoolean(CommonVar.IS_AGREE_AGREEMENT, true)
    }

    //服务协议
    private fun showServiceDialog() {
        val title: String = resources.getString(R.string.dialog_title)
        val message: SpannableStringBuilder = getLoginAgreeString()
        ShowDialog().show(this, title, message,
                resources.getString(R.string.dialog_yesbutton),
                resources.getString(R.string.dialog_nobutton),
                object : ShowDialog.OnBottomClickListener {
                    override fun positive() {
                        showSecondDialog()
                    }

                    override fun negative() {
                        Toast.makeText(this@ShowAgreementActivity, R.string.dialog_agreetext, Toast.LENGTH_LONG).show()
                        // Storing false makes every later launch take initView's else branch and
                        // skip the dialogs.
                        SPStaticUtils.put(CommonVar.IS_AGREE_AGREEMENT, false)
                        IntentUtils.skipActivity(this@ShowAgreementActivity, StartActivity::class.java)
                        finish()
                    }
                })
    }

    //第二次提醒，服务协议
    private fun showSecondDialog() {
        val title: String = resources.getString(R.string.dialog_notAgreetitle)
        val message: String = resources.getString(R.string.dialog_notAgree)
        ShowDialog().show(this, title, message,
                resources.getString(R.string.dialog_notAgreeyesbutton),
                resources.getString(R.string.dialog_notAgreenobutton),
                object : ShowDialog.OnBottomClickListener {
                    override fun positive() {
                        // Ends the whole process at once, so neither finish nor any further
                        // lifecycle callback of this activity runs.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                    override fun negative() {
                        // Returns to the first dialog, so the two dialogs alternate until one of
                        // the exit buttons is pressed.
                        showServiceDialog()
                    }
                })
    }

    /**
     * 弹出对话框  服务协议和隐私政策
     */
    private fun getLoginAgreeString(): SpannableStringBuilder {
        val message: String = resources.getString(R.string.dialog_message)
        // A stored "morelang" value wins; when it is empty, a device language containing "zh"
        // gives "chinese" and any other gives "english". Only "english" changes the span offsets
        // below.
        var lang = SPStaticUtils.getString("morelang")
        if (StringUtils.isEmpty(lang)) {
            var local = LanguageUtils.getLanguage(this)
            if (local.contains("zh")) {
                lang = "chinese"
            } else lang = "english"
        }
        val wapUrl = HttpsManager.USER_WAP_URL
        val bundle1: Bundle = Bundle()
        val bundle2: Bundle = Bundle()
        // Each bundle is handed unchanged to WebviewAgreementActivity under the keys webUrl, title
        // and show; the two pages share the same base URL.
        bundle1.putString("webUrl", "$wapUrl/agreement.html");
        bundle1.putString("title", "服务协议")
        bundle2.putString("webUrl", "$wapUrl/privacyPolicy.html")
        bundle2.putString("title", "隐私政策")
        bundle1.putBoolean("show", true)
        bundle2.putBoolean("show", true)
        val ss = SpannableStringBuilder()
        ss.append(message)
        val span1 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtils.skipBundleActivity(this@ShowAgreementActivity, WebviewAgreementActivity::class.java, bundle1)
            }
        }
        // These are fixed character offsets into the dialog_message text and must match its
        // wording per language, or setSpan throws for out-of-range indices. Ends are exclusive:
        // the default first link covers 47 to 52, six characters, and the english case uses
        // 144..174 and 178..206.
        var start = 47
        var end = 53
        var start1 = 54
        var end1 = 60
        if ("english".equals(lang)) {
            start = 144
            end = 174
            start1 = 178
            end1 = 206
        }
        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span; the click and
        // color spans share the same range.
        ss.setSpan(span1, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(Color.parseColor("#580EFF")), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        val span2 = object : ClickableSpan() {
            override fun onClick(widget: View) {
                IntentUtils.skipBundleActivity(this@ShowAgreementActivity, WebviewAgreementActivity::class.java, bundle2)
            }
        }
        //标识颜色，响应点击事件
        ss.setSpan(span2, start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(Color.parseColor("#580EFF")), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ss
    }

}
