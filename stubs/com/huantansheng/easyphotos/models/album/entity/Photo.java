/*
 * Stand-in for EasyPhotos' Photo (com.huantansheng.easyphotos, not served on Maven Central):
 * one picked or taken picture, as a readable file path and a uri.
 */
package com.huantansheng.easyphotos.models.album.entity;

import android.net.Uri;

public class Photo {
    public final Uri uri;
    public final String path;

    public Photo(Uri uri, String path) {
        this.uri = uri;
        this.path = path;
    }

    @Override
    public String toString() {
        return "Photo{" + path + ", " + uri + "}";
    }
}
