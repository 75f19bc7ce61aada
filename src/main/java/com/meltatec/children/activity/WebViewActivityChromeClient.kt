/*
 * Connects the X5 WebView's browser-chrome events to WebViewActivity's views and shared state. A
 * fullscreen custom view is added to the activity's mConsLayout while the WebView is hidden and
 * the screen is forced to landscape, and onHideCustomView reverses each step. onReceivedTitle
 * updates tv_title and, when the title equals webModel.params.countTitle, shows count_view and
 * stores a started BrowseCountDownTimer in activity.countDownTimer, with isCountingTime blocking a
 * second start. onProgressChanged drives the activity's progressView, and onShowFileChooser opens
 * an image picker whose result the activity hands back through filePathCallback.
 */
package com.meltatec.children.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.meltatec.children.R
import com.meltatec.children.utils.StatusBarUtil
import com.meltatec.children.view.X5WebView
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

class WebViewActivityChromeClient(val activity: WebViewActivity) : WebChromeClient() {

    /**
     * Non-null while a custom view is on screen; onShowCustomView relies on it to refuse a second
     * view, and onHideCustomView clears it.
     */
    private var customView: View? = null
    private var customCallback: IX5WebChromeClient.CustomViewCallback? = null

    override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {
        super.onShowCustomView(view, callback)
        // A second request while one view is showing is dismissed at once through its own
        // callback, leaving the current view and saved callback in place.
        if (customView != null) {
            callback!!.onCustomViewHidden()
            return
        }

        this.customView=view
        if (activity.mConsLayout != null) {
            activity.mConsLayout!!.addView(customView)
        }

        customCallback=callback
        activity.findViewById<X5WebView>(R.id.webView)!!.visibility=(View.GONE)

        StatusBarUtil.transparencyBar(activity)
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
    }

    override fun onHideCustomView() {
        // The WebView is restored before the null check, so it becomes visible again even when no
        // custom view is recorded.
        activity.findViewById<X5WebView>(R.id.webView)!!.visibility=(View.VISIBLE)

        if (customView == null) {
            return
        }

        customView!!.visibility=(View.GONE)
        if (activity.mConsLayout != null) {
            activity.mConsLayout!!.removeView(customView)
        }
        if (customCallback != null) {
            customCallback!!.onCustomViewHidden()
        }
        // Clearing the field lets the next onShowCustomView go ahead.
        customView=(null)
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        StatusBarUtil.setLightStatusBar(activity, true, false)
        super.onHideCustomView()
    }

    override
    fun onReceivedTitle(webView: WebView?, title: String?) {
        super.onReceivedTitle(webView, title)
        // Titles that start with "http" leave the title bar unchanged, and the countdown check
        // below is skipped for them too.
        if (title != null && title.startsWith("http")) {
            return
        }
        // When the title differs from the URL but is part of it, it is still shown in tv_title.
        if (webView!!.url != title) {
            val url = webView.url
            if (url!!.contains(title!!)) {
                val tv_title = activity.findViewById<TextView>(R.id.tv_title)
                tv_title.text = title
            }
        }

        // A non-empty title not contained in the URL is shown, except that the literal text "null"
        // is shown as an empty title; otherwise the title is shown only once after loaddataTitle
        // is set, since the flag is cleared here.
        if (!TextUtils.isEmpty(title) && !webView.url!!.contains(title!!)) {
            val tv_title = activity.findViewById<TextView>(R.id.tv_title)
            if(title=="null") {
                tv_title.text = ("")
            }else {
                tv_title.text = title
            }
        } else {
            if (activity.loaddataTitle) {
                activity.loaddataTitle = false
                val tv_title = activity.findViewById<TextView>(R.id.tv_title)
                tv_title.text = title
            }
        }
        val tvTitle = activity.findViewById<TextView>(R.id.tv_title)
        Log.e("webView标题Received",tvTitle.text.toString())
        // Below API 23 a title containing "404" puts the image_404 drawable on top of tv_state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (title!!.contains("404") && activity.findViewById<TextView>(R.id.tv_state) != null) {
                activity.findViewById<TextView>(R.id.tv_state)
                    .setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)

            }
        }
        if( activity.webModel?.params?.countTitle!=null){
            // All four conditions must hold: the title matches exactly, no count is running,
            // countTime is non-zero, and no timer has been stored on the activity.
            if (title!! == activity.webModel?.params?.countTitle && !activity.isCountingTime && activity.webModel!!.params!!.countTime!=0 && activity.countDownTimer == null ) {
                //网页计时只要setting中和标题匹配就开启。如果有计时相关还在计数则不允许再打开网页计时。
                activity.findViewById<ConstraintLayout>(R.id.count_view)!!.visibility = View.VISIBLE
                activity.findViewById<TextView>(R.id.count_point)!!.setText("奖励+${activity.webModel!!.params!!.completeValue}分")
                activity.isCountingTime = true

                if (activity.countDownTimer == null) {
                    //进度条时间
                    // Example: 10 * 1000 + 500 = 10500 ms. The extra 500 ms makes the first label
                    // read 10 seconds.
                    val millisInFuture = activity.webModel!!.params!!.countTime * 1000 + 500L
                    // Half of one second's share of the bar, using integer division: countTime 10
                    // gives 100 / 10 / 2 = 5, while any countTime above 50 gives 0.
                    val delta = 100 / activity.webModel!!.params!!.countTime / 2
                    // Ticks every 10 ms; the timer receives this client so it can reach the
                    // activity's views and state.
                    activity.countDownTimer = BrowseCountDownTimer(millisInFuture, delta, 10, this)
                            .start()

                }
            }
        }
    }

    override fun onProgressChanged(webview: WebView?, newProgress: Int) {
        // At 100 or more the bar is hidden; below that it is shown if needed and set to the new
        // value.
        if (newProgress >= 100) {
            activity.progressView!!.visibility=View.GONE
        } else {
            if (!activity.progressView!!.isShown()) {
                activity.progressView!!.visibility=View.VISIBLE
            }
            activity.progressView!!.setProgress(newProgress)//设置进度值
        }
        super.onProgressChanged(webview, newProgress)
    }

    /**
     * Only delegates to the base class; no picker is started on this path.
     */
    override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        super.openFileChooser(uploadMsg, acceptType, capture)
    }

    /**
     * Only images from MediaStore can be picked, using request code 99. Returning true means the
     * activity must deliver the result through filePathCallback.
     */
    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        val i = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        activity.startActivityForResult(i, 99)
        // The callback is kept on the activity so its result handling for request code 99 can
        // deliver the chosen image.
        activity.filePathCallback=filePathCallback
        return true
    }


}
