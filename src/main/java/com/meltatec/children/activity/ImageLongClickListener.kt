/*
 * Long-press handler for the web view. When the press lands on an image, a dialog asks whether to
 * save it, and confirming requests storage write permission through RxPermissions. If permission
 * is granted, the image URL is saved on a new thread. A denial that still allows a rationale shows
 * a toast, and any other denial opens the permission settings.
 */
package com.meltatec.children.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.meltatec.children.R
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.ToastUtils
import com.meltatec.children.utils.WebviewSavePictureUtils
import com.meltatec.children.view.X5WebView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.WebView

/**
 * 图片长按事件
 */
class ImageLongClickListener(private val activity: WebViewActivity) : View.OnLongClickListener {
    /**
     * The subscription returned inside the dialog callback is not kept.
     */
    @SuppressLint("CheckResult")
    override fun onLongClick(v: View): Boolean {
        val webView = activity.findViewById<X5WebView>(R.id.webView)
        // The result is read once here and later used inside the button callback for its extra,
        // the image URL.
        val result = webView.hitTestResult
        // Only plain images and images inside links go on; false leaves the long press unconsumed.
        if (result.type != WebView.HitTestResult.IMAGE_TYPE && result.type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false
        }
        val builder = AlertDialog.Builder(activity)
        val title = activity.resources.getString(R.string.text_sticker_easy_photos)
        val msg = activity.resources.getString(R.string.text_savePicLocal)
        builder.setTitle(title)
        builder.setMessage(msg)
        val strSave = activity.resources.getString(R.string.button_ok)
        builder.setPositiveButton(strSave) { dialog: DialogInterface?, which: Int ->
            val rxPermissions = RxPermissions(activity)
            // requestEach emits one Permission per requested permission, here exactly one.
            rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe { permission ->
                        if (permission.granted) {
                            val picUrl = result.extra
                            // url2bitmap runs on its own thread, not the UI thread.
                            Thread(Runnable { WebviewSavePictureUtils.url2bitmap(picUrl) }).start()
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            val string = activity.resources.getString(R.string.text_rejectApply)
                            ToastUtils.showShort(string)
                        } else {
                            NoticePermissionUtils.skipPermissionSetting(activity)
                        }
                    }
        }
        val strCancel = activity.resources.getString(R.string.button_cancel)
        builder.setNegativeButton(strCancel) { dialog: DialogInterface?, which: Int -> }
        builder.create().show()
        // The event counts as consumed once the dialog is shown, before any choice is made.
        return true
    }

}
