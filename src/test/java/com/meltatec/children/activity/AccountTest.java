/*
 * Robolectric tests for registering, resetting a password and using the code screen while offline,
 * all starting from the sign-in screen. Each test clears stored preferences, starts an ApiServer
 * seeded with one account and opens LoginActivity through Screens; tearDown closes the screens and
 * stops the server. Screens.started hands the intent one screen launched to the next screen
 * opened. The helpers drive the calling-code list, the register button and the slider captcha,
 * whose gap position is read from a private Captcha field by reflection.
 */
package com.meltatec.children.activity;

import static com.meltatec.children.activity.Screens.started;
import static com.meltatec.children.activity.Screens.toast;
import static com.meltatec.children.activity.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.luozm.captcha.Captcha;
import com.meltatec.children.R;
import com.meltatec.children.add.MobileNumberSelectionActivity;
import com.meltatec.children.add.VerificationCodeAndPasswordActivity;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.dialog.LoadingDialogUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import apiserver.ApiServer;

/** N5-N7: register, pick a calling code, reset a forgotten password, from the sign-in screen against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Screens screens = new Screens();
    private ApiServer server;
    private LoginActivity login;

    @Before
    public void setUp() {
        // Clearing preferences keeps a token or user name stored by an earlier test from changing
        // which branch a screen takes.
        SPStaticUtils.clear();
        server = ApiServer.start(0);
        // The seeded phone number is what later makes registration report that the phone already
        // exists.
        server.addAccount("alice", "secret1", "13800000000");
        HttpsManager.setHost(server.baseUrl());
        login = screens.open(LoginActivity.class, null);
    }

    @After
    public void tearDown() {
        screens.close();
        server.stop();
    }

    @Test
    public void registerPicksACodeChecksThePhoneSendsTheCodeAndSignsTheMemberIn() throws Exception {
        login.findViewById(R.id.tv_registered).performClick();
        RegisterActivity register = screens.open(RegisterActivity.class, started(login));
        // Waits until the calling-code list holds its 8 entries, because pickCode clicks rows by
        // index in that list.
        waitFor(() -> register.getCountryPhoneLenSum().size() == 8, true);
        // Row 1 gives the +852 code; row 0, picked later, gives the code sent on as areaCode "86".
        pickCode(register, 1);
        assertEquals("+852", text(register, R.id.rs_select_phone_number));
        ((TextView) register.findViewById(R.id.rs_iv_user)).setText("13900001111");
        // The first attempt is made without ticking the agreement, so the agreement error is
        // expected.
        next(register);
        assertEquals("请阅读并同意相关协议", text(register, R.id.rs_tv_error));
        register.findViewById(R.id.tv_regist_agree_selectr).performClick();
        next(register);
        // The same number under the row-1 code fails the phone check and the phone-number error
        // string is shown.
        assertEquals(register.getString(R.string.string_photo_number_login), text(register, R.id.rs_tv_error));
        pickCode(register, 0);
        ((TextView) register.findViewById(R.id.rs_iv_user)).setText("13800000000");
        next(register);
        // The seeded number is rejected as already registered once the code is back to row 0.
        assertEquals(register.getString(R.string.login_phone_exist), text(register, R.id.rs_tv_error));
        ((TextView) register.findViewById(R.id.rs_iv_user)).setText("13900001111");
        next(register);
        // A new number passes every check and the verification screen is started with the chosen
        // calling code.
        Intent verify = started(register);
        assertEquals("86", verify.getStringExtra("areaCode"));
        Spanned agree = (Spanned) ((TextView) register.findViewById(R.id.tv_login_agree_register)).getText();
        // Clicking the first ClickableSpan in the agreement text must open the agreement page in
        // Chinese on the wap host.
        agree.getSpans(0, agree.length(), ClickableSpan.class)[0].onClick(register.findViewById(R.id.tv_login_agree_register));
        assertEquals(HttpsManager.USER_WAP_URL + "/agreement.html?lang=zh_CN", started(register).getStringExtra("webUrl"));

        VerificationCodeAndPasswordActivity code = screens.open(VerificationCodeAndPasswordActivity.class, verify);
        code.findViewById(R.id.stb_send_sms).performClick();
        // The SMS is only requested after the captcha slider is released on its gap.
        slide(true);
        waitFor(() -> server.lastSmsCode("13900001111") != null, true);
        ((TextView) code.findViewById(R.id.et_password)).setText("newpass1");
        ((TextView) code.findViewById(R.id.et_code)).setText("000000");
        code.findViewById(R.id.stb_login).performClick();
        waitFor(() -> "Wrong or expired verification code".equals(toast()), true);
        ((TextView) code.findViewById(R.id.et_code)).setText(server.lastSmsCode("13900001111"));
        code.findViewById(R.id.stb_login).performClick();
        assertEquals(SelectFamilyActivity.class.getName(), started(code).getComponent().getClassName());
        // The new member's phone number is stored as the user name, and the server now has the
        // account.
        assertEquals("13900001111", SPStaticUtils.getString(CommonVar.USER_NAME));
        assertNotNull(server.account("13900001111"));
    }

    @Test
    public void resetPasswordNeedsTheSliderAndTheCodeThenTheNewPasswordSignsIn() throws Exception {
        ((TextView) login.findViewById(R.id.et_username)).setText("13800000000");
        login.findViewById(R.id.tv_forget_password).performClick();
        ResetPasswordActivity reset = screens.open(ResetPasswordActivity.class, started(login));
        reset.findViewById(R.id.stb_send_sms).performClick();
        // Three releases away from the gap: the first toast reports two tries left and the third
        // locks the captcha and closes its dialog.
        slide(false);
        assertEquals("验证失败，您还有2次机会", toast());
        slide(false);
        slide(false);
        assertEquals("验证超过次数，你的帐号被封锁", toast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Send can still be tapped after the lock, and a release on the gap then gets the SMS
        // sent.
        reset.findViewById(R.id.stb_send_sms).performClick();
        slide(true);
        waitFor(() -> server.lastSmsCode("13800000000") != null, true);
        // While the resend countdown runs the button text ends in s and the button stays disabled.
        waitFor(() -> text(reset, R.id.stb_send_sms).endsWith("s") && !reset.findViewById(R.id.stb_send_sms).isEnabled(), true);
        ((TextView) reset.findViewById(R.id.et_sms_code)).setText("000000");
        ((TextView) reset.findViewById(R.id.et_set_new_password)).setText("abc");
        // A three-letter password fails before any request is made, and the password rule text
        // heads the error field.
        reset.findViewById(R.id.stb_login).performClick();
        assertTrue(text(reset, R.id.tv_norm_content).startsWith(reset.getString(R.string.login_password_norm_content)));
        ((TextView) reset.findViewById(R.id.et_set_new_password)).setText("abcdefgh");
        reset.findViewById(R.id.stb_login).performClick();
        // Eight letters still fail, this time with the field holding exactly the rule text
        // followed by one space.
        assertEquals(reset.getString(R.string.login_password_norm_content) + " ", text(reset, R.id.tv_norm_content));
        ((TextView) reset.findViewById(R.id.et_set_new_password)).setText("newpass9");
        reset.findViewById(R.id.stb_login).performClick();
        // A valid password with the wrong code reaches the server, whose message appears in the
        // error field instead of a toast.
        waitFor(() -> "Wrong or expired verification code".equals(text(reset, R.id.tv_norm_content)), true);
        ((TextView) reset.findViewById(R.id.et_sms_code)).setText(server.lastSmsCode("13800000000"));
        reset.findViewById(R.id.stb_login).performClick();
        // Success finishes the reset screen and shows the success toast.
        waitFor(reset::isFinishing, true);
        assertEquals(reset.getString(R.string.login_reset_password_success), toast());

        login.findViewById(R.id.tv_login_agree_select).performClick();
        // The original sign-in screen then signs in with the new password and moves on to family
        // selection.
        SignInTest.signIn(login, "13800000000", "newpass9");
        assertEquals(SelectFamilyActivity.class.getName(), started(login).getComponent().getClassName());
    }

    @Test
    public void theCodeScreenReportsAnUnreachableServerAndStaysUsable() throws Exception {
        // Port 1 on the loopback address has no listener, so every request fails to connect.
        HttpsManager.setHost("http://127.0.0.1:1");
        VerificationCodeAndPasswordActivity code = screens.open(VerificationCodeAndPasswordActivity.class,
                new Intent().putExtra("areaCode", "86").putExtra("phoneNo", "13900001111"));
        code.findViewById(R.id.stb_send_sms).performClick();
        slide(true);
        // Both the SMS request and the login must end in a toast rather than hang, and the login
        // button must be usable again.
        waitFor(() -> toast() != null, true);
        ((TextView) code.findViewById(R.id.et_password)).setText("newpass1");
        ((TextView) code.findViewById(R.id.et_code)).setText("123456");
        code.findViewById(R.id.stb_login).performClick();
        waitFor(() -> toast() != null, true);
        assertTrue(code.findViewById(R.id.stb_login).isEnabled());
        // Calls login directly with the username form the screen sends, local:phone:areaCode.
        code.login("local:13900001111:86", "newpass1");
        waitFor(() -> toast() != null, true);
        // With no active network the screen must show the open-the-network message without leaving
        // the loading dialog up.
        shadowOf((ConnectivityManager) code.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        code.login("local:13900001111:86", "newpass1");
        waitFor(() -> code.getString(R.string.please_open_the_network).equals(toast()), true);
        assertFalse(LoadingDialogUtil.getInstance().isLoading());
    }

    /** Opens the calling-code list from the register screen, picks a row and comes back. */
    private void pickCode(RegisterActivity register, int row) {
        register.findViewById(R.id.rs_select_phone_number).performClick();
        MobileNumberSelectionActivity pick = screens.open(MobileNumberSelectionActivity.class, started(register));
        RecyclerView list = pick.findViewById(R.id.recycleView_CountryCode);
        // The RecyclerView has no child rows until it is measured and laid out; 4000 pixels tall
        // leaves room for the rows clicked by index.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        list.getChildAt(row).performClick();
        // Clicking a row must finish the list screen; register is then resumed so it picks up the
        // chosen code.
        assertTrue(pick.isFinishing());
        screens.resume(register);
    }

    private static void next(RegisterActivity register) {
        register.findViewById(R.id.rs_stb_next).performClick();
        // Waits until the register screen either starts another screen or shows its error text,
        // whichever comes first.
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null || register.findViewById(R.id.rs_tv_error).isShown(), false);
    }

    /** Moves the captcha's slider onto its gap or leaves it at the start, and lets go. */
    static void slide(boolean onTheGap) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        Captcha captcha = dialog.findViewById(R.id.captCha);
        SeekBar slider = (SeekBar) captcha.getChildAt(1);
        // The captcha keeps its gap position in the private float target, scaled here by the
        // slider's maximum; a target of 0.5 on a maximum of 100 gives a progress of 50.
        Field gap = Captcha.class.getDeclaredField("target");
        gap.setAccessible(true);
        slider.setProgress(onTheGap ? Math.round(gap.getFloat(captcha) * slider.getMax()) : 0);
        // Start and stop of a touch are replayed by hand because setProgress alone does not
        // release the slider and run the check.
        shadowOf(slider).getOnSeekBarChangeListener().onStartTrackingTouch(slider);
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        // A condition that always holds drains the main looper once so the captcha's result is
        // handled.
        waitFor(() -> true, false);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
