/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps): a marker on the map, either at a geographic
 * position or pinned to a screen point.
 */
package com.amap.api.maps.model;

import android.graphics.Point;

public class Marker {
    private LatLng position;
    private Point pixels;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public void setPosition(LatLng position) {
        this.position = position;
        this.pixels = null;
    }

    public void setPositionByPixels(int x, int y) {
        this.pixels = new Point(x, y);
    }

    public LatLng getPosition() {
        return position;
    }
}
