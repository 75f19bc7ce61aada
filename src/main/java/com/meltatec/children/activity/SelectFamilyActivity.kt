/*
 * Shows the web page named by the intent extra "webUrl" in an X5 web view, with the same
 * no-network and 404 overlay and retry button as the home screen. Both the back arrow and the back
 * key go to LoginActivity through startSkipActivity. The toolbar title follows the page title,
 * except that titles beginning with "http" are not shown.
 */
package com.meltatec.children.activity

import android.graphics.Bitmap
import android.view.KeyEvent
import android.view.View

import com.meltatec.children.R
import com.meltatec.children.base.BaseActivity
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.view.X5WebView
import com.meltatec.children.view.CrowView
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import kotlinx.android.synthetic.main.activity_select_family.*

class SelectFamilyActivity : BaseActivity(),X5WebView.TitleShowCallBack{

    override fun setLayoutId(): Int {
        return R.layout.activity_select_family
    }
    override fun initView() {
        webView.setCallBack(this)
        webView.setTvTitle(tv_title)
        var bundle = intent.extras
        // bundle is force-unwrapped, so starting without extras throws; a missing "webUrl" key
        // becomes the literal text "null" through the string template.
        webUrl = "${bundle!!.getString("webUrl")}"
        webView.loadUrl(webUrl)


        // Tapping the back arrow goes to LoginActivity rather than to the previous page.
        iv_back.setOnItemSelectListener(object : CrowView.OnItemSelectListener{
            override fun onItemSelect() {
                startSkipActivity(this@SelectFamilyActivity, LoginActivity::class.java)
            }

        })

        webView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Unlike the home screen, the overlay is hidden here as soon as a page starts
                // loading while online.
                if (NetworkUtils.isConnected()) {
                    ll_not_network.visibility = View.GONE
                }else{
                    ll_not_network.visibility = View.VISIBLE
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(0,R.drawable.image_nonet,0,0)

                }
            }



            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
               // Load errors are only logged; the overlay is left as it is.
               println("errorCode = $errorCode")
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                if( webView!!.title != null){
                    var  title = webView.title
                    if(title.startsWith("http")){
                        return
                    }
                }
                tv_title.text = webView.title
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // errorResponse is force-unwrapped; a 404 only swaps the overlay image.
                if (errorResponse!!.statusCode == 404){
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(0,R.drawable.image_404,0,0)

                }
            }
        }

        stb_retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The reload restarts the onPageStarted check, which hides the overlay if the
                // connection is back.
                webView.reload()
            }
        })
    }


    var webUrl = ""
    override fun initData() {

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The back key behaves like the back arrow and never steps back in web history.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            startSkipActivity(this,LoginActivity::class.java)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun isShow(isShow: Boolean) {
    }
}
