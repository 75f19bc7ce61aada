/*
 * Stand-in for AMap's location SDK (com.amap.api.location; the served jar locates only through AMap's servers):
 * hears the fixes of an AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
