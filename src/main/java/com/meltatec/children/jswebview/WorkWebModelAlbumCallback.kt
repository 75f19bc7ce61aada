package com.meltatec.children.jswebview

import android.util.Log

import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.children.activity.PhotoSelectActivity
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.networks.HttpsManager

import java.util.ArrayList

class WorkWebModelAlbumCallback(private val parent: WorkWebModelAlbumAction) : SelectCallback() {
    override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
        val strlist = photos.mapTo(ArrayList<String>()) { it.path }
        Log.i("file开始传的值", strlist.toString())
        // With imgcount "1" the picked photo is cropped. Otherwise every selected path goes to
        // compressAndUpload together with the web view.
        if (HttpsManager.imgcount == "1") {
            // The picked photo goes through the camera photo's crop, which stores the callback on
            // HttpsManager and returns with request code 69.
            WorkWebModelCameraCallback(WorkWebModelCameraAction(parent.apis, parent.webModel)).onResult(photos, isOriginal)
        } else {
            PhotoSelectActivity.photoselect.compressAndUpload(parent.apis.context as WebViewActivity,strlist,parent.apis.webView,parent.webModel)
        }
    }

}
