/*
 * Acts on each camera permission result for the face check. On grant it keeps the web model's
 * callback in HttpsManager.callbackValue before opening FaceCertificateActivity with request code
 * 777, so the result returns through the host activity's onActivityResult.
 */
package com.meltatec.children.jswebview

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.FaceCertification.FaceCertificateActivity
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.ToastUtils
import com.tbruyelle.rxpermissions2.Permission

import io.reactivex.functions.Consumer

internal class WorkWebModelFaceCameraCallback(private val parent: WorkWebModelFaceCameraAction) :
    Consumer<Permission> {
    override fun accept(permission: Permission) {
        if (permission.granted) {
            HttpsManager.callbackValue = parent.webModel.callback //记录下跳转的js回传方法
            val intent = Intent(parent.apis.context, FaceCertificateActivity::class.java)
            (parent.apis.context as AppCompatActivity).startActivityForResult(intent, 777)
        } else if (permission.shouldShowRequestPermissionRationale) {
            ToastUtils.showShort("拒绝权限申请")
        } else {
            // Denied with no rationale to show, as after a permanent denial, so the user is sent
            // to the permission settings instead.
            NoticePermissionUtils.skipPermissionSetting(parent.apis.context)

        }
    }
}
