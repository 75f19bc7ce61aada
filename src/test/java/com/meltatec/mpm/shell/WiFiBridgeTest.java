/*
 * Exercises WiFiBridge against Robolectric's connectivity, Wi-Fi and location shadows. setUp fixes
 * a connected network named Office with a known BSSID, turns location on and makes Wi-Fi the
 * active transport; each test then changes one condition at a time. Replies go to page and are
 * read from its last entry. A success carries data and a failure an error object whose code
 * error() extracts, though privacy refusals come in other shapes.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class WiFiBridgeTest {
    private final PageReplies page = new PageReplies();
    private Activity host;
    private WiFiBridge bridge;
    /**
     * Kept so tests can swap the active network's capabilities and reach the registered network
     * callbacks.
     */
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(Activity.class);
        bridge = new WiFiBridge();
        bridge.mUniSDKInstance = new UniSDKInstance(host);
        connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Location starts enabled; errorsReachThePage turns it off to get LOCATION_OFF.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Office");
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf((WifiManager) host.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Wi-Fi starts as the transport of the active network.
        activeTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @Test
    public void connectedWiFiIsReported() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        bridge.getWiFiInfo(new JSONObject(), page);

        assertEquals(true, page.last().get("success"));
        Map<String, Object> data = PageReplies.map(page.last().get("data"));
        assertEquals("Office", data.get("ssid"));
        assertEquals("aa:bb:cc:dd:ee:ff", data.get("bssid"));
    }

    @Test
    public void wiFiChangesAreSentUntilUnsubscribed() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        bridge.subscribeNetworkChange(new JSONObject(), page);
        // The subscription reply carries the id to unsubscribe with.
        String id = (String) page.last().get("subscriptionId");
        // Fires the bridge's registered callback by hand, as a network becoming available would;
        // the bridge answers on the same page with a connect event.
        shadowOf(connectivity).getNetworkCallbacks().iterator().next().onAvailable(connectivity.getActiveNetwork());
        Map<String, Object> event = PageReplies.map(page.last().get("data"));
        assertEquals("connect", event.get("reason"));
        assertEquals("Office", event.get("ssid"));

        // An unknown id is refused; only the real id then unsubscribes, after which no network
        // callback remains registered.
        bridge.unsubscribeNetworkChange(new JSONObject().put("subscriptionId", "sub_other"), page);
        assertEquals("ERROR.WIFI.INVALID_PARAMS", error());
        bridge.unsubscribeNetworkChange(new JSONObject().put("subscriptionId", id), page);
        assertEquals("unsubscribed", page.last().get("status"));
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void errorsReachThePage() {
        // Without consent both calls are refused, but the refusal sits at errorCode in one reply
        // and at error.reason in the other.
        bridge.requestLocationPermission(new JSONObject(), page);
        assertEquals("PRIVACY_NOT_AGREED", page.last().get("errorCode"));
        bridge.getWiFiInfo(new JSONObject(), page);
        assertEquals("PRIVACY_NOT_AGREED", PageReplies.map(page.last().get("error")).get("reason"));

        PrivacyManager.setPrivacyAgreed(host, true);
        // With consent but no location permission, the query asks for ACCESS_FINE_LOCATION.
        bridge.getWiFiInfo(new JSONObject(), page);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        // The prompt is never answered; after 16 s of main-looper time the query must have been
        // answered PERMISSION_DENIED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals("ERROR.WIFI.PERMISSION_DENIED", error());

        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission granted but cellular active, the answer is NOT_WIFI.
        activeTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
        bridge.getWiFiInfo(new JSONObject(), page);
        assertEquals("ERROR.WIFI.NOT_WIFI", error());

        // Cellular is still active here, yet the expected answer is LOCATION_OFF, so location is
        // checked before the transport.
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        bridge.getWiFiInfo(new JSONObject(), page);
        assertEquals("ERROR.WIFI.LOCATION_OFF", error());
    }

    private void activeTransport(int transport) {
        // Fresh capabilities holding only the given transport replace those of the active network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private Object error() {
        // The code inside the error object of the last reply.
        return PageReplies.map(page.last().get("error")).get("code");
    }
}
