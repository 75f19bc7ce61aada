/*
 * Stand-in for Luban (top.zibin.luban, not served on Maven Central): JPEG compression of one
 * picture off the main thread, callbacks on the main thread. A picture of at most ignoreBy KB is
 * handed back as it is. A larger one is decoded upright (EXIF orientation applied), scaled so its
 * long side is at most 1280 px and written as a JPEG (quality 60) into the app's cache; while the
 * result is not smaller than the source it is halved again, so every pass makes the file smaller.
 */
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Luban {
    private static final int LONG_SIDE = 1280;
    private static final int QUALITY = 60;

    private final Context context;
    private File source;
    private int ignoreKb = 100;
    private OnCompressListener listener;

    private Luban(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Luban with(Context context) {
        return new Luban(context);
    }

    public Luban load(File file) {
        this.source = file;
        return this;
    }

    public Luban load(String path) {
        this.source = path == null ? null : new File(path);
        return this;
    }

    /** Pictures of at most this many KB are not compressed. */
    public Luban ignoreBy(int kb) {
        this.ignoreKb = kb;
        return this;
    }

    public Luban setCompressListener(OnCompressListener listener) {
        this.listener = listener;
        return this;
    }

    public void launch() {
        Handler main = new Handler(Looper.getMainLooper());
        final File in = source;
        final OnCompressListener out = listener;
        main.post(out::onStart);
        new Thread(() -> {
            try {
                File result = compress(in);
                main.post(() -> out.onSuccess(result));
            } catch (IOException | RuntimeException e) {
                main.post(() -> out.onError(e));
            }
        }, "luban").start();
    }

    private File compress(File in) throws IOException {
        if (in == null || !in.isFile()) throw new IOException("no picture at " + in);
        if (in.length() <= ignoreKb * 1024L) return in;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(in.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("not a picture: " + in);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / opts.inSampleSize > LONG_SIDE * 2) opts.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(in.getPath(), opts);
        if (bitmap == null) throw new IOException("not a picture: " + in);
        bitmap = upright(bitmap, in);
        float scale = Math.min(1f, (float) LONG_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        byte[] jpeg;
        while (true) {
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap sized = scale == 1f ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            sized.compress(Bitmap.CompressFormat.JPEG, QUALITY, bytes);
            jpeg = bytes.toByteArray();
            if (jpeg.length < in.length() || (w == 1 && h == 1)) break;
            scale /= 2;
        }
        File dir = new File(context.getCacheDir(), "luban_disk_cache");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File result = new File(dir, System.currentTimeMillis() + "_" + (int) (Math.random() * 1000) + ".jpg");
        try (OutputStream out = new FileOutputStream(result)) {
            out.write(jpeg);
        }
        return result;
    }

    private static Bitmap upright(Bitmap bitmap, File file) {
        int degrees;
        try {
            switch (new ExifInterface(file.getPath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
}
