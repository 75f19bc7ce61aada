/*
 * Stand-in for AMap's search SDK (com.amap.api.services; the served jar answers only from AMap's servers):
 * point-to-address search over the stand-in's place list (core/pois.tsv). The address is that of the nearest
 * place within the query's radius (empty when none is), and the places within the radius come with it,
 * nearest first. Answers arrive asynchronously on the main thread with code 1000, as the SDK's do.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.PoiStore;

import java.util.List;

public class GeocodeSearch {
    /** The point is in AMap's own (GCJ-02) coordinates. */
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        List<PoiItem> near = PoiStore.near(query.getPoint(), query.getRadius());
        RegeocodeAddress address;
        if (near.isEmpty()) {
            address = new RegeocodeAddress("", "", "", "", "", near);
        } else {
            PoiItem nearest = near.get(0);
            // A city that is its own province (Beijing, Shanghai, ...) is named once.
            String city = nearest.getCityName().equals(nearest.getProvinceName()) ? "" : nearest.getCityName();
            address = new RegeocodeAddress(nearest.getProvinceName(), nearest.getCityName(), nearest.getAdName(),
                    nearest.getProvinceName() + city + nearest.getAdName() + nearest.getSnippet(),
                    PoiStore.cityCode(nearest), near);
        }
        final RegeocodeResult result = new RegeocodeResult(query, address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onRegeocodeSearched(result, 1000);
            }
        });
    }
}
