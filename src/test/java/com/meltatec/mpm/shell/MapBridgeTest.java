/*
 * Drives MapPickerActivity the way the page would. openSystemMap starts it for result from the
 * host, the test builds it from that intent, and the picker's choice or cancel reaches the page
 * through PageReplies. Setup grants both location permissions and opens the picker centred on the
 * given point, whose place name is then shown. The tests cover search and confirm, back as cancel,
 * a cleared search ignoring late results, how the caller's starting point is returned for each
 * coordinate type, and that approximate location alone keeps the picker working.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class MapBridgeTest {
    private final PageReplies page = new PageReplies();
    private MapPickerActivity picker;
    private Activity host;
    private MapBridge bridge;

    @Before
    public void openPickerFromPage() throws Exception {
        host = Robolectric.setupActivity(Activity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge = new MapBridge();
        bridge.mUniSDKInstance = new UniSDKInstance(host);
        picker = open("{\"center\":{\"lat\":39.9040,\"lng\":116.3975}}");
    }

    private MapPickerActivity open(String params) throws Exception {
        bridge.openSystemMap(new JSONObject(params), page);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        MapPickerActivity opened = Robolectric.buildActivity(MapPickerActivity.class, started).setup().get();
        // Idling lets work the picker posts while starting run before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    @Test
    public void searchedPlaceIsConfirmedToThePage() {
        assertEquals("天安门广场", text(R.id.tv_poi_name));

        picker.findViewById(R.id.tv_search_entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) picker.findViewById(R.id.et_search)).setText("东方明珠");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = picker.findViewById(R.id.rv_search_results);
        // Robolectric lays nothing out by itself, so the list is measured and laid out to create
        // the first row's view before it is clicked.
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.tv_submit).performClick();

        // The confirmed place comes back as data with name, address and a location map; lng is
        // compared within 1e-6.
        Map<String, Object> reply = page.last();
        assertEquals(true, reply.get("success"));
        Map<String, Object> data = PageReplies.map(reply.get("data"));
        assertEquals("东方明珠广播电视塔", data.get("name"));
        assertEquals("上海市浦东新区世纪大道1号", data.get("address"));
        assertEquals(121.499763, (Double) PageReplies.map(data.get("location")).get("lng"), 1e-6);
    }

    @Test
    public void backCancelsThePick() {
        // Back answers the page with success false, canceled true and USER_CANCELED.
        picker.onBackPressed();

        Map<String, Object> reply = page.last();
        assertEquals(false, reply.get("success"));
        assertEquals(true, reply.get("canceled"));
        assertEquals("ERROR.MAP.USER_CANCELED", PageReplies.map(reply.get("error")).get("code"));
    }

    @Test
    public void aClearedSearchIsNotRefilledByItsLateResults() {
        picker.findViewById(R.id.tv_search_entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText box = picker.findViewById(R.id.et_search);
        box.setText("东方明珠");
        box.setText("");                                // cleared before the search answers
        shadowOf(Looper.getMainLooper()).idle();

        // Idling after the clear lets any answer for the earlier text arrive, but the list must
        // stay empty.
        assertEquals(0, ((RecyclerView) picker.findViewById(R.id.rv_search_results)).getAdapter().getItemCount());
    }

    @Test
    public void theCallersStartingPointIsKeptInTheMapsCoordinates() throws Exception {
        Location shanghai = new Location(LocationManager.GPS_PROVIDER);
        shanghai.setLatitude(31.2397);
        shanghai.setLongitude(121.4998);
        shanghai.setTime(System.currentTimeMillis());
        ShadowLocationManager locations = shadowOf((LocationManager) picker.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.simulateLocation(shanghai);           // the device knows where the user is

        // Closes the first picker, then opens two more; the device location set above must not
        // replace the caller's centre.
        picker.onBackPressed();
        // Without coordType the latitude comes back unchanged; marked wgs84, the same point comes
        // back shifted to about 39.9054, 116.4037, within 5e-4.
        assertEquals(39.9040, (Double) pickStart("{\"center\":{\"lat\":39.9040,\"lng\":116.3975}}").get("lat"), 1e-6);
        Map<String, Object> wgs84 = pickStart("{\"center\":{\"lat\":39.9040,\"lng\":116.3975,\"coordType\":\"wgs84\"}}");
        assertEquals(39.9054, (Double) wgs84.get("lat"), 5e-4);
        assertEquals(116.4037, (Double) wgs84.get("lng"), 5e-4);
    }

    @Test
    public void approximateLocationIsEnough() {
        // Only fine location is denied; coarse stays granted from setup.
        shadowOf(picker.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapPickerActivity coarse = Robolectric.buildActivity(MapPickerActivity.class, picker.getIntent()).setup().get();
        // Answers the new picker's request with fine location denied; it must stay open and still
        // show the centre's place.
        coarse.onRequestPermissionsResult(1001, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(coarse.isFinishing());
        assertEquals("天安门广场", ((TextView) coarse.findViewById(R.id.tv_poi_name)).getText().toString());
    }

    /** Opens a picker from the page, confirms its starting point and gives the point the page gets. */
    private Map<String, Object> pickStart(String params) throws Exception {
        // Confirms without moving the map, so the location the page gets is the starting point.
        open(params).findViewById(R.id.tv_submit).performClick();
        return PageReplies.map(PageReplies.map(page.last().get("data")).get("location"));
    }

    private String text(int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }
}
