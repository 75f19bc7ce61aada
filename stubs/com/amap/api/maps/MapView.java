/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps, a native renderer not served on Maven Central): the map
 * view. It renders no tiles (a plain background); its AMap controller keeps the map's state.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private AMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE8, 0xEC, 0xE0));
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map = null;
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
