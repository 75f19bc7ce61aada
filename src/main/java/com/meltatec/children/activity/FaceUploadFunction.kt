/*
 * RxJava mapping step that adds orgId, appCode and memberId from SPStaticUtils to the form map. It
 * then returns the image upload request, which sends lang and the image part to
 * HttpsManager.uploadUrl.
 */
package com.meltatec.children.activity

import com.meltatec.children.model.BaseModels
import com.meltatec.children.model.PictureModel
import com.meltatec.children.networks.HttpsManager
import com.meltatec.children.utils.SPStaticUtils
import io.reactivex.Observable
import io.reactivex.functions.Function
import okhttp3.MultipartBody

class FaceUploadFunction(
    val lang: String,
    val part: MultipartBody.Part
) :
    Function<FaceUploadMap, Observable<BaseModels<PictureModel>>> {
    override fun apply(it: FaceUploadMap): Observable<BaseModels<PictureModel>> {
        // The incoming map is filled in place and then passed on as the form fields.
        it.put("orgId", SPStaticUtils.getString("orgId"))
        it.put("appCode", SPStaticUtils.getString("appCode"))
        it.put("memberId", SPStaticUtils.getString("memberId"))
        return HttpsManager.getInstance().apiService.uploadImage(lang, HttpsManager.uploadUrl, part, it)
    }
}
