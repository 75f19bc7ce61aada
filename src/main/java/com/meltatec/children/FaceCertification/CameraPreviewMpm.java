package com.meltatec.children.FaceCertification;

import android.content.Context;

import com.meltatec.children.FaceCertification.base.CameraView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The face photo screen's camera preview (the front camera first). The picture taken is saved to
 * the app's cache folder for the face check and the upload.
 */
public class CameraPreviewMpm extends CameraView {

    public CameraPreviewMpm(Context context) {
        super(context);
    }

    /** Writes the picture taken to cache/face and gives its path ("" when there is none). */
    public String savePicture() {
        if (picture == null) {
            return "";
        }
        File file = new File(getContext().getCacheDir(), "face/" + System.currentTimeMillis() + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        } catch (IOException e) {
            return "";
        }
        return file.getPath();
    }
}
