package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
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

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class MapBridgeTest {
    private final PageReplies page = new PageReplies();
    private MapPickerActivity picker;

    @Before
    public void openPickerFromPage() throws Exception {
        Activity host = Robolectric.setupActivity(Activity.class);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MapBridge bridge = new MapBridge();
        bridge.mUniSDKInstance = new UniSDKInstance(host);
        bridge.openSystemMap(new JSONObject("{\"center\":{\"lat\":39.9040,\"lng\":116.3975}}"), page);
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        picker = Robolectric.buildActivity(MapPickerActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchedPlaceIsConfirmedToThePage() {
        assertEquals("天安门广场", text(R.id.tv_poi_name));

        picker.findViewById(R.id.tv_search_entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) picker.findViewById(R.id.et_search)).setText("东方明珠");
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView results = picker.findViewById(R.id.rv_search_results);
        results.measure(0, 0);
        results.layout(0, 0, 1000, 1000);
        results.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(R.id.tv_submit).performClick();

        Map<String, Object> reply = page.last();
        assertEquals(true, reply.get("success"));
        Map<String, Object> data = PageReplies.map(reply.get("data"));
        assertEquals("东方明珠广播电视塔", data.get("name"));
        assertEquals("上海市浦东新区世纪大道1号", data.get("address"));
        assertEquals(121.499763, (Double) PageReplies.map(data.get("location")).get("lng"), 1e-6);
    }

    @Test
    public void backCancelsThePick() {
        picker.onBackPressed();

        Map<String, Object> reply = page.last();
        assertEquals(false, reply.get("success"));
        assertEquals(true, reply.get("canceled"));
        assertEquals("ERROR.MAP.USER_CANCELED", PageReplies.map(reply.get("error")).get("code"));
    }

    private String text(int id) {
        return ((TextView) picker.findViewById(id)).getText().toString();
    }
}
