/*
 * Checks the push paths that run once consent is given. Tokens and messages arriving from vendor
 * push services must be written to SharedPreferences. A vendor notification click, which opens
 * SplashActivity with its extras, must reach the page as exactly one push-click event.
 */
package com.meltatec.mpm.shell;

import static com.meltatec.mpm.shell.RuntimePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.push.HmsMessageService;

import io.dcloud.PandoraEntry;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class VendorPushTest {
    private MPMApplication app;

    @Before
    public void consentGiven() {
        // Resets per-process state before consent is stored.
        RuntimePage.freshProcess();
        app = (MPMApplication) RuntimeEnvironment.getApplication();
        PrivacyManager.setPrivacyAgreed(app, true);
    }

    private SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void vendorTokensAreStoredAndHuaweiMessageKept() {
        // The device brand is set before the SDKs start; the test then expects a brand-specific
        // registration id to be stored.
        ShadowBuild.setBrand("vivo");
        app.initSDKsAfterPrivacyConsent();
        // A token and then a message arrive through HmsMessageService; idle() runs whatever they
        // posted before the preferences are read.
        HmsMessageService.deliverToken(app, "hw-token-1");
        HmsMessageService.deliverMessage(app, "{\"bizDataType\":\"notice\",\"bizDataId\":\"5\"}");
        idle();

        assertNotNull(prefs("vivo_push").getString("reg_id", null));
        assertEquals("hw-token-1", prefs("push_config").getString("huawei_token", null));
        // The message body is kept verbatim as the last message, alongside a label for its source.
        assertEquals("{\"bizDataType\":\"notice\",\"bizDataId\":\"5\"}", prefs("getui_messages").getString("last_message", null));
        assertEquals("华为推送", prefs("getui_messages").getString("last_message_type", null));
    }

    @Test
    public void vendorNotificationClickReachesPageThroughSplashExtras() {
        RuntimePage page = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        // The page hosts the push module so it can receive the event.
        page.create(new GetuiUniModule());

        // A vendor click arrives as SplashActivity extras: a notification id and a JSON payload
        // whose jumpUrl must pass through unchanged.
        Intent click = new Intent(app, SplashActivity.class).putExtra("notifyId", "88")
            .putExtra("payload", "{\"jumpUrl\":\"https://academy.portal.example/#/notice-detail/5\"}");
        Robolectric.buildActivity(SplashActivity.class, click).setup();

        assertEquals(Collections.singletonList("push-click"), page.eventNames);
        JSONObject payload = page.events.get(0).getJSONObject("payload");
        // The payload marks the click as coming from a vendor.
        assertEquals("vendor", payload.getString("pushSource"));
        assertEquals("https://academy.portal.example/#/notice-detail/5", payload.getString("jumpUrl"));
    }
}
