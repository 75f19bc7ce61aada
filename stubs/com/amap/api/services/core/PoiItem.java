/*
 * Stand-in for AMap's search SDK (com.amap.api.services): one place (POI) found by a search.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final LatLonPoint point;
    private final String provinceName;
    private final String cityName;
    private final String adName;
    private final String snippet;
    final String cityCode;

    /**
     * Package-private in this stub, so only the stub's place list makes items, unlike the SDK,
     * whose PoiItem has a public constructor.
     */
    PoiItem(String title, LatLonPoint point, String provinceName, String cityName, String adName,
            String snippet, String cityCode) {
        this.title = title;
        this.point = point;
        this.provinceName = provinceName;
        this.cityName = cityName;
        this.adName = adName;
        this.snippet = snippet;
        this.cityCode = cityCode;
    }

    public String getTitle() {
        return title;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    /** The district. */
    public String getAdName() {
        return adName;
    }

    /** The street address. */
    public String getSnippet() {
        return snippet;
    }

    @Override
    public String toString() {
        return title;
    }
}
