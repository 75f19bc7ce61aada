/*
 * Captures a face photo with an in-app camera preview, accepts it only when Android's FaceDetector
 * finds exactly one face in it, and then compresses and uploads it. initView wires the buttons and
 * asks for storage permission, and a grant attaches the CameraPreviewMpm preview, which onResume
 * and onPause then forward to. A shutter press takes a picture, then clicks itself again to save
 * it and run detection; success hides the camera and shows the photo with retake and upload
 * buttons. Upload runs the saved file through repeated Luban compression before WebViewActivity's
 * faceupload sends it. Results reach other code through HttpsManager's static isface, pictureUri
 * and finalValue.
 */
package com.meltatec.children.FaceCertification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.meltatec.children.FaceCertification.base.CameraView;
import com.meltatec.children.FaceCertification.base.DeviceUtils;
import com.meltatec.children.FaceRelevant.ImageFaceUtils;
import com.meltatec.children.R;
import com.meltatec.children.activity.PhotoSelectActivity;
import com.meltatec.children.activity.WebViewActivity;
import com.meltatec.children.base.BaseActivity;
import com.meltatec.children.model.GlideEngineModel;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.I18NUtils;
import com.meltatec.children.utils.NoticePermissionUtils;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.StatusBarUtil;
import com.meltatec.children.utils.ToastUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Shares its outcome through static HttpsManager fields rather than an activity result: isface and
 * pictureUri are set on detection and read back by the upload button, and finalValue is cleared
 * when the user leaves.
 */
public class FaceCertificateActivity extends BaseActivity {
    private CameraPreviewMpm mCameraPreview;
    private FrameLayout parentView;
    /**
     * True only between a taken picture and its save-and-detect step, and briefly in the failure
     * path so that the cancel button resets the camera instead of closing the screen.
     */
    private Boolean issave = false;
    Uri uri= Uri.parse("");
    ProgressBar uploadProgressBar;


    @Override
    public int setLayoutId() {
        return R.layout.facecertificate;
    }

    @Override
    public void initData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCameraPreview != null) {
            mCameraPreview.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCameraPreview != null) {
            mCameraPreview.onPause();
        }
    }

    /**
     * Assigned in initView; the shutter listener reads switch_button, ivflasing, cancle_button and
     * the other views only when clicked, after all of them have been looked up.
     */
    ImageView mask_img,take_photo_button,switch_button,ivflasing;
    Button cancle_button,remake,uploadButton;
    PhotoView show;
    @Override
    public void initView() {
        // Without a camera the method returns before any listener is set or permission requested,
        // so the screen stays inert.
        if (!DeviceUtils.checkCameraHardware(this)) {
            Toast.makeText(this,"当前设备无法不支持相机！",Toast.LENGTH_SHORT).show();
            return;
        }
        StatusBarUtil.setStatusBarColor(this, R.color.share_text);
        StatusBarUtil.setLightStatusBar(this, false, false);
        take_photo_button=findViewById(R.id.take_photo_button);
        take_photo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCameraPreview == null) return; // no preview until the storage permission is granted
                if (issave) {
                    issave=false;
                    HttpsManager.isface=false;
                    String imgpath=mCameraPreview.savePicture();
                    Log.i("返回路径",imgpath);
                    ToastUtils.showShort(getResources().getString((R.string.face_dete)));
                    // The saved path is turned back into a real file path and decoded through
                    // ImageFaceUtils.getBitmap with 600 and 800; a null bitmap ends the press with
                    // issave already false, so the next press takes a fresh picture.
                    Bitmap bitmap = ImageFaceUtils.getBitmap(GlideEngineModel.getRealFilePath(FaceCertificateActivity.this, Uri.parse(imgpath)),600,800);
                    if (bitmap != null) {
                        // Up to three faces are searched for, and findFaces returns how many it
                        // found; only exactly one passes, so a frame with two people (count 2) or
                        // none (count 0) is rejected.
                        FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 3);
                        FaceDetector.Face[] faces = new FaceDetector.Face[3];
                        int facesign = faceDetector.findFaces(bitmap, faces);
                        if (facesign == 1) {
                            HttpsManager.isface=true;
                           // The upload button later reads this path back, so it must be set
                           // before upload becomes visible.
                           HttpsManager.pictureUri=imgpath;
                            mask_img.setVisibility(View.GONE);
                            switch_button.setVisibility(View.GONE);
                            ivflasing.setVisibility(View.GONE);
                            ToastUtils.showLong(getResources().getString((R.string.face_succe)));
                            parentView.setVisibility(View.GONE);
                            show.setVisibility(View.VISIBLE);
                            show.setBackgroundColor(getResources().getColor(R.color.black));
                            show.setImageBitmap(bitmap);
                            show.setAdjustViewBounds(true);
                            take_photo_button.setVisibility(View.GONE);
                            cancle_button.setVisibility(View.GONE);
                            remake.setVisibility(View.VISIBLE);
                            uploadButton.setVisibility(View.VISIBLE);
                        } else {
                            HttpsManager.isface=false;
                            mask_img.setImageResource(R.mipmap.im_zhiyinxian);
                            take_photo_button.setImageResource(R.mipmap.take_button);
                            switch_button.setVisibility(View.VISIBLE);
                            mask_img.setVisibility(View.VISIBLE);
                            ivflasing.setVisibility(View.VISIBLE);
                            ToastUtils.showLong(getResources().getString((R.string.face_nosucce)));
                            // issave is set to true just before the programmatic cancel click so
                            // that cancel takes its reset branch rather than clearing finalValue
                            // and finishing.
                            mCameraPreview.cancelSavePicture();
                            issave=true;
                            cancle_button.performClick();
                        }
                    }
                } else {
                    mCameraPreview.takePicture(new CameraView.TakePictureCallback() {
                        @Override
                        public void success(String uri) {
                            // Only the string "true" advances the flow; any other value leaves
                            // issave false and the screen unchanged.
                            if (uri.equals("true")) {
                                issave = true;
                                switch_button.setVisibility(View.GONE);
                                ivflasing.setVisibility(View.GONE);
                                mask_img.setImageResource(0);
                                // performClick runs this same listener right away, now with issave
                                // true, so saving and detection follow the capture within the
                                // callback.
                                take_photo_button.performClick();
                            }
                        }
                    });
                }
            }
        });
        switch_button=findViewById(R.id.switch_button);
        switch_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCameraPreview == null) return;
                mCameraPreview.switchCameraFacing();
            }
        });
        cancle_button=findViewById(R.id.cancle_button);
        cancle_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button is visible only in capture mode, where issave is normally
                // false, so a user tap closes the screen; the reset branch is reached from the
                // failed-detection path.
                if (issave) {
                    issave=false;
                    mCameraPreview.cancelSavePicture();
                    mask_img.setImageResource(R.mipmap.im_zhiyinxian);
                    take_photo_button.setImageResource(R.mipmap.take_button);
                    take_photo_button.setVisibility(View.VISIBLE);
                    cancle_button.setVisibility(View.VISIBLE);
                    switch_button.setVisibility(View.VISIBLE);
                    mask_img.setVisibility(View.VISIBLE);
                    ivflasing.setVisibility(View.VISIBLE);
                    show.setVisibility(View.GONE);
                    parentView.setVisibility(View.VISIBLE);
                    remake.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.GONE);
                } else {
                    HttpsManager.finalValue="";
                    finish();
                }
            }
        });
        ivflasing=findViewById(R.id.flash_button);
        ivflasing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCameraPreview == null) return;
                mCameraPreview.switchCameraFlashing();
                // The icon follows the static CameraPreviewMpm.isFlashing as it stands after the
                // toggle.
                ivflasing.setImageResource(CameraPreviewMpm.isFlashing? R.mipmap.flash_open:R.mipmap.flash_close);
            }
        });
        mask_img=findViewById(R.id.mask_img);
        show=findViewById(R.id.show);
        show.enable();
        uploadProgressBar=findViewById(R.id.progressbar);
        remake=findViewById(R.id.remake);
        remake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retake is shown only after a successful detection, which needs a preview, and
                // issave is already false then, so no flag is touched here.
                mCameraPreview.cancelSavePicture();
                mask_img.setImageResource(R.mipmap.im_zhiyinxian);
                take_photo_button.setImageResource(R.mipmap.take_button);
                take_photo_button.setVisibility(View.VISIBLE);
                cancle_button.setVisibility(View.VISIBLE);
                switch_button.setVisibility(View.VISIBLE);
                mask_img.setVisibility(View.VISIBLE);
                ivflasing.setVisibility(View.VISIBLE);
                show.setVisibility(View.GONE);
                parentView.setVisibility(View.VISIBLE);
                remake.setVisibility(View.GONE);
                uploadButton.setVisibility(View.GONE);
                // Unlike the cancel reset, this also hides the progress bar, since an upload may
                // have shown it.
                uploadProgressBar.setVisibility(View.GONE);
            }
        });
        uploadButton=findViewById(R.id.upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bar is handed on to faceupload, and the compression error path hides it
                // again.
                uploadProgressBar.setVisibility(View.VISIBLE);
                String path= GlideEngineModel.getRealFilePath(FaceCertificateActivity.this, Uri.parse(HttpsManager.pictureUri));
                upload(path);
            }
        });
        requestStoragePermission();
    }
    @SuppressLint("CheckResult")
    private void requestStoragePermission() {
        RxPermissions rxPermissions = new RxPermissions(FaceCertificateActivity.this);
        // The preview and its container are attached once, at the first granted permission. A refusal
        // that can still be asked about triggers a new request. A permanent refusal opens the
        // system settings screen.
        rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(permission -> {
            if (permission.granted) {
                if (mCameraPreview != null) return; // each grant is emitted on its own
                parentView = findViewById(R.id.camera_preview_layout);
                mCameraPreview = new CameraPreviewMpm(FaceCertificateActivity.this);
                parentView.addView(mCameraPreview);
            } else if (permission.shouldShowRequestPermissionRationale) {
                ToastUtils.showShort("拒绝权限申请,照片无法正常写入");
                // A new request asks for both permissions again and subscribes again.
                requestStoragePermission();
            } else {
                // 跳转到权限设置界面
                NoticePermissionUtils.skipPermissionSetting(FaceCertificateActivity.this);
            }

        });
    }
    public void upload(String path){
        File file = new File(path);
        // mkdir creates only the last missing directory level.
        if (!file.getParentFile().exists()){
            file.getParentFile().mkdir();
        }
        lubanface(file);
    }
    /**
     * Converts the stored "morelang" preference through I18NUtils into the language value that
     * faceupload receives.
     */
    private  String language(){
        return I18NUtils.parseToLangWithMoreLang(this,SPStaticUtils.getString("morelang"));
    }
    /**
     * Compresses repeatedly until the result is at most 30 KB, or a pass no longer makes it smaller,
     * and only then uploads. Each pass compresses the output of the previous pass.
     */
    public void lubanface(File file){
        // Files at or under 30 KB are left uncompressed by ignoreBy(30); the file returned then
        // has the same length as the input, so the no-shrink test below uploads it at once.
        Luban.with(this)
                .load(file)                     //传入文件
                .ignoreBy(30)              //忽略不压缩图片的大小
                .setCompressListener(new OnCompressListener() { //设置回调
                    @Override
                    public void onStart() {
                    }
                    @Override
                    public void onSuccess(File files) {
                        // 压缩成功后调用，返回压缩后的图片文件；仍大于30KB时继续压缩
                        String filesize = new PhotoSelectActivity().pathSize(files.getPath());
                        // The size comes back as text with a unit, its number in the device's
                        // format ("45,200KB" in German), so the KB figure is taken from the length.
                        // 45.2 KB is above 30, so another pass runs if this one shrank the file.
                        // 28 KB is uploaded.
                        if (filesize.contains("KB")){
                            // Example: 35840 bytes give 35840 / 1024 = 35.0 KB, above 30, so the
                            // result is compressed again if it is shorter than this pass's input.
                            float size = files.length() / 1024f;
                            // file is the input of this pass, so the recursion stops as soon as a
                            // pass fails to shrink its own input, which keeps it from looping on a
                            // file that cannot get smaller.
                            if (size>30 && files.length() < file.length()){
                                lubanface(files);
                            }else {
                                // faceupload receives the language, the last compressed file, this
                                // activity and the progress bar.
                                WebViewActivity.Static.Companion.faceupload(language(),files,FaceCertificateActivity.this,uploadProgressBar);
                            }
                        }else {
                            // A size reported in MB is always above 30 KB, so it is compressed
                            // again without parsing the number while a pass still shrinks it.
                            if (filesize.contains("MB")){
                                // Example: a 2.4 MB photo that a pass brings to 900 KB runs again
                                // and is then tested against the KB rule; a pass that leaves the
                                // length unchanged uploads the file as it is.
                                if (files.length() < file.length()){
                                    lubanface(files);
                                }else {
                                    WebViewActivity.Static.Companion.faceupload(language(),files,FaceCertificateActivity.this,uploadProgressBar);
                                }
                            }
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        // A compression failure ends the flow with a toast and no retry; the
                        // retake and upload buttons stay visible for another attempt.
                        uploadProgressBar.setVisibility(View.GONE);
                        ToastUtils.showLong("图片上传失败");
                    }
                }).launch();    //启动压缩
    }
}
