package com.meltatec.children;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.meltatec.children.jswebview.NativeApis;
import com.meltatec.children.model.LoginModel;
import com.meltatec.children.networks.HashMapNull;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.view.X5WebView;

import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Does a page's part under the host, where the WebView loads nothing: calls the bridge the page's
 * WebView carries as a page does and reads what the app evaluates back in that WebView.
 */
public final class Pages {
    private static final String MARK = "/*asked*/";

    private Pages() {
    }

    public static ShadowWebView shadow(X5WebView page) {
        return shadowOf((WebView) page.getView());
    }

    /** NativeApis.postMessage('{"func":func,"params":{params},"callback":"cb"}'), as the page calls it. */
    public static void post(X5WebView page, String func, String params) {
        NativeApis bridge = (NativeApis) shadow(page).getJavascriptInterface(X5WebView.JS_NAME);
        bridge.postMessage("{\"func\":\"" + func + "\",\"params\":{" + params + "},\"callback\":\"cb\"}");
    }

    /** Posts the message and returns the script the app evaluates back in the page. */
    public static String ask(X5WebView page, String func, String params) {
        ((WebView) page.getView()).evaluateJavascript(MARK, null);
        post(page, func, params);
        until(() -> !MARK.equals(shadow(page).getLastEvaluatedJavascript()));
        return shadow(page).getLastEvaluatedJavascript();
    }

    /** Signs alice in on the API server stand-in as the app does, keeping her tokens where the app reads them. */
    public static LoginModel signIn(ApiServer server) {
        server.addAccount("alice", "secret1", "13800000000");
        HashMapNull login = new HashMapNull();
        login.put("grant_type", "password");
        login.put("username", "local:alice");
        login.put("password", "secret1");
        LoginModel signedIn = HttpsManager.getInstance().getApiService().oauthLogin(login).blockingFirst();
        SPStaticUtils.put(CommonVar.ACCESS_TOKEN, signedIn.access_token);
        SPStaticUtils.put(CommonVar.REFRESH_TOKEN, signedIn.refresh_token);
        return signedIn;
    }

    /** Runs the main looper until done holds (the bridge and requests hop through the IO threads). */
    public static void until(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("the app did not answer in time");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
