/*
 * Acts on each camera permission result for QR scanning: on grant it opens CaptureActivity with
 * request code 1, whose result returns to the host activity's onActivityResult. A denial that may
 * be asked again only shows a toast, and any other denial opens the permission settings.
 */
package com.meltatec.children.jswebview

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.add.zxing.CaptureActivity
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.ToastUtils
import com.tbruyelle.rxpermissions2.Permission

import io.reactivex.functions.Consumer

internal class WorkWebModelQrCodeCallback(private val parent: WorkWebModelQrCodeAction) :
    Consumer<Permission> {
    override fun accept(permission: Permission) {
        if (permission.granted) {
            val intent = Intent(parent.apis.context, CaptureActivity::class.java)
            (parent.apis.context as AppCompatActivity).startActivityForResult(intent, 1)
        } else if (permission.shouldShowRequestPermissionRationale) {
            ToastUtils.showShort("拒绝权限申请")
        } else {
            NoticePermissionUtils.skipPermissionSetting(parent.apis.context)

        }
    }
}
