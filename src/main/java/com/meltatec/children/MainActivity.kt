package com.meltatec.children

import android.widget.TextView

import com.meltatec.children.base.BaseActivity
import com.meltatec.children.utils.CommonVar
import com.meltatec.children.utils.SPStaticUtils
import com.meltatec.children.view.X5WebView

/**
 * The enterprise landing screen (sign-ins that are not "local"): it shows the page its callers store
 * in SP WEB_URL just before starting it.
 */
class MainActivity : BaseActivity() {

    override fun setLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initData() {
    }

    override fun initView() {
        val webView = findViewById<X5WebView>(R.id.webView)
        webView.setTvTitle(findViewById<TextView>(R.id.tv_title))
        webView.loadUrl(SPStaticUtils.getString(CommonVar.WEB_URL))
    }
}
