/*
 * Handles taps in a share list owned by WebViewActivity. The tapped position picks a QQ or WeChat
 * web share for the stored url, title, description and icon. Afterwards the page's JavaScript
 * callback is called with "true" and the activity's share dialog is dismissed. When url is null,
 * positions 0 and 1 first request the two storage permissions, and the share only runs once both
 * are granted.
 */
package com.meltatec.children.activity

import android.Manifest
import android.view.View
import android.widget.AdapterView
import com.meltatec.children.R
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.QQShareUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.utils.WxShareUtils
import com.meltatec.children.view.X5WebView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.ValueCallback

internal class SystemShareItemListener : AdapterView.OnItemClickListener {
    /**
     * All six values are fixed at construction, and only url changes which branch positions 0 and
     * 1 take.
     */
    private val url: String?
    private val title: String?
    private val desc: String?
    private val icon: String?
    private val callback: String?
    private val webViewActivity: WebViewActivity

    constructor(webViewActivity: WebViewActivity, url: String?, title: String?, desc: String?, icon: String?, callback: String?) {
        this.webViewActivity = webViewActivity
        this.url = url
        this.title = title
        this.desc = desc
        this.icon = icon
        this.callback = callback
    }

    /**
     * A position outside 0 to 3 shares nothing, but still runs the callback and closes the dialog.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            0 -> {
                if (null == url) {
                    // requestEachCombined emits one combined result for both permissions. It is
                    // granted only when every permission is granted, and it asks for a rationale
                    // when a denied one can still be asked again; otherwise the user is sent to
                    // the permission settings.
                    RxPermissions(webViewActivity)
                            .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe { permission ->
                                if (permission.granted) {
                                    // The permission result can arrive after onItemClick has
                                    // returned, so the callback and dismissal below may run before
                                    // this share starts.
                                    QQShareUtils.shareWeb(webViewActivity, "YOUR_QQ_APP_ID", url, title, desc, icon, 0)
                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    ToastUtils.showShort("拒绝权限申请,照片无法正常写入")
                                } else {
                                    NoticePermissionUtils.skipPermissionSetting(webViewActivity)
                                }
                            }
                } else {
                    QQShareUtils.shareWeb(webViewActivity, "YOUR_QQ_APP_ID", url, title, desc, icon, 0)
                }
            }
            1 -> {
                if (null == url) {
                    RxPermissions(webViewActivity)
                            .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                            .subscribe { permission ->
                                if (permission.granted) {
                                    WxShareUtils.shareWeb(webViewActivity, "YOUR_WX_APP_ID", url, title, desc, icon, 0)
                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    ToastUtils.showShort("拒绝权限申请,照片无法正常写入")
                                } else {
                                    NoticePermissionUtils.skipPermissionSetting(webViewActivity)
                                }
                            }
                } else {
                    QQShareUtils.shareWeb(webViewActivity, "YOUR_QQ_APP_ID", url, title, desc, icon, 1)
                }
            }
            // Positions 2 and 3 call the WeChat share directly whatever url holds, differing only
            // in the last argument, 0 or 1.
            2 -> WxShareUtils.shareWeb(webViewActivity, "YOUR_WX_APP_ID", url, title, desc, icon, 0)
            3 -> WxShareUtils.shareWeb(webViewActivity, "YOUR_WX_APP_ID", url, title, desc, icon, 1)
        }
        val webView = webViewActivity.findViewById<X5WebView>(R.id.webView)
        // For a callback of "onShared" this builds onShared("true"). A null callback is templated
        // as the text null("true").
        val summary = "$callback(\"true\")"
        // The empty ValueCallback discards whatever the script returns.
        webView.evaluateJavascript(summary,ValueCallback{})
        // shareDialog must be set when this listener fires, or the !! throws.
        webViewActivity.shareDialog!!.dismiss()
    }
}
