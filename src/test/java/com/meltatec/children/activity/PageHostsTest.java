/*
 * Robolectric tests that open the screens hosting the server's pages, feed them the events a page
 * would cause and check what the screens show, store and start. Each test gets its own local
 * ApiServer on a free port, and HttpsManager is pointed at it before any screen opens. Screens
 * come from open, which records their controllers so tearDown destroys them, newest first, before
 * the server stops. Page events go in either as bridge calls through Pages.post or as direct calls
 * on the shadowed WebView's clients, and started waits for and takes each activity a screen
 * starts.
 */
package com.meltatec.children.activity;

import static com.meltatec.children.Pages.post;
import static com.meltatec.children.Pages.shadow;
import static com.meltatec.children.Pages.signIn;
import static com.meltatec.children.Pages.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltatec.children.R;
import com.meltatec.children.model.WebModel;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.UpgradeUtils;
import com.meltatec.children.view.X5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import apiserver.ApiServer;

/** The screens that host the server's pages: the family picker, the home portal and WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class PageHostsTest {
    /**
     * A fresh server per test, so points, versions and sign-ins never leak between tests.
     */
    private ApiServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Port 0 lets the system pick a free port; setHost makes the app's network calls go to
        // this server instead of its configured host.
        server = ApiServer.start(0);
        HttpsManager.setHost(server.baseUrl());
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the server stops, newest first because open inserts at the
        // front.
        screens.forEach(ActivityController::destroy);
        server.stop();
    }

    /**
     * Newest screen at index 0; the upgrade test relies on this when it removes and destroys the
     * screen it just opened.
     */
    private final java.util.List<ActivityController<?>> screens = new java.util.ArrayList<>();

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass overrides any component already on the intent, so an intent taken from started
        // can be reopened as is; setup runs the activity through create, start and resume.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        screens.add(0, screen);
        return screen.get();
    }

    /** A request for one of the page's images (not its main document). */
    private static WebResourceRequest image(String url) {
        // Not for the main frame, so the host should treat an error on it as a failed sub-resource
        // rather than a failed page.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * The start may follow async work such as a network reply, so this polls with peek, which
     * leaves the intent queued, and only then takes it with get, which removes it so the next call
     * sees the following start.
     */
    private static Intent started(Activity from) {
        until(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void theFamilyPageOpensTheHomePortalWhichFollowsTheNetworkAndTheApps() throws Exception {
        // The access token t is carried in the query and must reappear on the home URL the family
        // page saves.
        String orgUrl = HttpsManager.ORG_HOST_URL + "?access_token=t";
        SPStaticUtils.put(CommonVar.WEB_URL, orgUrl);
        SelectFamilyActivity family = open(SelectFamilyActivity.class, new Intent().putExtra("webUrl", orgUrl));
        X5WebView familyPage = family.findViewById(R.id.webView);
        assertEquals(orgUrl, shadow(familyPage).getLastLoadedUrl());
        // The page's myURL is not what gets cached: the saved URL is HOME_HOST_URL with the saved
        // WEB_URL's query, here "?access_token=t".
        post(familyPage, "openHomePage", "\"myURL\":\"https://x.test/home\"");
        Intent next = started(family);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(HttpsManager.HOME_HOST_URL + "?access_token=t", SPStaticUtils.getString(CommonVar.SAVE_URL_CACHE));

        HomeActivity home = open(HomeActivity.class, next);
        X5WebView page = home.findViewById(R.id.webViewHome);
        // Opening home both loads HOME_HOST_URL and asks the page to refresh through
        // homePageNeedRefresh.
        assertEquals("javascript:homePageNeedRefresh()", shadow(page).getLastEvaluatedJavascript());
        assertEquals(HttpsManager.HOME_HOST_URL, shadow(page).getLastLoadedUrl());
        // The screen is marked as shown and CALL_BACK names the page function "net", so a
        // connectivity change is reported to the page as net("1").
        home.isShow(true);
        SPStaticUtils.put(CommonVar.CALL_BACK, "net");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is only delivered once the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("net(\"1\")", shadow(page).getLastEvaluatedJavascript());

        // type_a maps to the service agreement asset; noNetwork opens a NoNetwork asset whose
        // exact name may depend on the language.
        post(page, "openNativeH5View", "\"type\":\"type_a\"");
        assertEquals("file:///android_asset/ServiceAgreement.html", started(home).getStringExtra("webUrl"));
        post(page, "noNetwork", "");
        String offline = started(home).getStringExtra("webUrl");
        assertTrue(offline, offline.startsWith("file:///android_asset/NoNetwork"));
        // Opening each asset fails if the file is absent, so the URLs started above point at real
        // files.
        for (String asset : new String[]{"ServiceAgreement.html", "PrivacyPolicy.html", "NoNetwork.html", "NoNetwork_EN.html"}) {
            assertNotNull(app.getAssets().open(asset));
        }

        // With the package installed the bridge call launches it, passing the page's url as the
        // intent data.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        post(page, "openThirdPartyApp", "\"packageName\":\"com.other.app\",\"url\":\"other://open\"");
        assertEquals("other://open", started(home).getDataString());
        // the app missing: one store's detail page, even with two stores installed
        for (String store : new String[]{"com.xiaomi.market", "com.android.vending"}) {
            PackageInfo market = new PackageInfo();
            market.packageName = store;
            shadowOf(app.getPackageManager()).installPackage(market);
        }
        post(page, "openThirdPartyApp", "\"packageName\":\"com.missing.app\",\"url\":\"missing://open\"");
        assertEquals("market://details?id=com.missing.app", started(home).getDataString());
        // Nothing else was started, so two installed stores still give exactly one store intent.
        assertNull(shadowOf(home).getNextStartedActivity());

        // Back on the home portal sends the user to the launcher rather than finishing; back on
        // the family page returns to sign-in.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(started(home).hasCategory(Intent.CATEGORY_HOME));
        family.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(LoginActivity.class.getName(), started(family).getComponent().getClassName());
    }

    @Test
    public void webViewActivityShowsThePageWithItsTitleColoursProgressErrorsLinksAndFileChooser() {
        // titleRGB "255,0,0" gives Color.RED for the title text; bgRGB "0, 0, 255", with spaces,
        // still parses to Color.BLUE for the status bar.
        WebViewActivity host = open(WebViewActivity.class, new Intent().putExtra("webUrl", "https://x.test/p")
                .putExtra("title", "Notes").putExtra("titleRGB", "255,0,0").putExtra("bgRGB", "0, 0, 255").putExtra("needExitBtn", "1"));
        X5WebView page = host.findViewById(R.id.webView);
        WebView engine = (WebView) page.getView();
        TextView title = host.findViewById(R.id.tv_title);
        assertEquals(Color.RED, title.getCurrentTextColor());
        assertEquals(Color.BLUE, host.getWindow().getStatusBarColor());
        // the back chevron and the menu dots sit in the middle of their padded views
        float[] centre = new float[2];
        // A recording canvas: drawLines adds the midpoint x of the first segment and its start y,
        // and each drawRoundRect adds a third of its centre, so three dots sum to their average
        // centre.
        android.graphics.Canvas canvas = new android.graphics.Canvas() {
            @Override
            public void drawLines(float[] pts, android.graphics.Paint paint) {
                centre[0] += (pts[0] + pts[2]) / 2;
                centre[1] += pts[1];
            }

            @Override
            public void drawRoundRect(android.graphics.RectF rect, float rx, float ry, android.graphics.Paint paint) {
                centre[0] += rect.centerX() / 3;
                centre[1] += rect.centerY() / 3;
            }
        };
        for (int id : new int[]{R.id.iv_back, R.id.aw_tv_right}) {
            View view = host.findViewById(id);
            int size = view.getLayoutParams().width;
            view.layout(0, 0, size, size);
            // Reset per view, so each view is measured on its own drawing.
            centre[0] = centre[1] = 0;
            view.draw(canvas);
            // For a 48 px view both sums must be 24 within half a pixel.
            assertEquals(size / 2f, centre[0], 0.5f);
            assertEquals(size / 2f, centre[1], 0.5f);
        }
        // The title extra is shown once a page starts loading.
        shadow(page).getWebViewClient().onPageStarted(engine, "https://x.test/p", null);
        assertEquals("Notes", title.getText().toString());

        // Progress below 100 shows the bar; 100 hides it.
        shadow(page).getWebChromeClient().onProgressChanged(engine, 40);
        assertEquals(View.VISIBLE, host.getProgressView().getVisibility());
        shadow(page).getWebChromeClient().onProgressChanged(engine, 100);
        assertEquals(View.GONE, host.getProgressView().getVisibility());

        // Error code -2 with the page's own URL counts as a failed page: the no-network layout
        // shows and the WebView becomes invisible rather than gone.
        shadow(page).getWebViewClient().onReceivedError(engine, -2, "unreachable", "https://x.test/p");
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_not_network).getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        // the failed load finishing keeps the error view; an image's 404 on the next load does not show it
        shadow(page).getWebViewClient().onPageFinished(engine, "https://x.test/p");
        assertEquals(View.VISIBLE, host.findViewById(R.id.ll_not_network).getVisibility());
        assertEquals(View.INVISIBLE, page.getVisibility());
        // Starting a new load clears the failure, and the 404 is for an image request, so
        // finishing this load shows the page again.
        shadow(page).getWebViewClient().onPageStarted(engine, "https://x.test/p", null);
        shadow(page).getWebViewClient().onReceivedHttpError(engine, image("https://x.test/a.png"), new WebResourceResponse("image/png", null, 404, "Not Found", null, null));
        shadow(page).getWebViewClient().onPageFinished(engine, "https://x.test/p");
        assertEquals(View.GONE, host.findViewById(R.id.ll_not_network).getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());

        // Returning true means the host handled the tel: link itself, by starting a dial screen
        // with the same number.
        assertTrue(shadow(page).getWebViewClient().shouldOverrideUrlLoading(engine, "tel:10086"));
        Intent dial = started(host);
        assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getDataString());

        // An array holder because the lambda can only write to an effectively final variable.
        Uri[][] chosen = new Uri[1][];
        assertTrue(shadow(page).getWebChromeClient().onShowFileChooser(engine, uris -> chosen[0] = uris, null));
        Intent pick = started(host);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the pick result to the host, which must pass the single picked
        // Uri to the chooser callback.
        shadowOf(host).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        // The back button finishes the screen.
        host.findViewById(R.id.btn_back).performClick();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aTimedPageVisitEarnsTaskPoints() {
        // Sign-in, the org id and the member id are set first so the charge request can name the
        // member to credit.
        signIn(server);
        SPStaticUtils.put(CommonVar.ORG_ID, "o1");
        SPStaticUtils.put(CommonVar.MEMBER_ID, "m1");
        // The home portal is opened first because the finished task is reported to its page, not
        // to the visiting page.
        HomeActivity home = open(HomeActivity.class, new Intent());
        WebModel task = new WebModel();
        task.callback = "taskDone";
        task.params = new WebModel.ParamsBean();
        task.params.countTitle = "Daily reading";
        task.params.countTime = 30;
        task.params.completeValue = 3;
        task.params.businessId = "task1";
        WebViewActivity visit = open(WebViewActivity.class, new Intent().putExtra("webUrl", "https://x.test/read").putExtra("webModel", task));
        X5WebView page = visit.findViewById(R.id.webView);
        // Receiving the title starts the timed visit and shows the counter.
        shadow(page).getWebChromeClient().onReceivedTitle((WebView) page.getView(), "Daily reading");
        assertEquals(View.VISIBLE, visit.findViewById(R.id.count_view).getVisibility());
        // the page's countTime (30 s) is the visit's length
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // At 11 of 30 seconds the counter is still up.
        assertEquals(View.VISIBLE, visit.findViewById(R.id.count_view).getVisibility());
        // 31 seconds in total, past the 30-second visit, so the charge is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // the charge counts one completion; the banner shows the page's completeValue
        until(() -> server.points("m1") == 1 && visit.findViewById(R.id.point_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, visit.findViewById(R.id.count_view).getVisibility());
        // "B+3" comes from completeValue 3; the home page gets the callback named in the model
        // with the businessId, taskDone('task1').
        assertEquals("B+3", ((TextView) visit.findViewById(R.id.point_title)).getText().toString());
        assertEquals("taskDone('task1')", shadow(home.findViewById(R.id.webViewHome)).getLastEvaluatedJavascript());
        // the banner goes after two seconds, also when shown again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, visit.findViewById(R.id.point_view).getVisibility());
        // Showing the banner again directly must schedule its own hide.
        visit.showPointView$children(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, visit.findViewById(R.id.point_view).getVisibility());
    }

    @Test
    public void aNewerVersionOnTheServerShowsTheUpgradeDialogAndTheFontScaleStaysOne() throws Exception {
        // a check another test's screen left in flight (the app's process outlives its screens)
        java.lang.reflect.Field checking = UpgradeUtils.class.getDeclaredField("isUpgradeChecking");
        checking.setAccessible(true);
        checking.set(null, false);
        SPStaticUtils.put(CommonVar.UPGRADE_CHECK, "0");
        // a screen left while its check waits on a silent server does not hold back the next screen's check
        try (java.net.ServerSocket silent = new java.net.ServerSocket(0)) {
            HttpsManager.setHost("http://127.0.0.1:" + silent.getLocalPort() + "/");
            open(WebViewActivity.class, new Intent().putExtra("webUrl", "https://x.test/p"));
            screens.remove(0).destroy();
        }
        HttpsManager.setHost(server.baseUrl());
        // The server now reports a latest version of 9.0.0 and a minimum of 2.0.0.
        server.setLatestVersion("9.0.0", "2.0.0");
        // The system font scale is raised to 1.5, yet the host's own configuration must keep 1.
        RuntimeEnvironment.setFontScale(1.5f);
        WebViewActivity host = open(WebViewActivity.class, new Intent().putExtra("webUrl", "https://x.test/p"));
        assertEquals(1f, host.getResources().getConfiguration().fontScale, 0f);
        // Waits for a dialog that has the upgrade button, since another dialog may be the latest
        // one first.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now) != null);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // below the minimum version the update is forced: no "later"
        assertEquals(View.GONE, upgrade.findViewById(R.id.upgrade_later).getVisibility());
        upgrade.findViewById(R.id.upgrade_now).performClick();
        // The store link is started from the application context, so it is read from the
        // application's shadow.
        assertEquals("market://details?id=com.meltatec.children", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
