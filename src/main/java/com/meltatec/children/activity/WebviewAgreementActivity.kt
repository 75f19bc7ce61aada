/*
 * Shows a web page in an X5 WebView under an optional title bar, with everything configured from
 * the launching intent's extras. onCreate sets the layout and then calls initView, which reads the
 * extras into fields. initView applies optional comma-separated RGB colours to the title, back
 * control, status bar and a bar view, then loads webUrl. The bar views are made visible only when
 * the "show" extra is true, and the back control just finishes the activity.
 */
package com.meltatec.children.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltatec.children.R
import com.meltatec.children.utils.ActivityManages
import com.meltatec.children.view.CrowView
import com.tencent.smtt.sdk.WebView

class WebviewAgreementActivity : AppCompatActivity() {
    var needExitBtn = 0
    /**
     * These keep their empty defaults when the matching extra is absent, so an empty webUrl is
     * still passed to loadUrl.
     */
    var webUrl = ""
    var titleRGB = ""
    var bgRGB = ""
    var myTitle = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ActivityManages.getAppManager().addActivity(this)
        // The layout must be set before initView, because initView looks up every view in it.
        setContentView(setLayoutId())
        initData()
        initView()
    }

    fun initView() {
        val webSetting = findViewById<WebView>(R.id.webView2).settings
        webSetting.javaScriptEnabled = true
        val extras = intent.extras
        // extras!! throws if the activity is started without extras, and keys the when does not
        // name are ignored.
        for (key in extras!!.keySet()) {
            if (key == null) continue
            // If present, title, needExitBtn, bgRGB and titleRGB must hold non-null strings, or
            // the !! throws, and needExitBtn must also parse as an Int.
            when (key) {
                "show" -> {
                    val show = extras.getBoolean("show")
                    if (show) {
                        isTitleShow(View.VISIBLE)
                    }
                }
                "webUrl" ->
                    webUrl = extras.getString("webUrl") ?: continue
                "title" ->
                    myTitle = extras.getString("title")!!
                "needExitBtn" ->
                    needExitBtn = extras.getString("needExitBtn")!!.toInt()
                "bgRGB" ->
                    bgRGB = extras.getString("bgRGB")!!
                "titleRGB" ->
                    titleRGB = extras.getString("titleRGB")!!
                else -> {
                }
            }
        }
        // Colours apply only when both strings are set. For titleRGB "255, 0, 0", splitting gives
        // "255", " 0", " 0", and removing whitespace gives 255, 0, 0, so the title text is red.
        // Fewer than three parts, or a part that is not a number, throws.
        if (titleRGB != "" && bgRGB != "") {
            var color = titleRGB.split(",").toTypedArray()
            val r = color[0].replace("\\s".toRegex(), "").toInt()
            val g = color[1].replace("\\s".toRegex(), "").toInt()
            val b = color[2].replace("\\s".toRegex(), "").toInt()
            findViewById<TextView>(R.id.tv_title2).setTextColor(Color.rgb(r, g, b))
            color = bgRGB.split(",").toTypedArray()
            val r1 = color[0].replace("\\s".toRegex(), "").toInt()
            val g1 = color[1].replace("\\s".toRegex(), "").toInt()
            val b1 = color[2].replace("\\s".toRegex(), "").toInt()
            // One background colour is shared by the status bar, the title, the back control and
            // view32.
            window.statusBarColor = Color.rgb(r1, g1, b1)
            findViewById<TextView>(R.id.tv_title2).setBackgroundColor(Color.rgb(r1, g1, b1))
            findViewById<CrowView>(R.id.iv_back2).setBackgroundColor(Color.rgb(r1, g1, b1))
            findViewById<View>(R.id.view32).setBackgroundColor(Color.rgb(r1, g1, b1))
        }
        findViewById<CrowView>(R.id.iv_back2).setOnItemSelectListener(object : CrowView.OnItemSelectListener {
            override fun onItemSelect() {
                finish()
            }
        })
        findViewById<TextView>(R.id.tv_title2).text = myTitle
        findViewById<WebView>(R.id.webView2).loadUrl(webUrl)
    }

    /**
     * initData does nothing, but onCreate still calls it before initView.
     */
    fun initData() {}
    fun setLayoutId(): Int {
        return R.layout.activity_webview_agreement
    }

    /**
     * 是否显示标题
     *
     * @param visibility
     */
    @SuppressLint("ResourceType")
    fun isTitleShow(visibility: Int) {
        // The three bar views always change together, and initView only ever passes VISIBLE.
        findViewById<View>(R.id.view32).visibility = visibility
        findViewById<TextView>(R.id.tv_title2).visibility = visibility
        findViewById<CrowView>(R.id.iv_back2).visibility = visibility
    }
}
