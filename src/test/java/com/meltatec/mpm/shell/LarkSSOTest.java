/*
 * Tests the Lark sign-in module through LarkSSOEntryActivity, which shows a sign-in dialog and
 * later receives the redirect as a new intent. The first test checks that a second login while one
 * is open is refused with -100. It also checks that the negative button gives a cancelled reply
 * with -3 and no code, and that the positive button gives a code and a verifier. The second test
 * checks that exactly one result reaches the page in two cases: when the entry activity is
 * recreated while its dialog is showing, and when the redirect opens a fresh entry activity
 * instead of the first one.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;


import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class LarkSSOTest {
    private final PageReplies page = new PageReplies();
    private final JSONObject params = new JSONObject();
    private Activity host;
    private LarkSSOUniModule module;

    @Before
    public void pageWithLarkModule() {
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        module = new LarkSSOUniModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        // appId is the only parameter these logins pass.
        params.put("appId", "cli_a1b2");
    }

    /** Answers the sign-in page with one of its buttons; the redirect comes back to the entry activity. */
    private void signIn(Activity host, int button) {
        // larkLogin starts the entry activity; building it from that intent shows the sign-in
        // dialog.
        Intent entry = shadowOf(host).getNextStartedActivity();
        ActivityController<LarkSSOEntryActivity> lark = Robolectric.buildActivity(LarkSSOEntryActivity.class, entry).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // The redirect must resolve back to LarkSSOEntryActivity; delivering it with newIntent
        // ends the flow and finishes the activity.
        Intent redirect = shadowOf(lark.get()).getNextStartedActivity();
        assertEquals(LarkSSOEntryActivity.class.getName(),
                host.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        lark.newIntent(redirect);
        assertTrue(lark.get().isFinishing());
    }

    @Test
    public void larkLoginGivesTheCodeOrTheCancel() {
        module.larkLogin(params, page);
        module.larkLogin(params, page);                 // a second login while the first is open
        signIn(host, DialogInterface.BUTTON_NEGATIVE);
        module.larkLogin(params, page);
        signIn(host, DialogInterface.BUTTON_POSITIVE);

        // Reply order: 0 is the refused second login, 1 the cancel of the first, 2 the successful
        // third; three replies in all means the refusal did not end the open login.
        assertEquals(-100, page.get(0).getIntValue("errorCode"));
        assertEquals(false, page.get(0).get("success"));
        assertEquals(true, page.get(1).get("cancelled"));
        assertEquals(-3, page.get(1).getIntValue("errorCode"));
        assertNull(page.get(1).get("authCode"));
        assertEquals(true, page.get(2).get("success"));
        assertEquals(0, page.get(2).getIntValue("errorCode"));
        assertFalse(page.get(2).getString("authCode").isEmpty());
        // 43 characters is the shortest code verifier PKCE allows.
        assertTrue(page.get(2).getString("codeVerifier").length() >= 43);
        assertEquals(3, page.all.size());
    }

    @Test
    public void aRecreatedOrLinkMadeEntryEndsWithTheOneResult() {
        module.larkLogin(params, page);                 // the screen turns while the sign-in page is open
        ActivityController<LarkSSOEntryActivity> lark =
                Robolectric.buildActivity(LarkSSOEntryActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        LarkSSOEntryActivity first = lark.get();
        AlertDialog signIn = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Recreation keeps the same dialog showing and sends nothing to the page.
        lark.recreate();
        assertSame(signIn, ShadowAlertDialog.getLatestDialog());
        assertTrue(page.all.isEmpty());
        signIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The redirect started from the first instance is delivered to the recreated one, which
        // then finishes.
        lark.newIntent(shadowOf(first).getNextStartedActivity());
        assertTrue(lark.get().isFinishing());

        module.larkLogin(params, page);                 // the redirect makes a new entry activity
        LarkSSOEntryActivity entry =
                Robolectric.buildActivity(LarkSSOEntryActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent redirect = shadowOf(entry).getNextStartedActivity();
        // An entry activity built straight from the redirect finishes at once, and the page still
        // gets exactly one success for this login.
        assertTrue(Robolectric.buildActivity(LarkSSOEntryActivity.class, redirect).setup().get().isFinishing());

        assertEquals(2, page.all.size());
        assertEquals(true, page.get(0).get("success"));
        assertEquals(true, page.get(1).get("success"));
    }
}
