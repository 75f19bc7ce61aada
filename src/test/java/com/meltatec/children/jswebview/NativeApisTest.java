/*
 * Tests the page bridge of the app's WebView screens under Robolectric. Each test builds a hosting
 * activity and sends the bridge messages with the post, ask and call helpers. It then checks
 * stored settings, the screen's views, the intents started or the JavaScript sent back to the
 * page. A local ApiServer is started for each test and answers the token calls. The Calendars
 * provider at the end records what the app inserts into the calendar.
 */
package com.meltatec.children.jswebview;

import static com.meltatec.children.Pages.ask;
import static com.meltatec.children.Pages.post;
import static com.meltatec.children.Pages.until;
import static com.meltatec.children.Pages.shadow;
import static com.meltatec.children.Pages.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.AlarmClock;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.telephony.TelephonyManager;

import com.meltatec.children.R;
import com.meltatec.children.activity.HomeActivity;
import com.meltatec.children.activity.LoginActivity;
import com.meltatec.children.activity.WebViewActivity;
import com.meltatec.children.model.LoginModel;
import com.meltatec.children.model.WebModel;
import com.meltatec.children.utils.GsonUtils;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.dialog.LoadingDialogUtil;
import com.meltatec.children.view.X5WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.List;

import apiserver.ApiServer;

/** The page's bridge NativeApis, called as a page calls it on the WebView of the screen that hosts it. */
@RunWith(RobolectricTestRunner.class)
public class NativeApisTest {
    /**
     * A new server is started for each test and stopped in tearDown, so no account or token
     * carries over from one test to the next.
     */
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        server = ApiServer.start(0);
        // This runs before any screen is built, so every request a screen or the bridge sends in
        // the test goes to this test's server.
        HttpsManager.setHost(server.baseUrl());
        SPStaticUtils.clear(); // AndroidUtilCode keeps the settings of the tests before
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a WebViewActivity through create, start and resume, with the page address in the
     * "webUrl" extra, and returns the resumed activity so its views can be looked up.
     */
    private WebViewActivity host(String url) {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("webUrl", url);
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    @Test
    public void thePageReadsTheAppsAndDevicesState() {
        // A bundled asset page loads without a network, so the bridge can be driven with no server
        // behind the page.
        X5WebView page = host("file:///android_asset/NoNetwork.html").findViewById(R.id.webView);
        SPStaticUtils.put(CommonVar.ACCESS_TOKEN, "tok1");
        // ask returns the JavaScript the bridge evaluates for callback cb; getToken quotes its
        // value in single quotes, while most other funcs use double quotes.
        assertEquals("cb('tok1')", ask(page, "getToken", ""));
        // Before any saveCache the cache answers the text null, not an empty string.
        assertEquals("cb('null')", ask(page, "getCache", ""));
        // The escaped quotes pass through two JSON layers: once the params are decoded, the saved
        // value reads &userInfo={"orgId":"o1",...}, as the check below shows.
        String cache = "&userInfo={\\\"orgId\\\":\\\"o1\\\",\\\"memberId\\\":\\\"m1\\\",\\\"x\\\":\\\"y\\\"}";
        post(page, "saveCache", "\"value\":\"" + cache + "\"");
        // post works asynchronously, so the test waits until saveCache has split orgId and
        // memberId out of userInfo into their own keys.
        until(() -> "o1".equals(SPStaticUtils.getString(CommonVar.ORG_ID)));
        assertEquals("m1", SPStaticUtils.getString(CommonVar.MEMBER_ID));
        assertEquals("cb('&userInfo={\"orgId\":\"o1\",\"memberId\":\"m1\",\"x\":\"y\"}')", ask(page, "getCache", ""));
        post(page, "handleMemory", "\"mode\":\"set\",\"key\":\"k\",\"value\":\"v\"");
        until(() -> "v".equals(SPStaticUtils.getString("k")));
        // The mode "GET" in upper case still reads the key, so the mode is matched regardless of
        // case; a key never set answers 'null'.
        assertEquals("cb('v')", ask(page, "handleMemory", "\"mode\":\"GET\",\"key\":\"k\""));
        assertEquals("cb('null')", ask(page, "handleMemory", "\"mode\":\"get\",\"key\":\"none\""));
        assertEquals("cb(\"" + java.util.Locale.getDefault() + "\")", ask(page, "getLanguage", ""));
        assertEquals("cb(\"app_mpm_android\")", ask(page, "getAppCode", ""));
        assertEquals("cb(\"false\")", ask(page, "messageShellPop", ""));
        assertEquals("cb(\"1.0\")", ask(page, "getFontSize", ""));
        // listenInternet answers 1 and also stores the callback's name under CALL_BACK, as the
        // next line checks.
        assertEquals("cb(\"1\")", ask(page, "listenInternet", ""));
        assertEquals("cb", SPStaticUtils.getString(CommonVar.CALL_BACK));
        assertEquals("cb(\"1\")", ask(page, "getNotificationOpenState", ""));
        // A SIM country of "gb" gives the dialling code 44.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("gb");
        assertEquals("cb(\"44\")", ask(page, "getSIMCountryCode", ""));
        assertEquals("cb(\"1.0.0\")", ask(page, "getVersion", ""));
        // With the default zone set to Asia/Shanghai, getTimeZone answers the short name CST.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        assertEquals("cb(\"CST\")", ask(page, "getTimeZone", ""));
        // With no connection info set yet, getWiFi answers 1. Once a Wi-Fi network is active and
        // has connection info, it answers JSON in which the SSID has lost its surrounding quotes
        // ("\"home\"" becomes home).
        assertEquals("cb(\"1\")", ask(page, "getWiFi", ""));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"home\"");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        assertEquals("cb({\"BSSID\":\"02:00:00:00:00:01\",\"SSID\":\"home\"})", ask(page, "getWiFi", ""));
    }

    @Test
    public void onlyTheAppsOwnPagesReachItsTokenAndStoreAndTheHomePortalTakesGuidanceAndBack() {
        // The same token as in the first test, so that only the page's address decides whether
        // getToken answers.
        SPStaticUtils.put(CommonVar.ACCESS_TOKEN, "tok1");
        // HomeActivity hosts its portal in its own view, webViewHome, which is not the view
        // WebViewActivity uses.
        X5WebView home = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.webViewHome);
        assertEquals("cb('tok1')", ask(home, "getToken", ""));
        // call works the message at once on this thread; no assertion follows these two, so they
        // only have to complete without an exception.
        call(home, "webGuidanceShow", "\"show\":\"1\"");
        call(home, "back", "");
        // A page outside the app's own address reaches the same bridge.
        X5WebView other = host("https://x.test/a").findViewById(R.id.webView);
        ((android.webkit.WebView) other.getView()).evaluateJavascript("none", null);
        call(other, "getToken", "");
        call(other, "handleMemory", "\"mode\":\"set\",\"key\":\"other\",\"value\":\"v\"");
        assertEquals("none", shadow(other).getLastEvaluatedJavascript());
        // The refused set leaves no value, and a key never stored reads as an empty string.
        assertEquals("", SPStaticUtils.getString("other"));
    }

    @Test
    public void theSavedCacheKeepsTheLastFieldOfTheMemberAndTheOrganisationWhole() throws Exception {
        // Parses one &-joined string that carries both a userInfo object and an ORGINFO object,
        // then checks a field taken from each.
        com.meltatec.children.add.OrgMemberParseUtils.Companion.parse(
                "&userInfo={\"orgId\":\"o2\",\"memberNo\":\"7\"}&ORGINFO={\"organizationName\":\"Acme\"}");
        assertEquals("7", SPStaticUtils.getString(CommonVar.MEMBER_NO));
        assertEquals("Acme", SPStaticUtils.getString(CommonVar.ORG_NAME));
    }

    @Test
    public void thePageControlsItsScreen() {
        WebViewActivity host = host("file:///android_asset/NoNetwork.html");
        X5WebView page = host.findViewById(R.id.webView);
        post(page, "setNavTitle", "\"title\":\"Mine\"");
        until(() -> "Mine".contentEquals(((TextView) host.findViewById(R.id.tv_title)).getText()));
        // The three channel values become the status bar colour Color.rgb(10, 20, 30).
        post(page, "setStatusBarColor", "\"rValue\":10,\"gValue\":20,\"bValue\":30");
        until(() -> host.getWindow().getStatusBarColor() == Color.rgb(10, 20, 30));
        // With show set to "1", guidance mode hides the back arrow.
        post(page, "webGuidanceShow", "\"show\":\"1\"");
        until(() -> host.findViewById(R.id.iv_back).getVisibility() == View.GONE);
        // A whole bridge message nested as a string: running it sets the title to "Rules".
        String rules = "{\\\"func\\\":\\\"setNavTitle\\\",\\\"params\\\":{\\\"title\\\":\\\"Rules\\\"},\\\"callback\\\":\\\"\\\"}";
        // titles and images are comma-separated lists with one entry per menu item; webString1 and
        // webString2 are the messages for those items.
        post(page, "setNavRightBtn", "\"show\":\"1\",\"imageBtn\":\"\",\"titles\":\"Rules,Help\",\"images\":\"nav_rule,nav_rule\","
                + "\"webString1\":\"" + rules + "\",\"webString2\":\"{}\"");
        until(() -> host.findViewById(R.id.aw_tv_right).getVisibility() == View.VISIBLE);
        // The menu starts with the screen's own close and refresh entries, followed by the page's
        // titles in order.
        assertEquals(java.util.Arrays.asList(host.getString(R.string.button_close), host.getString(R.string.button_refresh), "Rules", "Help"),
                host.RightItemSum);
        // a menu entry's message goes through the bridge as the page's own
        new NativeApis(page).postMessage(host.RightItemSumFun.get(0));
        until(() -> "Rules".contentEquals(((TextView) host.findViewById(R.id.tv_title)).getText()));
        // The script is loaded into this same page as a javascript: URL.
        post(page, "passPramToNowView", "\"callNowViewJS\":\"now(1)\"");
        until(() -> "javascript:now(1)".equals(shadow(page).getLastLoadedUrl()));
        // The script for the previous screen is kept in HttpsManager.lastjs, and IS_REFRESH_JS is
        // set to 1.
        post(page, "passPramToLastView", "\"callLastViewJS\":\"last(2)\"");
        until(() -> HttpsManager.IS_REFRESH_JS == 1 && "last(2)".equals(HttpsManager.lastjs));
        post(page, "changeWebURL", "\"url\":\"file:///android_asset/PrivacyPolicy.html\"");
        until(() -> "file:///android_asset/PrivacyPolicy.html".equals(shadow(page).getLastLoadedUrl()));
        // openH5Vc answers with the callback called with no argument.
        assertEquals("cb()", ask(page, "openH5Vc", ""));
        post(page, "requestFail", "");
        until(() -> host.findViewById(R.id.ll_not_network).getVisibility() == View.VISIBLE);
        // consultation opens a new WebViewActivity, and its numeric needExitBtn arrives as the
        // string "1".
        post(page, "consultation", "\"navBarHidden\":0,\"url\":\"https://x.test/a\",\"title\":\"Ask\",\"needExitBtn\":1");
        Intent next = started(host);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://x.test/a|Ask|1", next.getStringExtra("webUrl") + "|" + next.getStringExtra("title") + "|" + next.getStringExtra("needExitBtn"));
        // back finishes the host and, before that, asks the page to run homePageNeedRefresh.
        post(page, "back", "");
        until(host::isFinishing);
        assertEquals("javascript:homePageNeedRefresh()", shadow(page).getLastEvaluatedJavascript());
    }

    @Test
    public void theLoadingShowsAgainAfterItIsClosedOrHidesItself() {
        WebViewActivity host = host("file:///android_asset/NoNetwork.html");
        // The loading dialog is a shared instance, so it is first closed to make the test
        // independent of earlier tests.
        LoadingDialogUtil loading = LoadingDialogUtil.getInstance();
        loading.closeCallMsgDialog();
        loading.show(host);
        assertTrue(loading.isLoading() && ShadowDialog.getLatestDialog().isShowing());
        // a page's request outlives the loading's five seconds, ends, and the next one starts at once
        loading.hide();
        loading.showH5(host);
        // One second after showH5 it is still loading. After six seconds in all it has hidden
        // itself, without hideH5 being called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(loading.isLoading());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(!loading.isLoading());
        // After hideH5, a new showH5 shows the dialog again and it stays up past the first second.
        loading.hideH5();
        loading.showH5(host);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(loading.isLoading());
    }

    @Test
    public void thePageRefreshesAndChecksItsTokenAndLogsOut() throws Exception {
        // Signs in against this test's server, giving the access token that checkToken should
        // answer with.
        LoginModel signedIn = signIn(server);
        SPStaticUtils.put(CommonVar.IS_LOGIN, true);
        // HOME_HOST_URL is the app's own address, which the previous test shows is needed for the
        // token funcs to answer.
        X5WebView page = host(HttpsManager.HOME_HOST_URL).findViewById(R.id.webView);
        assertEquals("cb(\"" + signedIn.access_token + "\")", ask(page, "checkToken", ""));
        // refreshToken fetches a new token from the server, stores it under ACCESS_TOKEN and sends
        // it to the page, so it differs from the signed-in token.
        String fresh = ask(page, "refreshToken", "");
        String token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN);
        assertNotEquals(signedIn.access_token, token);
        assertEquals("cb(\"" + token + "\")", fresh);
        ((NativeApis) shadow(page).getJavascriptInterface(X5WebView.JS_NAME)).setLastGetToken(System.currentTimeMillis());
        assertEquals("cb(\"" + token + "\")", ask(page, "refreshToken", "")); // asked again at once: the token it has
        // The refresh also saved an expiry time that lies in the future.
        assertTrue(com.blankj.utilcode.util.SPStaticUtils.getLong(CommonVar.EXPIRE_TIME) > System.currentTimeMillis());
        post(page, "logout", "");
        // The default of true means only a stored false ends the wait.
        until(() -> !SPStaticUtils.getBoolean(CommonVar.IS_LOGIN, true));
        // The login screen is started from the page's context, and the saved web address is
        // cleared.
        assertEquals(LoginActivity.class.getName(), started(page.getContext()).getComponent().getClassName());
        assertEquals("", SPStaticUtils.getString(CommonVar.WEB_URL));
    }

    @Test
    public void thePageUsesTheDevicesFeatures() {
        WebViewActivity host = host("https://x.test/home");
        X5WebView page = host.findViewById(R.id.webView);
        post(page, "goToWifi", "");
        // goToWifi opens the system Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started(host).getAction());
        post(page, "openApp", "");
        // openApp opens the market page for the app's own package.
        assertEquals("market://details?id=com.meltatec.children", started(host).getDataString());
        post(page, "vibrate", "");
        until(() -> shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        post(page, "setBadgeNum", "\"badgeNum\":\"7\"");
        // The badge number is sent as a broadcast whose badge_count extra is the parsed integer 7.
        until(() -> shadowOf((Application) app).getBroadcastIntents().stream().anyMatch(i -> i.getIntExtra("badge_count", 0) == 7));
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Reading the calendar is granted and the recording provider answers for the calendar
        // authority; writing is granted later, in answer to the app's request.
        Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
        // Registers an activity for the set-alarm action, so the alarm intent has an app to
        // resolve to.
        ResolveInfo clock = new ResolveInfo();
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "clock";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SET_ALARM), clock);
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that makes the local hour 15: at 09 UTC the zone is "GMT+6", at 20 UTC
        // it is "GMT-5".
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 15 - utcHour))); // the afternoon
        post(page, "setAlarmClock", "\"taskTheme\":\"Sports day\",\"taskRemark\":\"bring shoes\",\"taskPlace\":\"Gym\"");
        until(() -> shadowOf(host).getLastRequestedPermission() != null);
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // The result 0 is PERMISSION_GRANTED, which lets the waiting calendar write go ahead.
        host.onRequestPermissionsResult(shadowOf(host).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{0});
        // One inserted row is the event, with its title and place; another is a reminder carrying
        // minutes.
        until(() -> Calendars.rows.stream().anyMatch(r -> "Sports day|Gym".equals(r.getAsString("title") + "|" + r.getAsString("eventLocation"))));
        until(() -> Calendars.rows.stream().anyMatch(r -> r.containsKey("minutes")));
        // The alarm is set for the current local hour under the shifted zone.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), started(host).getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        shadowOf((Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(host).clearNextStartedActivities(); // the calendar's permission request
        // getImages passes the image names to a new screen in the "organizationPic" extra.
        post(page, "getImages", "\"webString1\":\"a.png\"");
        assertEquals(java.util.Arrays.asList("a.png"), started(host).getStringArrayListExtra("organizationPic"));
        post(page, "TextToSpeech", "\"gender\":\"male\",\"text\":\"hello\"");
        until(() -> "hello".equals(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        // where Chinese is available the speech stays Chinese
        ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINESE);
        // Calling onInit again after Chinese becomes available leaves the speech language as
        // Chinese.
        host.onInit(android.speech.tts.TextToSpeech.SUCCESS);
        assertEquals(java.util.Locale.CHINESE, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
        // Writes something into the disk cache, so the size is no longer "0 B" before cleanCaches
        // answers 1 and empties it.
        com.blankj.utilcode.util.CacheDiskStaticUtils.put("k", "some cached text");
        assertNotEquals("cb(\"0 B\")", ask(page, "getCacheSize", ""));
        assertEquals("cb(\"1\")", ask(page, "cleanCaches", ""));
        assertEquals("cb(\"0 B\")", ask(page, "getCacheSize", ""));
        // Cleaning also clears the WebView's own cache.
        assertTrue(shadow(page).wasClearCacheCalled());
        // funcs the bridge does not dispatch answer no_func; without a callback nothing is evaluated
        assertEquals("cb(\"no_func\")", ask(page, "openGaodMap", ""));
        ((NativeApis) shadow(page).getJavascriptInterface(X5WebView.JS_NAME))
                .workWebModel(GsonUtils.fromJson("{\"func\":\"nothing\",\"params\":{},\"callback\":\"\"}", WebModel.class));
        // A message without a callback still causes the previous answer to be evaluated, which
        // shows that nothing new was sent.
        assertEquals("cb(\"no_func\")", shadow(page).getLastEvaluatedJavascript());
    }

    @Test
    public void theAttendancePagesAppObjectAnswersWifiNetworkAndSettings() {
        // A page at this address gets a second interface, registered as "app".
        WebViewActivity host = host("https://kq.x.test/");
        AppWebJavascript js = (AppWebJavascript) shadow(host.findViewById(R.id.webView)).getJavascriptInterface("app");
        assertEquals("true", js.myAndroid());
        app.getSystemService(WifiManager.class).setWifiEnabled(true);
        // The network status is the WifiManager Wi-Fi state constant, not a connection type.
        assertEquals(WifiManager.WIFI_STATE_ENABLED, js.androidNetworkStatus());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("\"office\"");
        shadowOf(wifi).setBSSID("02:00:00:00:00:02");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        // The keys here come in the order SSID then BSSID, the reverse of getWiFi's answer.
        assertEquals("{\"SSID\":\"office\",\"BSSID\":\"02:00:00:00:00:02\"}", js.androidGetConnectedWifi());
        assertEquals("", js.myLocation());
        js.androidGotoSetting();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started(host).getAction());
        app.getSystemService(WifiManager.class).setWifiEnabled(false);
        // With Wi-Fi switched off, there is no connected network to report.
        assertNull(js.androidGetConnectedWifi());
    }

    /** Hands the bridge a message at once, as it works the page's messages. */
    private static void call(X5WebView page, String func, String params) {
        ((NativeApis) shadow(page).getJavascriptInterface(X5WebView.JS_NAME))
                .workWebModel(GsonUtils.fromJson("{\"func\":\"" + func + "\",\"params\":{" + params + "},\"callback\":\"cb\"}", WebModel.class));
    }

    /** The screen the context started last, waiting for the bridge to start it. */
    private static Intent started(Context context) {
        // Polls with peek, which leaves the intent queued, and only then takes it with
        // getNextStartedActivity, which removes it. A context that is not an Activity must be the
        // Application.
        until(() -> peek(context) != null);
        return context instanceof Activity ? shadowOf((Activity) context).getNextStartedActivity()
                : shadowOf((Application) context).getNextStartedActivity();
    }

    private static Intent peek(Context context) {
        return context instanceof Activity ? shadowOf((Activity) context).peekNextStartedActivity()
                : shadowOf((Application) context).peekNextStartedActivity();
    }

    /** The device's calendar store: calendars, events and reminders as the app inserts them. */
    public static class Calendars extends ContentProvider {
        /**
         * Static, so the test can read the rows after Robolectric creates the provider; onCreate
         * empties it, so each set-up starts with no rows.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            rows.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // Every query answers an empty cursor with the requested columns, so any lookup finds
            // no existing calendar.
            return new MatrixCursor(columns);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Each insert gets an id equal to the new row count, so the first insert gets id 1,
            // the second id 2, and so on.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }
}
