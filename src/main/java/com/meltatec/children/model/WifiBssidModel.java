package com.meltatec.children.model;

/**
 * The connected Wi-Fi sent to a page as JSON.
 */
public class WifiBssidModel {
    public String BSSID;
    public String SSID;
}
