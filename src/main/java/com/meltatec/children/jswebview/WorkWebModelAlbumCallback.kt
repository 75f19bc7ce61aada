package com.meltatec.children.jswebview

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log

import androidx.core.app.ActivityCompat

import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.children.activity.MyUCropActivity
import com.meltatec.children.activity.PhotoSelectActivity
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.networks.HttpsManager
import com.yalantis.ucrop.UCrop

import java.io.File
import java.util.ArrayList

class WorkWebModelAlbumCallback(private val parent: WorkWebModelAlbumAction) : SelectCallback() {
    override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
        val strlist = photos.mapTo(ArrayList<String>()) { it.path }
        Log.i("file开始传的值", strlist.toString())
        // With imgcount "1" the picked photo is cropped. Otherwise every selected path goes to
        // LUban together with the web view.
        if (HttpsManager.imgcount == "1") {
            // The callback is stored on HttpsManager before the crop screen starts.
            HttpsManager.CaIMcallBack = parent.webModel.callback
            var url = ""
            // Only the last photo's uri is kept when several are returned.
            for (photo: Photo in photos) {
                url = photo.uri.toString()
            }
            val webViewActivity = parent.apis.context as WebViewActivity
            val cacheDir = webViewActivity.cacheDir
            // Each crop overwrites the same uCrop.jpg in the cache directory.
            val destinationFile = Uri.fromFile(File(cacheDir, "uCrop.jpg"))
            val options = UCrop.Options()
            val ucrop = UCrop.of(Uri.parse(url), destinationFile)
            options.setToolbarTitle("群艺积分制")
            options.setHideBottomControls(true)
            options.setToolbarWidgetColor(Color.parseColor("#ffffff"))
            options.setToolbarColor(Color.parseColor("#ff282828"))
            options.setStatusBarColor(Color.parseColor("#ff282828"))
            ucrop.withOptions(options)
            val bundle = Bundle()
            val intent = ucrop.getIntent(webViewActivity)
            // The UCrop intent keeps its URIs and options but is redirected to MyUCropActivity.
            // Its result returns with request code 69.
            intent.setClass(webViewActivity, MyUCropActivity::class.java)
            ActivityCompat.startActivityForResult(webViewActivity, intent, 69, bundle)
        } else {
            PhotoSelectActivity.photoselect.LUban(parent.apis.context as WebViewActivity,strlist,parent.apis.webView,parent.webModel)
        }
    }

}
