/*
 * Methods marked @JavascriptInterface are exposed to a WebView page: one returns the string true,
 * one opens Wi-Fi settings, one reports the Wi-Fi state code, and one returns the connected SSID
 * and BSSID as JSON. Both Wi-Fi methods first call initWifi, which fetches the shared WifiManager
 * on first use.
 */
package com.meltatec.children.jswebview

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import android.webkit.JavascriptInterface

import org.json.JSONObject

class AppWebJavascript constructor(context: Context) {

    lateinit var context: Context
    private var mWifiManager: WifiManager? = null
    private var mWifiInfo: WifiInfo? = null
    private val SSID = "SSID"
    private val BSSID = "BSSID"

    init {
        this.context = context;
    }

    @JavascriptInterface
    fun myAndroid(): String = true.toString()


    @JavascriptInterface
    fun androidGotoSetting() {
        context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }


    /**
     * The WifiManager and first connection info are fetched on the first call only and reused
     * afterwards.
     */
    fun initWifi() {
        if (mWifiManager == null) {
            mWifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            mWifiInfo = mWifiManager!!.connectionInfo
        }
    }


    @JavascriptInterface
    fun androidNetworkStatus(): Int {
        initWifi()
        // The value is one of the WifiManager WIFI_STATE constants, such as 3 for enabled.
        val status = mWifiManager!!.wifiState
        return status
    }


    @JavascriptInterface
    fun androidGetConnectedWifi(): String? {
        initWifi()
        // Connection info is read again on every call, because the copy taken in initWifi may be
        // stale.
        mWifiInfo = mWifiManager!!.connectionInfo

        if (mWifiInfo == null) {
            return null
        } else {
            val netStatus = mWifiManager!!.wifiState
            // Unless Wi-Fi is fully enabled, including while it is switching on or off, no network
            // is reported.
            if (netStatus != WifiManager.WIFI_STATE_ENABLED) return null

            // A JSONException from put is caught here and ends in the null return below.
            try {
                val wifiInfo = JSONObject()
                wifiInfo.put(
                    SSID,
                    mWifiInfo!!.ssid.replace("\"", "")
                ); //替换所有双引号
                wifiInfo.put(
                    BSSID,
                    mWifiInfo!!.getBSSID()
                );
                return wifiInfo.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    @JavascriptInterface
    fun myLocation(): String {
        return "";
    }


}
