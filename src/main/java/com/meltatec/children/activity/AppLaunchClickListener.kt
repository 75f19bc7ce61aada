/*
 * Handles a dialog button by opening uri with an ACTION_VIEW intent. If starting it throws, it
 * shows a dialog naming tAppName with an install button that opens installUri and a cancel button
 * that only closes the dialog.
 */
package com.meltatec.children.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.meltatec.children.R

/**
 * 唤醒App的点击事件
 */
class AppLaunchClickListener(
    private val activity: WebViewActivity,
    private val uri: Uri,
    private val tAppName: String,
    private val installUri: Uri
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // uri is parsed again from its own string form, so the intent gets a fresh Uri with the
        // same text.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()))
            activity.startActivity(intent)
        } catch (e: Exception) {
            val alertBuilder = AlertDialog.Builder(activity)
            alertBuilder.setMessage(activity.resources.getString(R.string.string_not_detect) + tAppName + activity.resources.getString(R.string.string_client_retry))
            // Back and outside touches do not close it, so one of the two buttons must be chosen.
            alertBuilder.setCancelable(false)
            alertBuilder.setPositiveButton(
                activity.resources.getString(
                    R.string.string_install
                )
            ) { _: DialogInterface?, _: Int ->
                activity.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        installUri
                    )
                )
            }
            alertBuilder.setNegativeButton(R.string.face_cancel, null)
            val dialog = alertBuilder.create()
            dialog.show()
        }
    }

}
