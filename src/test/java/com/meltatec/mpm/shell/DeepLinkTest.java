/*
 * Checks how links and launch extras reach the uni-app runtime. Each link must resolve to
 * SplashActivity. A link heard while a page is live goes to it as an event at once. A notice that
 * arrives before any page exists is held, then read once through getPendingGlobalEvent. A jumpUrl
 * pointing elsewhere is replaced, a payment link is passed on unchanged, and a join link without
 * an organisation fires nothing.
 */
package com.meltatec.mpm.shell;

import static com.meltatec.mpm.shell.RuntimePage.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    private Application app;

    @Before
    public void consentGiven() {
        // Starts each test as a new process with privacy consent already given.
        RuntimePage.freshProcess();
        app = RuntimeEnvironment.getApplication();
        PrivacyManager.setPrivacyAgreed(app, true);
    }

    /** Opens a link as the system does: the activity the manifest resolves it to, started with it. */
    private Intent open(String link) {
        // Opens a browsable view link and checks that the manifest sends it to SplashActivity. It
        // returns the intent that SplashActivity then started.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        String target = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(SplashActivity.class.getName(), target);
        Robolectric.buildActivity(SplashActivity.class, view).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void joinOrgLinkReachesLivePageOnce() {
        RuntimePage page = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        // Registering the module with a live page lets deep-link events reach the page's event
        // list.
        GetuiUniModule getui = page.create(new GetuiUniModule());

        // The encoded space in "org%207" comes back as "+" in the built jumpUrl, and the
        // parameters come out in a fixed order.
        open("unimpm://open?fromDeepLink=true&attribute=joinOrg&targetOrgId=org%207&invitationCode=ab1");

        assertEquals(Collections.singletonList("webview_broker_message"), page.eventNames);
        JSONObject payload = page.events.get(0).getJSONObject("payload");
        assertEquals("org_join", payload.getString("bizDataType"));
        assertEquals("https://home.portal.example/#/org/join-org-info?targetOrgId=org+7&attribute=joinOrg"
            + "&fromDeepLink=true&invitationCode=ab1", payload.getString("jumpUrl"));
        // An event delivered live is not also kept as pending.
        assertFalse("heard live, so not pending", call(cb -> getui.getPendingGlobalEvent(null, cb))
            .getBooleanValue("hasEvent"));
    }

    @Test
    public void weChatNoticeWaitsForThePageAndForeignJumpUrlIsRefused() {
        // The notice comes in through mini-program launcher extras, and its jumpUrl points at a
        // foreign host.
        Intent weChat = new Intent(app, SplashActivity.class)
            .putExtra("__launcher__", "miniProgram")
            .putExtra("WX_SHOW_MESSAGE", "mpmapp://open?bizDataType=notice&bizDataId=77"
                + "&jumpUrl=https%3A%2F%2Fother.example%2Fphish");
        Robolectric.buildActivity(SplashActivity.class, weChat).setup();

        RuntimePage page = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        GetuiUniModule getui = page.create(new GetuiUniModule());
        // Read once a page exists: the held event returns with eventType startup_pending.
        JSONObject pending = call(cb -> getui.getPendingGlobalEvent(null, cb));
        assertEquals("startup_pending", pending.getString("eventType"));
        assertEquals("webview_broker_message", pending.getString("eventName"));
        // The foreign jumpUrl is replaced by the notice-detail address built from bizDataId 77.
        assertEquals("https://academy.portal.example/#/notice-detail/77",
            pending.getJSONObject("eventData").getJSONObject("payload").getString("jumpUrl"));
        // A second read finds nothing, so a pending event is handed out only once.
        assertFalse(call(cb -> getui.getPendingGlobalEvent(null, cb)).getBooleanValue("hasEvent"));
    }

    @Test
    public void paymentLinkIsHandedToRuntimeAndIncompleteJoinLinkFiresNothing() {
        // A payment address ending in a 64-character hex code.
        String pay = "https://payments.vendor.example/payment/#/pay/" + "0123456789abcdef".repeat(4);
        Intent runtime = open(pay);
        // SplashActivity passes the link on as a view intent with the same data.
        assertEquals(Intent.ACTION_VIEW, runtime.getAction());
        assertEquals(pay, runtime.getDataString());

        RuntimePage page = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        GetuiUniModule getui = page.create(new GetuiUniModule());
        // A join link without targetOrgId sends no event and leaves nothing pending.
        open("mpmapp://open?fromDeepLink=true&attribute=joinOrg&invitationCode=ab1");
        assertTrue(page.eventNames.isEmpty());
        assertFalse(call(cb -> getui.getPendingGlobalEvent(null, cb)).getBooleanValue("hasEvent"));
    }
}
