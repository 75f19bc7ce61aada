/*
 * Takes the photo returned by the camera and stores the web request's callback in HttpsManager. It
 * then launches a UCrop crop screen hosted by MyUCropActivity, which writes the cropped image to a
 * cache file. The result returns to the WebViewActivity under UCrop.REQUEST_CROP.
 */
package com.meltatec.children.jswebview

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import androidx.core.app.ActivityCompat
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.children.activity.MyUCropActivity
import com.meltatec.children.activity.WebViewActivity
import com.meltatec.children.networks.HttpsManager
import com.yalantis.ucrop.UCrop
import java.io.File

class WorkWebModelCameraCallback(private val owner: WorkWebModelCameraAction) : SelectCallback() {
    override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
        // Only the last photo's URI is kept, because each iteration overwrites value.
        var value = ""
        photos.forEach { photo ->
            value = photo.uri.toString()
        }

        HttpsManager.imageCallback = owner.webModel.callback;
        // The file name is fixed, so each crop overwrites the previous uCrop.jpg in the activity's
        // cache directory.
        val destinationUri = Uri.fromFile(File((owner.apis.context as WebViewActivity).cacheDir, "uCrop.jpg"))
        val uCropOptions = UCrop.Options()
        val newUCropIntent = UCrop.of(Uri.parse(value), destinationUri)

        // 2、Options的各种属性的设置
        uCropOptions.setToolbarTitle("儿童积分制")
        uCropOptions.setHideBottomControls(true)
        uCropOptions.setToolbarWidgetColor(Color.parseColor("#ffffff"))
        uCropOptions.setToolbarColor(Color.parseColor("#ff282828"))
        uCropOptions.setStatusBarColor(Color.parseColor("#ff282828"))

        // 3、uCrop加载Options的设置
        newUCropIntent.withOptions(uCropOptions)

        val bundle = Bundle()
        val intent = newUCropIntent.getIntent((owner.apis.context as WebViewActivity))
        // The intent keeps UCrop's extras for source, destination and options, but now targets
        // MyUCropActivity instead of UCrop's own activity.
        intent.setClass((owner.apis.context as WebViewActivity), MyUCropActivity::class.java)
        ActivityCompat.startActivityForResult((owner.apis.context as WebViewActivity), intent,
            UCrop.REQUEST_CROP,
            bundle)
    }
}
