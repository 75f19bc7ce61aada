/*
 * Stand-in for AMap's location SDK (com.amap.api.location; the served jar locates only through AMap's servers):
 * a fix from the device's location providers, with an error code (0 when located) and, when asked for, the
 * address of the nearest known place.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    /** The location permission is missing. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    /** No location provider is on, or none gave a fix. */
    public static final int ERROR_CODE_FAILURE_NOENOUGHSATELLITES = 13;
    /** The privacy policy was not shown and agreed to first. */
    public static final int ERROR_CODE_FAILURE_NOT_AGREE_PRIVACY = 555;

    private int errorCode;
    private String errorInfo = "success";
    private String address = "";
    private String cityCode = "";

    public AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    void setAddress(String address, String cityCode) {
        this.address = address;
        this.cityCode = cityCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getCityCode() {
        return cityCode;
    }
}
