/*
 * Stand-in for EasyPhotos (com.huantansheng.easyphotos, not served on Maven Central): the album
 * is the platform's picture picker (ACTION_GET_CONTENT) and the camera is the platform's camera
 * (ACTION_IMAGE_CAPTURE into a file shared through the app's FileProvider).
 */
package com.huantansheng.easyphotos;

import androidx.fragment.app.FragmentActivity;

import com.huantansheng.easyphotos.builder.AlbumBuilder;
import com.huantansheng.easyphotos.engine.ImageEngine;

public final class EasyPhotos {
    private EasyPhotos() {
    }

    /** isShowCamera is not offered: the platform picker has no camera tile. */
    public static AlbumBuilder createAlbum(FragmentActivity activity, boolean isShowCamera, ImageEngine imageEngine) {
        return new AlbumBuilder(activity, false);
    }

    public static AlbumBuilder createCamera(FragmentActivity activity) {
        return new AlbumBuilder(activity, true);
    }
}
