/*
 * Stand-in for EasyPhotos' SelectCallback (com.huantansheng.easyphotos, not served on Maven
 * Central): receives the pictures picked or taken. Nothing is delivered when the user cancels.
 */
package com.huantansheng.easyphotos.callback;

import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;

public abstract class SelectCallback {
    public abstract void onResult(ArrayList<Photo> photos, boolean isOriginal);
}
