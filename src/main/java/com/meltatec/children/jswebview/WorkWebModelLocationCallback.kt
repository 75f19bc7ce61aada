/*
 * Handles each location permission answer. If coarse location is granted, it starts location on
 * the WebViewActivity and registers the web request's callback for the result. If it is denied, it
 * shows a toast or sends the user to the permission settings.
 */
package com.meltatec.children.jswebview

import android.Manifest
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.ToastUtils
import com.tbruyelle.rxpermissions2.Permission
import io.reactivex.functions.Consumer

/**
 * Fine and coarse location each answer; only coarse's answer acts, as coarse is granted with either.
 */
class WorkWebModelLocationCallback(private val owner: WorkWebModelLocationAction) : Consumer<Permission> {
    override fun accept(permission: Permission) {
        if (permission.name != Manifest.permission.ACCESS_COARSE_LOCATION) {
            return
        }
        if (permission.granted) { // 用户已经同意该权限
            // The is-check guards the casts below, so other contexts get no location request.
            if ((owner.apis.context is WebViewActivity)) {
                (owner.apis.context as WebViewActivity).getLocation()
                (owner.apis.context as WebViewActivity).setLocationCallBack(owner.webModel.callback)
            }
        } else {
            if (permission.shouldShowRequestPermissionRationale) {// 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                ToastUtils.showShort("拒绝权限申请")
            } else {
                // No rationale after a denial means the user chose never to be asked again, so
                // only the settings screen can still grant the permission.
                NoticePermissionUtils.skipPermissionSetting(owner.apis.context)
            }
        }
    }
}
