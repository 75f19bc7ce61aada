package com.meltatec.mpm.shell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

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

    /** Answers the sign-in page with one of its buttons; the redirect comes back to the entry activity. */
    private void signIn(Activity host, int button) {
        Intent entry = shadowOf(host).getNextStartedActivity();
        ActivityController<LarkSSOEntryActivity> lark = Robolectric.buildActivity(LarkSSOEntryActivity.class, entry).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        Intent redirect = shadowOf(lark.get()).getNextStartedActivity();
        assertEquals(LarkSSOEntryActivity.class.getName(),
                host.getPackageManager().resolveActivity(redirect, 0).activityInfo.name);
        lark.newIntent(redirect);
        assertTrue(lark.get().isFinishing());
    }

    @Test
    public void larkLoginGivesTheCodeOrTheCancel() {
        Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        LarkSSOUniModule module = new LarkSSOUniModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        JSONObject params = new JSONObject();
        params.put("appId", "cli_a1b2");

        module.larkLogin(params, page);
        module.larkLogin(params, page);                 // a second login while the first is open
        signIn(host, DialogInterface.BUTTON_NEGATIVE);
        module.larkLogin(params, page);
        signIn(host, DialogInterface.BUTTON_POSITIVE);

        assertEquals(-100, page.get(0).getIntValue("errorCode"));
        assertEquals(false, page.get(0).get("success"));
        assertEquals(true, page.get(1).get("cancelled"));
        assertEquals(-3, page.get(1).getIntValue("errorCode"));
        assertNull(page.get(1).get("authCode"));
        assertEquals(true, page.get(2).get("success"));
        assertEquals(0, page.get(2).getIntValue("errorCode"));
        assertFalse(page.get(2).getString("authCode").isEmpty());
        assertTrue(page.get(2).getString("codeVerifier").length() >= 43);
        assertEquals(3, page.all.size());
    }
}
