/*
 * On a granted flag, and only while the app is in the foreground, this asks for fine and coarse
 * location through RxPermissions. RxPermissions reports each permission's answer separately to
 * WorkWebModelLocationCallback.
 */
package com.meltatec.children.jswebview

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import com.meltatec.children.model.WebModel
import com.meltatec.children.utils.NoticePermissionUtils
import com.tbruyelle.rxpermissions2.RxPermissions

class WorkWebModelLocationAction(val apis: NativeApis, val webModel: WebModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            // A background app returns here without showing any permission dialog.
            if (!NoticePermissionUtils.isForeground(apis.context)) {
                return
            }
            RxPermissions(apis.context as AppCompatActivity)
                .requestEach(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .subscribe(WorkWebModelLocationCallback(this))
        }
    }
}
