package com.meltatec.children.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.blankj.utilcode.util.Utils;

/**
 * One position fix from the device: the last known one when there is one, else a new fix.
 * The caller holds the location permission.
 */
public class LocationUtil {

    public interface LocationListener {
        void onLocationSuccess(String lat, String lng, boolean isCached);

        /** No fix could be had. */
        void onLocationError();

        /** Location is switched off on the device. */
        void onLocationAccess();
    }

    @SuppressLint("MissingPermission")
    public static void getLocationPre(LocationListener listener) {
        LocationManager manager = (LocationManager) Utils.getApp().getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.isProviderEnabled(name)) {
                Location last = manager.getLastKnownLocation(name);
                if (last != null) {
                    listener.onLocationSuccess(String.valueOf(last.getLatitude()), String.valueOf(last.getLongitude()), true);
                    return;
                }
                if (provider == null) {
                    provider = name;
                }
            }
        }
        if (provider == null) {
            listener.onLocationAccess();
            return;
        }
        try {
            manager.requestSingleUpdate(provider, location -> listener.onLocationSuccess(
                    String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), false),
                    Looper.getMainLooper());
        } catch (RuntimeException e) {
            listener.onLocationError();
        }
    }
}
