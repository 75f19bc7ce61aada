/*
 * Covers StartActivity's routing and LoginActivity's sign-in against a local ApiServer that setUp
 * seeds with alice. setUp clears the settings, stores START_ISFIRST as false, starts the server on
 * a free port and points HttpsManager at it; tearDown destroys the sign-in screens and stops the
 * server. signIn fills the fields, clicks login and waits for a started screen, a shown error or a
 * toast. signedIn uses it to leave tokens of a chosen lifetime in the settings, and route opens
 * StartActivity to see where those settings lead. PasswordPhoneTest reuses signIn.
 */
package com.meltatec.children.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.meltatec.children.activity.Screens.started;
import static com.meltatec.children.activity.Screens.toast;
import static com.meltatec.children.activity.Screens.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.meltatec.children.MainActivity;
import com.meltatec.children.R;
import com.meltatec.children.jswebview.NativeApis;
import com.meltatec.children.model.MessageEvent;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import apiserver.ApiServer;

/** N3 start routing and N4 sign-in, through StartActivity and LoginActivity against the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private ApiServer server;

    @Before
    public void setUp() {
        SPStaticUtils.clear();
        SPStaticUtils.put(CommonVar.START_ISFIRST, false);
        server = ApiServer.start(0);
        // The three-argument form adds an account with a name, password and phone; the
        // five-argument form used elsewhere also takes a company code and a flag.
        server.addAccount("alice", "secret1", "13800000000");
        HttpsManager.setHost(server.baseUrl());
    }

    @After
    public void tearDown() {
        screens.close();
        server.stop();
    }

    /**
     * Although declared after the methods, it is created with the test instance, before setUp
     * runs.
     */
    private final Screens screens = new Screens();

    @Test
    public void signInChecksAgreementAndAccountThenStoresTokensAndOpensFamilyScreen() {
        LoginActivity login = screens.open(LoginActivity.class, null);
        // With the box unticked, the error shows and nothing starts; a wrong password and an
        // unknown user then get the same account error.
        signIn(login, "13800000000", "secret1");
        assertEquals("请阅读并同意相关协议", shownError(login));
        assertNull(shadowOf(login).peekNextStartedActivity());
        login.findViewById(R.id.tv_login_agree_select).performClick();
        signIn(login, "13800000000", "wrong12");
        assertEquals("请输入正确的账号或密码", shownError(login));
        signIn(login, "bob", "secret1");
        assertEquals("请输入正确的账号或密码", shownError(login));
        HttpsManager.setHost("http://127.0.0.1:1");
        // login() is called directly on the fields left by the last signIn. Nothing listens on
        // port 1, so only some toast is awaited and its text is not checked.
        login.login(); // the token request finds no server
        waitFor(() -> toast() != null, true);
        HttpsManager.setHost(server.baseUrl());
        signIn(login, "13800000000", "secret1");
        Intent next = started(login);
        assertEquals(SelectFamilyActivity.class.getName(), next.getComponent().getClassName());
        // The address must begin with ORG_HOST_URL followed by exactly the access and refresh
        // tokens saved in the settings, in that order.
        assertTrue(next.getStringExtra("webUrl").startsWith(HttpsManager.ORG_HOST_URL + "?access_token="
                + SPStaticUtils.getString(CommonVar.ACCESS_TOKEN) + "&refresh_token=" + SPStaticUtils.getString(CommonVar.REFRESH_TOKEN)));
        assertTrue(SPStaticUtils.getBoolean(CommonVar.IS_LOGIN, false));
        assertEquals("local", SPStaticUtils.getString(CommonVar.LOGIN_TYPE));
        assertEquals("alice", SPStaticUtils.getString(CommonVar.USER_NAME));
        assertEquals("secret1", SPStaticUtils.getString(CommonVar.USER_PASSWORD));

        // a password changed elsewhere clears the saved credentials
        EventBus.getDefault().post(new MessageEvent(200));
        assertEquals("", SPStaticUtils.getString(CommonVar.USER_PASSWORD));
        assertEquals("", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
    }

    @Test
    public void bindPhoneFirstLoginAndCompanyStatesBranchFromTheAccountCheck() {
        // dave has no phone, so he is sent to the bind-phone page with his id. erin's flag sends
        // her to the first-login page with her phone. frank's and gina's companies are disabled
        // and expired, which gives toasts only.
        server.addAccount("dave", "secret1", null);
        server.addAccount(null, "erin", "secret1", "13700000000", true);
        server.addAccount("shut", "frank", "secret1", "13600000000", false);
        server.addCompany("shut", "disabled");
        server.addAccount("old", "gina", "secret1", "13500000000", false);
        server.addCompany("old", "expired");
        LoginActivity login = screens.open(LoginActivity.class, null);
        login.findViewById(R.id.tv_login_agree_select).performClick();
        signIn(login, "dave", "secret1");
        // Each started call consumes the intent it returns, so the next sign-in on the same screen
        // waits for a new one.
        String bind = started(login).getStringExtra("webUrl");
        assertEquals(HttpsManager.BIND_PHONE_URL + "?belongto=" + server.baseUrl() + "/usercenter&userId="
                + server.account("dave").id + "&source=childrenMobile&hideHeader=1", bind);
        signIn(login, "erin", "secret1");
        assertTrue(started(login).getStringExtra("webUrl").startsWith(HttpsManager.FIRST_LOGIN_URL + "?belongto="
                + server.baseUrl() + "/usercenter&phone=13700000000&"));
        signIn(login, "frank", "secret1");
        assertEquals(login.getString(R.string.software_is_disabled), toast());
        signIn(login, "gina", "secret1");
        assertEquals(login.getString(R.string.software_has_expired), toast());
        // The company cases start nothing and leave IS_LOGIN false.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertEquals(false, SPStaticUtils.getBoolean(CommonVar.IS_LOGIN, false));
    }

    @Test
    public void aPageSignsInAnEnterpriseUserThroughTheBridge() {
        // LoginActivity is opened first because the webLogin call from the page makes that screen,
        // not the page, start MainActivity, while the page finishes.
        server.addAccount("acme", "carol", "secret2", "13900000000", false);
        LoginActivity login = screens.open(LoginActivity.class, null);
        Bundle page = new Bundle();
        page.putString("webUrl", HttpsManager.FIRST_LOGIN_URL);
        WebViewActivity web = screens.open(WebViewActivity.class, new Intent(login, WebViewActivity.class).putExtras(page));
        new NativeApis(web.findViewById(R.id.webView)).postMessage(
                "{\"func\":\"webLogin\",\"params\":{\"companyCode\":\"acme\",\"username\":\"carol\",\"password\":\"secret2\"}}");
        Intent next = started(login);
        assertTrue(web.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("enterprise", SPStaticUtils.getString(CommonVar.LOGIN_TYPE));
        // The saved page address ends with the company code that the page passed in.
        assertTrue(SPStaticUtils.getString(CommonVar.WEB_URL).endsWith("&company_code=acme"));
    }

    @Test
    public void startKeepsAValidTokenAndRefreshesAShortOne() {
        // A 12-hour token is kept, and the route goes to SelectFamilyActivity. Once
        // SAVE_URL_CACHE_VALUE is "home", it goes to HomeActivity instead.
        signedIn(12);
        String token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN);
        assertEquals(SelectFamilyActivity.class.getName(), route().getComponent().getClassName());
        assertEquals(token, SPStaticUtils.getString(CommonVar.ACCESS_TOKEN));
        SPStaticUtils.put(CommonVar.SAVE_URL_CACHE_VALUE, "home");
        assertEquals(HomeActivity.class.getName(), route().getComponent().getClassName());

        // A 5-hour token counts as short, so starting replaces it. The saved URL cache is
        // rewritten with the new token, and the trailing "&" makes sure the whole token matches,
        // not a prefix.
        signedIn(5);
        token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN);
        assertEquals(HomeActivity.class.getName(), route().getComponent().getClassName());
        String fresh = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN);
        assertNotEquals(token, fresh);
        assertTrue(SPStaticUtils.getString(CommonVar.SAVE_URL_CACHE).contains("access_token=" + fresh + "&"));
    }

    @Test
    public void aFailedRefreshFallsBackToThePasswordThenToSignIn() {
        signedIn(12);
        // Neither token is known to the server, so the refresh fails and start signs in again with
        // the saved password, reaching SelectFamilyActivity with a new token.
        SPStaticUtils.put(CommonVar.ACCESS_TOKEN, "gone");
        SPStaticUtils.put(CommonVar.REFRESH_TOKEN, "gone");
        Intent next = route();
        assertEquals(SelectFamilyActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("webUrl").startsWith(HttpsManager.ORG_HOST_URL + "?access_token="));
        SPStaticUtils.put(CommonVar.REFRESH_TOKEN, "gone");
        SPStaticUtils.put(CommonVar.ACCESS_TOKEN, "gone");
        // Now the saved password no longer matches either, so StartActivity falls back to
        // LoginActivity and finishes itself.
        SPStaticUtils.put(CommonVar.USER_PASSWORD, "changed");
        StartActivity start = screens.open(StartActivity.class, null);
        assertEquals(LoginActivity.class.getName(), started(start).getComponent().getClassName());
        assertTrue(start.isFinishing());
    }

    @Test
    public void aNameWithSpacesAndAmpersandReachesTheOrganisationPageWhole() {
        // The name contains spaces, "&" and "=". getQueryParameter decodes it back whole, so both
        // the sign-in URL and the URL that route builds after a 5-hour refresh must encode it.
        server.addAccount("Ann & Bo=1", "secret1", "13700000001");
        server.setTokenSeconds(5 * 3600L);
        LoginActivity login = screens.open(LoginActivity.class, null);
        login.findViewById(R.id.tv_login_agree_select).performClick();
        signIn(login, "13700000001", "secret1");
        assertEquals("Ann & Bo=1", Uri.parse(started(login).getStringExtra("webUrl")).getQueryParameter("name"));
        assertEquals("Ann & Bo=1", Uri.parse(route().getStringExtra("webUrl")).getQueryParameter("name"));
    }

    @Test
    public void offlineStartShowsTheNoNetworkPanelUntilRetryOnline() {
        signedIn(12);
        // The current network is kept so it can be restored after the offline part.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        StartActivity start = screens.open(StartActivity.class, null);
        View panel = start.findViewById(R.id.ll_not_network);
        assertEquals(View.VISIBLE, panel.getVisibility());
        start.findViewById(R.id.stb_retry).performClick();
        // Retrying while still offline leaves the panel visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(online);
        start.findViewById(R.id.stb_retry).performClick();
        // Once online, retry hides the panel and routes as usual.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(SelectFamilyActivity.class.getName(), started(start).getComponent().getClassName());
    }

    /** Signs alice in on the sign-in screen with tokens valid for the given hours, leaving the start settings. */
    private void signedIn(int hours) {
        // Hours become token seconds; for example, 12 gives 43200.
        server.setTokenSeconds(hours * 3600L);
        LoginActivity login = screens.open(LoginActivity.class, null);
        login.findViewById(R.id.tv_login_agree_select).performClick();
        signIn(login, "alice", "secret1");
        // Consumes the screen that sign-in started, leaving only the settings it wrote for route
        // to read.
        started(login);
    }

    /** The screen StartActivity opens. */
    private Intent route() {
        // A new StartActivity is built on every call, so each route reads the settings as they are
        // at that moment.
        return started(screens.open(StartActivity.class, null));
    }

    static void signIn(LoginActivity login, String user, String password) {
        ((TextView) login.findViewById(R.id.et_username)).setText(user);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        // The wait is not required, so after 10 seconds it returns without failing, and callers
        // that expect nothing to start make their own assertions. The toast is only peeked here
        // and not reset, so a later toast() call can still read it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.tv_error).isShown()
                || ShadowToast.getLatestToast() != null, false);
    }

    private static String shownError(Activity screen) {
        TextView error = screen.findViewById(R.id.tv_error);
        // Returns null when the error view is hidden, not its stale text.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }
}
