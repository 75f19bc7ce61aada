/*
 * When called with true, clears HttpsManager.isface, saves the face-check parameters from
 * webModel.params to SPStaticUtils and HttpsManager.uploadUrl, then requests the camera
 * permission. Each result goes to WorkWebModelFaceCameraCallback, which reads apis and webModel
 * back through this object; with false nothing happens.
 */
package com.meltatec.children.jswebview

import android.Manifest

import androidx.appcompat.app.AppCompatActivity

import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.SPStaticUtils
import com.tbruyelle.rxpermissions2.RxPermissions

internal class WorkWebModelFaceCameraAction(val apis: NativeApis,val webModel: WebModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            HttpsManager.isface = false
            SPStaticUtils.put("imgCount",webModel.params.imgCount)
            SPStaticUtils.put("orgId",webModel.params.orgId)
            SPStaticUtils.put("memberId",webModel.params.memberId)
            SPStaticUtils.put("appCode",webModel.params.appCode)
            SPStaticUtils.put("uploadImgUrl",webModel.params.uploadImgUrl)

            HttpsManager.uploadUrl = webModel.params.uploadImgUrl
            // The cast needs apis.context to be an AppCompatActivity, or it throws
            // ClassCastException.
            val rxPermissions = RxPermissions(apis.context as AppCompatActivity)
            rxPermissions.requestEach(Manifest.permission.CAMERA)
                    .subscribe(WorkWebModelFaceCameraCallback(this))
        }
    }
}
