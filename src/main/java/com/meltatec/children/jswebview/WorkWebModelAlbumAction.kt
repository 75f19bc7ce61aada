/*
 * When the granted flag is true and the context is a WebViewActivity, this stores the web
 * request's image count, org, member, app code and upload URL. They go into shared preferences and
 * into HttpsManager's static fields. It then opens an EasyPhotos album picker without a camera
 * entry, and the picker hands its selection to WorkWebModelAlbumCallback with this action as
 * owner.
 */
package com.meltatec.children.jswebview

import com.huantansheng.easyphotos.EasyPhotos
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.model.GlideEngineModel
import com.meltatec.children.model.WebModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.SPStaticUtils

class WorkWebModelAlbumAction(val apis: NativeApis, val webModel: WebModel) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (granted) {
            // The cast throws ClassCastException for any other context type, and for a
            // WebViewActivity the comparison is true.
            if (apis.context == apis.context as WebViewActivity) {
                SPStaticUtils.put("imgCount", webModel.params.imgCount)
                HttpsManager.imgcount = webModel.params.imgCount.trim().toString()
                HttpsManager.uploadUrl = webModel.params.uploadImgUrl
                SPStaticUtils.put("orgId", webModel.params.orgId)
                SPStaticUtils.put("memberId", webModel.params.memberId)
                SPStaticUtils.put("appCode", webModel.params.appCode)
                SPStaticUtils.put("uploadImgUrl", webModel.params.uploadImgUrl)
                // setCount parses imgCount as an integer, so "3" allows up to three photos, and a
                // non-numeric value throws NumberFormatException.
                EasyPhotos.createAlbum(
                    apis.context as WebViewActivity,
                    false,
                    GlideEngineModel.getInstance()
                )
                    .setFileProviderAuthority("com.meltatec.android.file.provider")
                    .setCount(Integer.parseInt(webModel.params.imgCount))
                    .setPuzzleMenu(false)
                    .setOriginalMenu(true, true, null)
                    .start(WorkWebModelAlbumCallback(this))
            }
        }
    }
}
