package com.meltatec.children.FaceCertification.base;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * What the device offers the face photo screen.
 */
public class DeviceUtils {

    /** Whether the device has a camera (front or back). */
    public static boolean checkCameraHardware(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
