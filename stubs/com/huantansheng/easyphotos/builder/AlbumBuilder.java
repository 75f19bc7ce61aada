/*
 * Stand-in for EasyPhotos' AlbumBuilder (com.huantansheng.easyphotos, not served on Maven Central):
 * starts the platform picker or camera through the activity's ActivityResultRegistry and hands the
 * pictures to the SelectCallback as Photo items with a readable file path.
 */
package com.huantansheng.easyphotos.builder;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.huantansheng.easyphotos.callback.SelectCallback;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike EasyPhotos' own album, which stops the user at the count, the platform picker may hand
 * back more pictures than setCount allows; the extras are dropped here, as are pictures that yield
 * no readable path. Nothing at all is passed to the callback on cancel, on a camera shot that left
 * an empty file, or when no picture is left.
 */
public class AlbumBuilder {
    private static final AtomicInteger NEXT_KEY = new AtomicInteger();
    private final FragmentActivity activity;
    private final boolean camera;
    private String authority;
    private int count = 1;
    private boolean original;

    public AlbumBuilder(FragmentActivity activity, boolean camera) {
        this.activity = activity;
        this.camera = camera;
    }

    public AlbumBuilder setFileProviderAuthority(String authority) {
        this.authority = authority;
        return this;
    }

    /** Most pictures the album hands back. */
    public AlbumBuilder setCount(int count) {
        this.count = Math.max(1, count);
        return this;
    }

    /** The stand-in has no puzzle screen, which is what false asks for. */
    public AlbumBuilder setPuzzleMenu(boolean shouldShow) {
        return this;
    }

    /** With no menu to toggle, the result is "original" when the menu would start checked and usable. */
    public AlbumBuilder setOriginalMenu(boolean isChecked, boolean usable, String unusableHint) {
        this.original = isChecked && usable;
        return this;
    }

    public void start(SelectCallback callback) {
        Intent intent;
        File shot = null;
        Uri shotUri = null;
        if (camera) {
            File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) dir = new File(activity.getFilesDir(), "Pictures");
            dir.mkdirs();
            shot = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            shotUri = FileProvider.getUriForFile(activity, authority, shot);
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, shotUri)
                    .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
        }
        final File file = shot;
        final Uri fileUri = shotUri;
        final ActivityResultLauncher<Intent>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = activity.getActivityResultRegistry().register(
                "easyphotos#" + NEXT_KEY.incrementAndGet(),
                new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult result) -> {
                    launcher[0].unregister();
                    if (result.getResultCode() != Activity.RESULT_OK) return;
                    ArrayList<Photo> photos = new ArrayList<>();
                    if (camera) {
                        if (file.length() > 0) photos.add(new Photo(fileUri, file.getAbsolutePath()));
                    } else {
                        for (Uri uri : picked(result.getData())) {
                            if (photos.size() == count) break;
                            String path = readablePath(uri);
                            if (path != null) photos.add(new Photo(uri, path));
                        }
                    }
                    if (!photos.isEmpty()) callback.onResult(photos, original);
                });
        launcher[0].launch(intent);
    }

    private static List<Uri> picked(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** A file path for the picture: its own file when it has one, else a copy in the cache. */
    private String readablePath(Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        String[] column = {MediaStore.MediaColumns.DATA};
        try (Cursor c = activity.getContentResolver().query(uri, column, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getColumnIndex(column[0]) >= 0) {
                String path = c.getString(c.getColumnIndex(column[0]));
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (RuntimeException ignored) {
            // a provider without a DATA column: copy below
        }
        File dir = new File(activity.getCacheDir(), "easyphotos");
        dir.mkdirs();
        File copy = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
