/*
 * Handles navigation and load-state events for the activity's X5 WebView. tel: links open the
 * dialer, and links starting with alipay or weixin ask for confirmation in a dialog before the URL
 * is given to another app, with a download page as fallback. onPageStarted sets the activity's
 * fromPageStartWithNoErrorFlag, the error callbacks clear it, and onPageFinished reads it to
 * decide whether to hide the no-network banner and the error view. onPageFinished also shows
 * btn_back only when there is history and needExitBtn is 1, and it hides the shared loading
 * dialog.
 */
package com.meltatec.children.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.meltatec.children.R
import com.meltatec.children.utils.AppUtils
import com.meltatec.children.utils.NetworkUtils
import com.meltatec.children.utils.ViewUtils
import com.meltatec.children.utils.dialog.LoadingDialogUtil
import com.meltatec.children.view.X5WebView
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class WebViewActivityWebViewClient(private val activity: WebViewActivity) : WebViewClient() {

    /**
     * Request-based overload; it handles tel: and the payment and chat schemes, while the string
     * overload below handles only tel:.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request!!.url
       var url_str=  url.toString()
        if (url_str.startsWith("tel:")) {
            activity.startActivity(Intent(Intent.ACTION_DIAL).setData(url))
            return true
        }
        // The lowercased copy is used only to match schemes; the original url, case kept, is what
        // gets launched.
        val url_b = url.toString().lowercase()
        //添加微信跳转
        if (url_b.startsWith("alipays:") || url_b.startsWith("alipay") ||url_b.startsWith("weixin")) {
            var protocol: Uri? = null
            var name: String? = null
            // The message reads as the quoted app name, then the want_to_open text, then the
            // quoted target name.
            var appName="\""+AppUtils.getAppName()+"\""
            if (url_b.startsWith("alipays:") || url_b.startsWith("alipay") ) {
                protocol = Uri.parse("https://d.alipay.com")
                name = "\"" + activity.resources.getString(R.string.string_alipay) + "\""
            } else if (url_b.startsWith("weixin:")) {
                protocol = Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.tencent.mm&info=E04FD3DEDFCE4F1893377017DF5E0921")
                name = "\"" + activity.resources.getString(R.string.string_wechat) + "\""
            }
            AlertDialog.Builder(activity).apply {
                setMessage(appName + activity.resources.getString(R.string.string_want_to_open) + name)
                setCancelable(false)
                setPositiveButton(activity.resources.getString(R.string.string_open)) { _, _ ->
                    try {
                        // Tries the original scheme URL first; if starting it throws, for example
                        // when no app handles it, the fallback web page is opened instead.
                        activity.startActivity(Intent(Intent.ACTION_VIEW, url))
                    } catch (e: Exception) {
                        if (protocol != null) {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, protocol))
                        }
                    }
                }
                // Cancel only closes the dialog, and nothing is loaded, because true has already
                // been returned.
                setNegativeButton(R.string.face_cancel, null)
            }.create().show()
            // Returning true keeps the WebView from loading the scheme URL itself, whatever the
            // user later picks.
            return true
        } else {
            return super.shouldOverrideUrlLoading(view, request)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        if (url!!.startsWith("tel:")) {
            activity.startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse(url)))
            return true
        } else {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Pure delegation; no request is intercepted here.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }


    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Reset on every page start, cleared by a load error and read in onPageFinished to decide
        // whether to hide the no-network banner and the error view.
        activity.fromPageStartWithNoErrorFlag = true
        // A non-empty myTitle is written to tv_title at every page start; onReceivedTitle may
        // replace it later.
        if (activity.myTitle != "") {
            val tv_title = activity.findViewById<TextView>(R.id.tv_title)
            tv_title.setText(activity.myTitle)
        }
        // The banner is only shown here; it is hidden again in onPageFinished, and only when no
        // error was recorded after this start.
        if (!NetworkUtils.isConnected()) {
            val ll_not_network = activity.findViewById<LinearLayout>(R.id.ll_not_network)
            ll_not_network.visibility = View.VISIBLE
        }
        val webView = activity.findViewById<X5WebView>(R.id.webView)
        val tv_state = activity.findViewById<TextView>(R.id.tv_state)
        // A failure view left from an earlier load is cleared at each start.
        ViewUtils.hideErrorView(webView, tv_state)
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Any reported load error clears the flag, but the error view is shown only when
        // activity.determineNetwork() returns true.
        activity.fromPageStartWithNoErrorFlag = false
        if (activity.determineNetwork()) {
            val webView = activity.findViewById<X5WebView>(R.id.webView)
            val tv_state = activity.findViewById<TextView>(R.id.tv_state)
            ViewUtils.showErrorView(webView, tv_state)
        }
    }


    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        // HTTP errors count only for the main frame, so a failed image or script does not replace
        // the page with the error view.
        if (request?.isForMainFrame == true && activity.determineNetwork()) {
            activity.fromPageStartWithNoErrorFlag = false
            val webView = activity.findViewById<X5WebView>(R.id.webView)
            val tv_state = activity.findViewById<TextView>(R.id.tv_state)
            ViewUtils.showErrorView(webView, tv_state)
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        super.onReceivedSslError(view, handler, error)
        // The crash report is tagged with a scene tag before the load is cancelled.
        CrashReport.setUserSceneTag(activity, 160484)
        //证书验证失败，取消加载
        handler!!.cancel()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        Log.e("webView标题onPageFinished",url.toString())
        // True only when no error callback ran after the last onPageStarted.
        if (activity.fromPageStartWithNoErrorFlag) {
            val ll_not_network = activity.findViewById<LinearLayout>(R.id.ll_not_network)
            ll_not_network.visibility = View.GONE
        }
        val webView = activity.findViewById<X5WebView>(R.id.webView)
        val tv_state = activity.findViewById<TextView>(R.id.tv_state)
        if (activity.fromPageStartWithNoErrorFlag) ViewUtils.hideErrorView(webView, tv_state)

        var backForwardList = activity.findViewById<X5WebView>(R.id.webView).copyBackForwardList()
        // An index of 0 means the WebView is on its first history entry, so there is no page to go
        // back to.
        if(backForwardList.currentIndex==0){
            activity.findViewById<TextView>(R.id.btn_back).visibility = View.GONE
        }else{
            if(activity.needExitBtn==1){
                activity.findViewById<TextView>(R.id.btn_back).visibility = View.VISIBLE
            }else{
                activity.findViewById<TextView>(R.id.btn_back).visibility = View.GONE
            }
        }
        // The loading dialog is hidden whether or not the load failed.
        LoadingDialogUtil.getInstance().hide()
    }
}
