/*
 * Stand-in for AMap's search SDK (com.amap.api.services): the address found for a point, with the places
 * around it (nearest first).
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {
    private final String province;
    private final String city;
    private final String district;
    private final String formatAddress;
    private final String cityCode;
    private final List<PoiItem> pois;

    RegeocodeAddress(String province, String city, String district, String formatAddress, String cityCode,
                     List<PoiItem> pois) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.formatAddress = formatAddress;
        this.cityCode = cityCode;
        this.pois = pois;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    /** The stand-in's data holds no buildings. */
    public String getBuilding() {
        return "";
    }

    public String getCityCode() {
        return cityCode;
    }

    public List<PoiItem> getPois() {
        return pois;
    }
}
