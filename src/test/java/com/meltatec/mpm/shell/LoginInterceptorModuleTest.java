/*
 * Checks that the login interceptor records privacy consent only when the login says it was
 * agreed, and that recording it starts push and Fresco. Setup clears
 * MPMApplication.isFullyInitialized through reflection, so each test begins as a fresh install
 * that has not started its SDKs. assertStartedUp ties consent to a push client id: both must be
 * present or both absent.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.*;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class LoginInterceptorModuleTest {
    private final PageReplies page = new PageReplies();
    private Activity host;
    private LoginInterceptorModule module;

    @Before
    public void freshInstall() {
        ReflectionHelpers.setStaticField(MPMApplication.class, "isFullyInitialized", false);
        host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        module = new LoginInterceptorModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
    }

    private void assertStartedUp(boolean started) {
        assertEquals(started, PrivacyManager.isPrivacyAgreed(host));
        assertEquals(started, PushManager.getInstance().getClientid(host) != null);
    }

    @Test
    public void loginWithTheBoxTickedRecordsConsentAndStartsEverything() {
        JSONObject login = new JSONObject();
        // Unticked first: the reply still succeeds but reports privacyAgreed false, and nothing
        // starts.
        login.put("isAgreed", false);
        module.handleLoginWithPrivacy(login, page);
        assertStartedUp(false);
        login.put("isAgreed", true);
        module.handleLoginWithPrivacy(login, page);
        assertStartedUp(true);
        assertTrue(Fresco.hasBeenInitialized());

        assertEquals(true, page.get(0).get("success"));
        assertEquals(false, page.get(0).get("privacyAgreed"));
        assertEquals("未同意隐私协议", page.get(0).getString("message"));
        assertEquals(true, page.get(1).get("privacyAgreed"));
        assertEquals("隐私已同意，可以继续登录", page.get(1).getString("message"));
    }

    @Test
    public void afterLoginConsentIsRecordedWithoutAsking() {
        // No page call is involved; after a login, consent is recorded and push started without
        // asking.
        module.ensurePrivacyAfterLogin();
        assertStartedUp(true);
    }
}
