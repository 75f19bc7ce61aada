/*
 * Drives the password-change and phone-change screens end to end under Robolectric against a local
 * ApiServer started on a free port. Each test starts from the state that signedIn builds: alice
 * signs in on LoginActivity, and the webUrl that sign-in passes on opens a WebViewActivity.
 * openNav then posts an openNavController message through NativeApis from that page, checks which
 * activity it starts, and opens it. The tests fill fields and click buttons, then use
 * Screens.waitFor and toast to let the background replies reach the main looper before they assert
 * on the server's account and on the saved settings.
 */
package com.meltatec.children.activity;

import static com.meltatec.children.activity.Screens.started;
import static com.meltatec.children.activity.Screens.toast;
import static com.meltatec.children.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.meltatec.android.activity.ChangeNewPasswordActivity;
import com.meltatec.android.activity.ChangePasswordActivity;
import com.meltatec.children.R;
import com.meltatec.children.add.ChangePhoneActivity;
import com.meltatec.children.add.ValidatePasswordActivity;
import com.meltatec.children.jswebview.NativeApis;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;

/** N8 and N9: a signed-in page opens the password and phone screens (openNavController), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PasswordPhoneTest {
    /**
     * Records every controller it opens so that tearDown can destroy the sign-in screens.
     */
    private final Screens screens = new Screens();
    private ApiServer server;
    private LoginActivity login;
    private WebViewActivity page;

    @Before
    public void signedIn() {
        // Saved settings persist between tests, so they are cleared before signing in again.
        SPStaticUtils.clear();
        // Port 0 lets the server choose a free port; baseUrl reports that port and setHost points
        // the app's requests at it.
        server = ApiServer.start(0);
        server.addAccount("alice", "secret1", "13800000000");
        HttpsManager.setHost(server.baseUrl());
        login = screens.open(LoginActivity.class, null);
        // The agreement box must be ticked, or sign-in only shows an error and starts nothing.
        login.findViewById(R.id.tv_login_agree_select).performClick();
        SignInTest.signIn(login, "alice", "secret1");
        Bundle url = new Bundle();
        // started waits until LoginActivity has launched its next screen; that intent's webUrl
        // extra is copied into a Bundle so WebViewActivity opens the signed-in page.
        url.putString("webUrl", started(login).getStringExtra("webUrl"));
        page = screens.open(WebViewActivity.class, new Intent(login, WebViewActivity.class).putExtras(url));
    }

    @After
    public void tearDown() {
        // The sign-in screens are destroyed before the server stops.
        screens.close();
        server.stop();
    }

    @Test
    public void changePasswordNeedsTwoEqualEntriesThenTheServerHasIt() {
        // The two entries differ first, so done must show the mismatch toast and leave the screen
        // open; only matching entries reach the server.
        ChangeNewPasswordActivity change = openNav("MPMCFixPasswordViewController", ChangeNewPasswordActivity.class);
        fill(change, R.id.new_pass_et, "newpass2");
        fill(change, R.id.new_pass_et_con, "newpass3");
        change.findViewById(R.id.stb_done).performClick();
        assertEquals(change.getString(R.string.login_password_not_equal), toast());
        fill(change, R.id.new_pass_et_con, "newpass2");
        change.findViewById(R.id.stb_done).performClick();
        // The screen finishes only after the server replies, and then both the server's account
        // and the locally saved password must hold the new value.
        waitFor(change::isFinishing, true);
        assertEquals("newpass2", server.account("alice").password);
        assertEquals("newpass2", SPStaticUtils.getString(CommonVar.USER_PASSWORD));
    }

    @Test
    public void theOlderScreenChangesThePasswordBySmsAndTheSignInScreenForgetsTheSavedOne() {
        // This screen is opened directly with no intent, not through the page.
        ChangePasswordActivity old = screens.open(ChangePasswordActivity.class, null);
        fill(old, R.id.et_phone, "13800000000");
        old.findViewById(R.id.stb_send_sms).performClick();
        // The server records the SMS code asynchronously, so the test waits until one exists for
        // that phone and then types it in.
        waitFor(() -> server.lastSmsCode("13800000000") != null, true);
        fill(old, R.id.et_sms_code, server.lastSmsCode("13800000000"));
        fill(old, R.id.et_set_new_password, "newpass4");
        old.findViewById(R.id.stb_login).performClick();
        waitFor(old::isFinishing, true);
        assertEquals("newpass4", server.account("alice").password);
        // After this change the saved password is emptied, not replaced with the new one.
        assertEquals("", SPStaticUtils.getString(CommonVar.USER_PASSWORD));
    }

    @Test
    public void changePhoneChecksThePasswordAndTheCodeThenTheNewPhoneSignsIn() throws Exception {
        ValidatePasswordActivity check = openNav("MPMCCheckPasswordViewController", ValidatePasswordActivity.class);
        fill(check, R.id.vp_et_password, "wrong12");
        check.findViewById(R.id.vp_next).performClick();
        waitFor(() -> "密码错误".equals(toast()), true);
        // Nothing listens on port 1 of the loopback address, so the request fails; the test only
        // waits for some toast and does not check its text.
        HttpsManager.setHost("http://127.0.0.1:1");
        check.findViewById(R.id.vp_next).performClick();
        waitFor(() -> toast() != null, true);
        // The real host is restored before the correct password is tried.
        HttpsManager.setHost(server.baseUrl());
        fill(check, R.id.vp_et_password, "secret1");
        check.findViewById(R.id.vp_next).performClick();
        // The correct password starts ChangePhoneActivity, which is opened with the exact intent
        // it was started with.
        ChangePhoneActivity phone = screens.open(ChangePhoneActivity.class, started(check));
        // The number is typed with spaces, but the server is queried for 13700000002 without them,
        // so the screen sends the digits only.
        fill(phone, R.id.et_phone, "137 0000 0002");
        phone.findViewById(R.id.stb_send_sms).performClick();
        AccountTest.slide(true);
        waitFor(() -> server.lastSmsCode("13700000002") != null, true);
        // A made-up code must first be rejected with the server's message before the real code is
        // entered.
        fill(phone, R.id.et_sms_code, "000000");
        phone.findViewById(R.id.stb_login).performClick();
        waitFor(() -> "Wrong or expired verification code".equals(toast()), true);
        fill(phone, R.id.et_sms_code, server.lastSmsCode("13700000002"));
        phone.findViewById(R.id.stb_login).performClick();
        // After the change the phone screen starts LoginActivity; signing in with the new number
        // and the old password must reach SelectFamilyActivity, which shows the server now maps
        // that number to alice.
        LoginActivity again = screens.open(LoginActivity.class, started(phone));
        again.findViewById(R.id.tv_login_agree_select).performClick();
        SignInTest.signIn(again, "13700000002", "secret1");
        assertEquals(SelectFamilyActivity.class.getName(), started(again).getComponent().getClassName());
    }

    /** The page asks for a native screen by its controller name. */
    private <A extends Activity> A openNav(String className, Class<A> type) {
        // Builds the JSON a page script would post: func names the bridge call and
        // params.className names the screen. The name is pasted in unescaped, so it must not
        // contain quotes.
        new NativeApis(page.findViewById(R.id.webView)).postMessage(
                "{\"func\":\"openNavController\",\"params\":{\"className\":\"" + className + "\"}}");
        Intent next = started(page);
        // The target class is checked before opening, so a wrong mapping fails here and not in a
        // later cast.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return screens.open(type, next);
    }

    /**
     * Works for any view with the id that is a TextView, EditText included; any other view fails
     * the cast.
     */
    private static void fill(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }
}
