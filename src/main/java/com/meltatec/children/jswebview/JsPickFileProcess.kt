/*
 * Asks for a group of runtime permissions chosen by a numeric function type. handlePermission
 * picks the explanation text and permission list, shows a tips dialog, requests the whole list
 * through RxPermissions and reports the outcome once through successCallback. The dialog stays up
 * while the system prompt is pending and is dismissed in every result branch.
 */
package com.meltatec.children.jswebview

import android.Manifest
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleObserver

import com.meltatec.android.fragment.PermissionTipsDialogFragment
import com.meltatec.children.R
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.ToastUtils
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.functions.Consumer

class JsPickFileProcess : LifecycleObserver {

    fun handlePermission(
        funcType: Int,
        context: FragmentActivity,
        successCallback: (success: Boolean) -> Unit
    ) {
        // Each when branch assigns title and coment exactly once, and the else branch returns, so
        // both are set by the time the dialog is built.
        val title: String
        val coment: String
        var list: List<String>
        when (funcType) {
            // Codes 0 and 1 ask for the same storage pair. Code 2 adds camera to storage, 3 adds
            // microphone to storage, 4 adds both, and 5 asks for location only.
            0 -> {
                title = context.getString(R.string.permission_storage_title)
                coment = context.getString(R.string.permission_storage_msg)
                list = listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            }
            1 -> {
                title = context.getString(R.string.permission_storage_title)
                coment = context.getString(R.string.permission_storage_msg)
                list = listOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            }
            2 -> {
                title = context.getString(R.string.permission_camera_title)
                coment = context.getString(R.string.permission_camera_msg)
                list = listOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            }
            3 -> {
                title = context.getString(R.string.permission_mic_title)
                coment = context.getString(R.string.permission_mic_msg)
                list = listOf(Manifest.permission.RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
            }
            4 -> {
                title = context.getString(R.string.permission_mic_title)
                coment = context.getString(R.string.permission_mic_msg)
                list = listOf(
                    Manifest.permission.RECORD_AUDIO, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE,
                    CAMERA
                )
            }
            5 -> {
                title = context.getString(R.string.description_title_location)
                coment = context.getString(R.string.description_detail_location)
                list = listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            }
            else -> {
                // Unknown codes skip both the dialog and the request, and still report true.
                ToastUtils.showShort("未定义")
                successCallback(true);
                return;
            }
        }

        val permissionTipDlg = PermissionTipsDialogFragment.createDialog(title, coment)
        permissionTipDlg.show(context.supportFragmentManager, null)
        // requestEachCombined emits a single Permission for the whole list, granted only when
        // every entry is granted. For code 2 with camera allowed but storage denied, the callback
        // gets false.
        RxPermissions(context).requestEachCombined(*list.toTypedArray())
            .subscribe(object : Consumer<Permission> {
                override fun accept(permession: Permission) {
                    if (permession.granted) {
                        //同意授权
                        permissionTipDlg.dismiss()
                        successCallback(true)
                    } else {
                        // This is true when at least one denied permission can still be asked for
                        // again. Otherwise every denial is final, and the user is passed to
                        // NoticePermissionUtils.skipPermissionSetting instead of getting a toast.
                        if (permession.shouldShowRequestPermissionRationale) {
                            ToastUtils.showShort("拒绝权限申请")
                            permissionTipDlg.dismiss()
                            successCallback(false)
                        } else {
                            NoticePermissionUtils.skipPermissionSetting(context)
                            permissionTipDlg.dismiss()
                            successCallback(false)
                        }
                    }
                }
            })
    }
}
