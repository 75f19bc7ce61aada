package com.meltatec.children.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.meltatec.children.R;
import com.meltatec.children.add.MapViewActivity;
import com.meltatec.children.jswebview.NativeApis;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.view.X5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import apiserver.ApiServer;
import com.blankj.utilcode.util.Utils;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The page's device jobs (N16-N21, N24): a bridge message or a long-press on WebViewActivity, to the page's callback or the file. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private ApiServer server;
    private Application app;
    private WebViewActivity page;

    @Before
    public void setUp() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        server = ApiServer.start(0);
        HttpsManager.setHost(server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        Utils.init(app); // AndroidUtilCode keeps the first test's application
        page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(app, WebViewActivity.class).putExtra("webUrl", server.baseUrl() + "/wap/index.html")).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        RxJavaPlugins.reset();
    }

    /** Sends a message as the page does. */
    private void post(String func, String params, String callback) {
        new NativeApis(page.findViewById(R.id.webView)).postMessage(
                "{\"func\":\"" + func + "\",\"params\":" + params + ",\"callback\":\"" + callback + "\"}");
        idle();
    }

    /** The JS the page was last given once it calls [callback], or null when none came in time. */
    private String js(String callback) throws InterruptedException {
        android.webkit.WebView inner = (android.webkit.WebView) ((X5WebView) page.findViewById(R.id.webView)).getView();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            String last = shadowOf(inner).getLastEvaluatedJavascript();
            if (last != null && last.startsWith(callback + "(")) return last;
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void at(double lat, double lng) {
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Answers the permission request the screen made. */
    private static void answer(Activity screen, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        java.util.Arrays.fill(results, grant ? 0 : -1);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
    }

    @Test
    public void locationReachesThePageWithThePlaceNameAndNotWhenRefused() throws Exception {
        at(39.903740, 116.397827);
        post("getLocation", "{}", "onFix");
        answer(page, true);
        assertEquals("onFix('{\"latitude\":39.90374,\"longitude\":116.397827}')", js("onFix"));
        post("getPositionMap", "{}", "onPlace");
        assertEquals("onPlace({\"locationName\":\"北京市东城区东长安街天安门广场\",\"latitude\":39.90374,\"longitude\":116.397827})",
                js("onPlace"));

        shadowOf(app).denyPermissions(LOCATION);
        post("getLocation", "{}", "onRefused");
        answer(page, false);
        assertNull(js("onRefused"));
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(page).getNextStartedActivity().getAction());
    }

    @Test
    public void mapPickSearchedPlaceReachesThePageAndCancelSendsNothing() throws Exception {
        shadowOf(app).grantPermissions(LOCATION);
        at(39.903740, 116.397827);
        post("openSystemMap", "{}", "onPick");
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(666, started.requestCode);
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, started.intent).setup().get();
        map.findViewById(R.id.tv_search).performClick();
        idle();
        ((EditText) map.findViewById(R.id.et_seach_fragment)).setText("故宫");
        idle();
        RecyclerView list = map.findViewById(R.id.recycleView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        map.findViewById(R.id.tv_submit).performClick();
        idle();
        assertTrue(map.isFinishing());
        shadowOf(page).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        String picked = js("onPick");
        assertNotNull(picked);
        assertTrue(picked, picked.startsWith("onPick({'locationName':'北京市东城区景山前街4号','latitude':'39.916"));

        post("openSystemMap", "{}", "onPick2");
        started = shadowOf(page).getNextStartedActivityForResult();
        map = Robolectric.buildActivity(MapViewActivity.class, started.intent).setup().get();
        map.onBackPressed();
        shadowOf(page).receiveResult(started.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertNull(js("onPick2"));
    }
}
