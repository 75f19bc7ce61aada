package com.meltatec.children.FaceCertification.base;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * A live preview of the device's camera (android.hardware.Camera) that takes pictures. The camera
 * is open while the surface exists and the screen is resumed; pictures are kept as JPEG bytes.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    /** Told "true" once a picture has been taken. */
    public interface TakePictureCallback {
        void success(String uri);
    }

    /** Whether the flash is on, for every preview. */
    public static boolean isFlashing = false;

    private Camera camera;
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private boolean paused = false;
    protected byte[] picture;

    public CameraView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public void onResume() {
        paused = false;
        open();
    }

    public void onPause() {
        paused = true;
        release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    /** Takes a picture; the preview stops on it until cancelSavePicture. */
    public void takePicture(final TakePictureCallback callback) {
        if (camera == null) {
            return;
        }
        camera.takePicture(null, null, (data, c) -> {
            picture = data;
            callback.success("true");
        });
    }

    /** Drops the picture taken and goes back to the live preview. */
    public void cancelSavePicture() {
        picture = null;
        if (camera != null) {
            camera.startPreview();
        }
    }

    /** Front camera to back camera and back again. */
    public void switchCameraFacing() {
        facing = facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        release();
        open();
    }

    /** Turns the flash on or off. */
    public void switchCameraFlashing() {
        isFlashing = !isFlashing;
        if (camera != null) {
            setFlash(camera.getParameters());
        }
    }

    private void setFlash(Camera.Parameters parameters) {
        String mode = isFlashing ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (parameters.getSupportedFlashModes() != null && parameters.getSupportedFlashModes().contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    private void open() {
        if (camera != null || paused || !getHolder().getSurface().isValid()) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (id < 0 || info.facing == facing) {
                id = i;
            }
            if (info.facing == facing) {
                break;
            }
        }
        if (id < 0) {
            return;
        }
        try {
            camera = Camera.open(id);
            Camera.getCameraInfo(id, info);
            camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation);
            Camera.Parameters parameters = camera.getParameters();
            // the picture comes out upright for a phone held upright
            parameters.setRotation(info.orientation);
            camera.setParameters(parameters);
            setFlash(camera.getParameters());
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Log.e("CameraView", "camera unavailable", e);
            release();
        }
    }

    private void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
