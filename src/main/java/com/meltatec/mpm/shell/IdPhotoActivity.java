/*
 * Handles one capture request from start to end. onCreate checks the camera permission, openCamera
 * launches a camera app with a FileProvider URI for the photo file, onActivityResult checks the
 * file, upload sends it with OkHttp, and finishOnUi sets the result on the UI thread. The photo
 * path is rebuilt from requestId in each onCreate, so it stays known if the activity is recreated
 * while the camera app is in front. Each path ends in finishFailed, finishCanceled or finishOnUi,
 * and each of these sets a result and then finishes.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 证件照拍摄页面（由IdPhotoBridge以请求码3001启动）
 *
 * Takes the photo with the device camera into cacheDir/idphoto, uploads it to baseUrl with the page's token
 * and returns the extras IdPhotoBridge.onActivityResult reads: success, uploadResult (the server's file
 * record: ossUrl, ossKey, fileSize, ...) and ossUrl/timestamp/platform, or errorCode/errorMessage/timestamp.
 * A cancelled capture or a refused camera permission returns RESULT_CANCELED with errorCode/errorMessage.
 */
public class IdPhotoActivity extends Activity {

    private static final String TAG = "IdPhotoActivity";

    /**
     * Both request codes are checked in their callbacks, so results for any other code are
     * ignored.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    /** Uploads go to this path under the page's baseUrl. */
    static final String UPLOAD_PATH = "idphoto/upload";

    private File photoFile;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText(R.string.idphoto_taking);
        setContentView(status);

        String requestId = getIntent().getStringExtra("requestId");
        // A given requestId always maps to the same file, so retaking under one id overwrites the
        // earlier photo; a null requestId becomes "null.jpg" through string concatenation.
        photoFile = new File(new File(getCacheDir(), "idphoto"), requestId + ".jpg");
        // A restored instance has already asked for permission or launched the camera, so it waits
        // for that pending result instead of starting again.
        if (savedInstanceState != null) {
            return;
        }
        // Below Android 6 the permission is granted at install, so the camera opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finishCanceled("ERROR.IDPHOTO.PERMISSION_DENIED", getString(R.string.idphoto_camera_denied));
        }
    }

    private void openCamera() {
        File dir = photoFile.getParentFile();
        // exists is checked first because mkdirs also returns false for a directory that already
        // exists.
        if (!dir.exists() && !dir.mkdirs()) {
            finishFailed("ERROR.IDPHOTO.CAPTURE_FAILED", getString(R.string.idphoto_capture_failed));
            return;
        }
        // The authority must match a FileProvider declared for the app; if it does not,
        // getUriForFile throws IllegalArgumentException.
        Uri output = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags let the camera app write the photo through the URI into this app's
        // private cache.
        camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(camera, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "[IdPhotoActivity] ❌ 没有可用的相机应用", e);
            finishFailed("ERROR.IDPHOTO.CAPTURE_FAILED", getString(R.string.idphoto_no_camera));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        // Any result other than OK, including pressing back in the camera app, is treated as a
        // cancellation.
        if (resultCode != RESULT_OK) {
            finishCanceled("ERROR.IDPHOTO.USER_CANCELED", getString(R.string.idphoto_canceled));
        } else if (!photoFile.isFile() || photoFile.length() == 0) {
            finishFailed("ERROR.IDPHOTO.CAPTURE_FAILED", getString(R.string.idphoto_capture_failed));
        } else {
            status.setText(R.string.idphoto_uploading);
            upload();
        }
    }

    /** POSTs the photo as multipart to baseUrl/idphoto/upload with the page's token; the ids go in the query. */
    private void upload() {
        Intent in = getIntent();
        // parse returns null for a null or malformed baseUrl, such as one without an http or https
        // scheme.
        HttpUrl base = HttpUrl.parse(in.getStringExtra("baseUrl"));
        if (base == null) {
            finishFailed("ERROR.IDPHOTO.UPLOAD_FAILED", getString(R.string.idphoto_upload_failed));
            return;
        }
        HttpUrl url = base.newBuilder().addPathSegments(UPLOAD_PATH)
                .addQueryParameter("requestId", in.getStringExtra("requestId"))
                .addQueryParameter("memberId", in.getStringExtra("memberId"))
                .addQueryParameter("orgId", in.getStringExtra("orgId"))
                .addQueryParameter("quality", in.getStringExtra("quality"))
                .build();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", photoFile.getName(),
                        RequestBody.create(photoFile, MediaType.parse("image/jpeg")))
                .build();
        Request request = new Request.Builder().url(url)
                .header("Authorization", "Bearer " + in.getStringExtra("token"))
                .post(body).build();
        // A new client is made for each upload. The callbacks run on an OkHttp thread, which is
        // why results go through finishOnUi.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "[IdPhotoActivity] ❌ 上传失败: " + e.getMessage(), e);
                finishOnUi(false, null, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read into text before any parsing.
                String text = response.body() != null ? response.body().string() : "";
                String uploadResult = null;
                // The message starts as the status line, for example "HTTP 502", and is replaced
                // by the reply's message field when the body is JSON.
                String message = "HTTP " + response.code();
                try {
                    JSONObject reply = new JSONObject(text);
                    message = reply.optString("message", message);
                    JSONObject datas = reply.optJSONObject("datas");
                    // Success needs all three conditions: a 2xx status, code 200 in the body, and
                    // a datas object. For example, HTTP 200 with {"code":401} fails and shows the
                    // server's message.
                    if (response.isSuccessful() && reply.optInt("code") == 200 && datas != null) {
                        uploadResult = datas.toString();
                    }
                } catch (Exception e) {
                    // A body that is not JSON keeps the "HTTP n" message and counts as a failure.
                    Log.e(TAG, "[IdPhotoActivity] ❌ 上传结果无法解析: " + text, e);
                }
                finishOnUi(uploadResult != null, uploadResult, message);
            }
        });
    }

    private void finishOnUi(final boolean success, final String uploadResult, final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!success) {
                    // The failure text gets the detail appended, for example "<upload failed
                    // text>: HTTP 502", or nothing when the message is null.
                    finishFailed("ERROR.IDPHOTO.UPLOAD_FAILED", getString(R.string.idphoto_upload_failed)
                            + (message != null ? ": " + message : ""));
                    return;
                }
                Intent result = new Intent();
                result.putExtra("success", true);
                result.putExtra("uploadResult", uploadResult);
                try {
                    // optString gives an empty string when the record has no ossUrl.
                    result.putExtra("ossUrl", new JSONObject(uploadResult).optString("ossUrl"));
                } catch (Exception ignored) {
                    // uploadResult was made from a JSONObject just before
                }
                result.putExtra("timestamp", System.currentTimeMillis());
                result.putExtra("platform", "android");
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Captured but not delivered: RESULT_OK with success false, as IdPhotoBridge reads a failure. */
    private void finishFailed(String code, String message) {
        Intent result = new Intent();
        result.putExtra("success", false);
        result.putExtra("errorCode", code);
        result.putExtra("errorMessage", message);
        result.putExtra("timestamp", System.currentTimeMillis());
        setResult(RESULT_OK, result);
        finish();
    }

    private void finishCanceled(String code, String message) {
        Intent result = new Intent();
        result.putExtra("errorCode", code);
        result.putExtra("errorMessage", message);
        // Only errorCode and errorMessage are set here; the caller tells this case apart by
        // RESULT_CANCELED, since success and timestamp are absent.
        setResult(RESULT_CANCELED, result);
        finish();
    }
}
