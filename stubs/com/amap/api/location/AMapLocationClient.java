/*
 * Stand-in for AMap's location SDK (com.amap.api.location; the served jar locates only through AMap's servers):
 * locates with the platform's LocationManager (GPS and network providers; the freshest last known fix, else a
 * new one) and names the place with the search stand-in's nearest place (com.amap.api.services). Fixes and
 * errors reach the listener on the main thread. As the SDK does, it refuses to locate until the privacy
 * policy has been shown and agreed to.
 */
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiStore;

import java.util.List;

/**
 * Locates through the platform's LocationManager and takes the address from the stub's local place
 * list (the nearest place within 1000 metres), while the SDK gets both from AMap's servers.
 */
public class AMapLocationClient {
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location fix) {
            if (option.isOnceLocation() || option.isOnceLocationLatest()) {
                stopLocation();
            }
            deliver(located(fix));
        }
    };

    public AMapLocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        if (!privacyShown || !privacyAgreed) {
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_NOT_AGREE_PRIVACY, "privacy not agreed"));
            return;
        }
        try {
            Location best = null;
            String provider = null;
            for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (!manager.isProviderEnabled(name)) {
                    continue;
                }
                Location last = manager.getLastKnownLocation(name);
                if (last != null && (best == null || last.getTime() > best.getTime())) {
                    best = last;
                }
                if (provider == null) {
                    provider = name;
                }
            }
            if (provider == null) {
                deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_NOENOUGHSATELLITES, "no location provider on"));
                return;
            }
            boolean once = option.isOnceLocation() || option.isOnceLocationLatest();
            if (best != null) {
                deliver(located(best));
            }
            if (best == null || !once) {
                // Updates come only from the first enabled provider, GPS before network, and the
                // option's location mode is ignored, unlike the SDK, which honours it.
                manager.requestLocationUpdates(provider, option.getInterval(), 0f, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            deliver(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "no location permission"));
        }
    }

    public void stopLocation() {
        manager.removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation located(Location fix) {
        // The fix keeps the provider's coordinates unconverted, whereas the SDK reports GCJ-02
        // coordinates within China.
        AMapLocation location = new AMapLocation(fix);
        if (option.isNeedAddress()) {
            List<PoiItem> near = PoiStore.near(new LatLonPoint(fix.getLatitude(), fix.getLongitude()), 1000f);
            if (!near.isEmpty()) {
                PoiItem place = near.get(0);
                location.setAddress(place.getProvinceName() + place.getAdName() + place.getSnippet() + place.getTitle(),
                        PoiStore.cityCode(place));
            }
        }
        return location;
    }

    private void deliver(final AMapLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLocationChanged(location);
                }
            }
        });
    }
}
