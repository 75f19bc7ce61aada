/*
 * Reports connectivity and network type by delegating to AndroidUtilCode's NetworkUtils, and reads
 * the connected Wi-Fi's SSID and BSSID through the system WifiManager. Both Wi-Fi getters go
 * through wifiInfo, so a null context, a missing WifiManager or missing connection info all give
 * an empty string rather than null.
 */
package com.meltatec.children.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Network state (AndroidUtilCode) and the connected Wi-Fi.
 */
public class NetworkUtils {

    /**
     * The constant names must match those of the library's own NetworkType, because getNetworkType
     * converts between the two by name.
     */
    public enum NetworkType {
        NETWORK_ETHERNET, NETWORK_WIFI, NETWORK_5G, NETWORK_4G, NETWORK_3G, NETWORK_2G, NETWORK_UNKNOWN, NETWORK_NO
    }

    public static boolean isConnected() {
        return com.blankj.utilcode.util.NetworkUtils.isConnected();
    }

    public static NetworkType getNetworkType() {
        // valueOf throws IllegalArgumentException if the library ever returns a constant whose
        // name is not declared here.
        return NetworkType.valueOf(com.blankj.utilcode.util.NetworkUtils.getNetworkType().name());
    }

    /** The Wi-Fi's name without its quotes. */
    public static String getSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        String ssid = info == null ? null : info.getSSID();
        // Every double quote is removed, so a quoted "HomeNet" comes back as HomeNet.
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    public static String getWifiBSSID(Context context) {
        WifiInfo info = wifiInfo(context);
        return info == null || info.getBSSID() == null ? "" : info.getBSSID();
    }

    private static WifiInfo wifiInfo(Context context) {
        if (context == null) {
            return null;
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi == null ? null : wifi.getConnectionInfo();
    }
}
