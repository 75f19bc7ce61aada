/*
 * Click listener that dismisses the dialog passed to its constructor, whatever view was clicked.
 */
package com.meltatec.children.activity

import android.app.Dialog
import android.view.View

/** 关闭（dismiss）对话框的点击监听 */
class DialogDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
