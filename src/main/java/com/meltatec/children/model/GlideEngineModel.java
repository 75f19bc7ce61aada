package com.meltatec.children.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.huantansheng.easyphotos.engine.ImageEngine;

/**
 * The album's image engine, and the file path of a picked or cropped picture.
 */
public class GlideEngineModel implements ImageEngine {

    private static final GlideEngineModel INSTANCE = new GlideEngineModel();

    public static GlideEngineModel getInstance() {
        return INSTANCE;
    }

    /**
     * The file path of a file: or content: Uri, or null when it has none.
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        return path;
    }
}
