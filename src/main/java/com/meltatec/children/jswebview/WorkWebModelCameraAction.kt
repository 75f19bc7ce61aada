/*
 * When permission is granted, this stores the same request fields as the album path in shared
 * preferences and sets HttpsManager's upload URL. It then opens the EasyPhotos camera on the
 * WebViewActivity, and the photo taken goes to WorkWebModelCameraCallback.
 */
package com.meltatec.children.jswebview

import com.huantansheng.easyphotos.EasyPhotos
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.SPStaticUtils

class WorkWebModelCameraAction(val apis: NativeApis, val webModel: WebModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            SPStaticUtils.put("imgCount", webModel.params.imgCount)
            SPStaticUtils.put("orgId", webModel.params.orgId)
            SPStaticUtils.put("memberId", webModel.params.memberId)
            SPStaticUtils.put("appCode", webModel.params.appCode)
            SPStaticUtils.put("uploadImgUrl", webModel.params.uploadImgUrl)
            HttpsManager.uploadUrl = webModel.params.uploadImgUrl
            // This throws ClassCastException if the context is not a WebViewActivity.
            EasyPhotos.createCamera(apis.context as WebViewActivity)
                .setFileProviderAuthority("com.meltatec.android.file.provider")
                .start(WorkWebModelCameraCallback(this))
        }
    }
}
