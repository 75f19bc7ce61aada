/*
 * Decodes an image file in stages: it reads the bounds only, then does a subsampled decode, then
 * turns the picture by the angle that rotation reads from the EXIF orientation tag, then draws it
 * scaled into a new RGB_565 bitmap.
 */
package com.meltatec.children.FaceRelevant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Pictures for android.media.FaceDetector, which takes only RGB_565 bitmaps of an even width.
 */
public class ImageFaceUtils {

    /**
     * The picture at path, upright (its EXIF orientation applied) and scaled to fit width x height,
     * as an RGB_565 bitmap of an even width; null when the file is no picture.
     */
    public static Bitmap getBitmap(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A size that is not positive means the bounds pass could not read the file as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while half again still covers both targets. A 4000x3000 file for
        // 640x480 stops at sample 4 and decodes to 1000x750.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation(path));
        Bitmap upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        // Fitted on the rotated size and capped at 1, so pictures are only shrunk. For example,
        // 1000x750 into 640x480 gives 0.64.
        float scale = Math.min(1f, Math.min((float) width / upright.getWidth(), (float) height / upright.getHeight()));
        // Clearing the low bit makes the width even, so 641 becomes 640. The minimums of 2 and 1
        // keep tiny results drawable.
        int w = Math.max(2, Math.round(upright.getWidth() * scale) & ~1);
        int h = Math.max(1, Math.round(upright.getHeight() * scale));
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        canvas.scale((float) w / upright.getWidth(), (float) h / upright.getHeight());
        canvas.drawBitmap(upright, 0, 0, null);
        return result;
    }

    private static int rotation(String path) {
        try {
            // Any other orientation, including the mirrored ones, and a file whose tags can't be
            // read count as no turn.
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
