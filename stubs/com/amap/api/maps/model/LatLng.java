/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps, a native renderer not served on Maven Central):
 * a geographic point in AMap's own coordinate system.
 */
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
