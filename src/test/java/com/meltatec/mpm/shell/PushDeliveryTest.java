/*
 * Follows push messages from the Getui server side to the page. `@Before` resets static state,
 * stores consent and initialises the SDKs. Then PushManager is driven as the server: a transparent
 * message and a clicked notification must arrive at a live RuntimePage as global events, in order,
 * and the notification's badge must be broadcast. A click that comes while no page exists is
 * carried by SplashActivity to the runtime activity as `pending_push_data`, offered to the page
 * once, and not handed on again. `idle()` drains the main looper between steps so posted
 * deliveries run before the next send.
 */
package com.meltatec.mpm.shell;

import static com.meltatec.mpm.shell.RuntimePage.call;
import static com.meltatec.mpm.shell.RuntimePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTNotificationMessage;

import io.dcloud.PandoraEntry;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {
    /**
     * Notice payload with a jump URL, a type, an id and a badge of 3; the click event and the
     * badge broadcast are both checked against these values.
     */
    private static final String NOTICE = "{\"jumpUrl\":\"https://academy.portal.example/#/notice-detail/9\","
        + "\"bizDataType\":\"notice\",\"bizDataId\":\"9\",\"badge\":3}";
    private final PushManager server = PushManager.getInstance();
    private MPMApplication app;

    @Before
    public void consentedAppWithPush() {
        // Clears the init flag and the module and push singletons that an earlier test in the same
        // class loader may have set, so consent and SDK init below run as in a new process.
        RuntimePage.freshProcess();
        app = (MPMApplication) RuntimeEnvironment.getApplication();
        // Consent is stored first, because the SDK init that follows is the step made after
        // consent.
        PrivacyManager.setPrivacyAgreed(app, true);
        app.initSDKsAfterPrivacyConsent();
        idle();
    }

    @Test
    public void messageAndClickReachLivePageAndPayloadSetsBadge() {
        // Set before the page exists and before anything is pushed; the badge is later expected as
        // a BADGE_COUNT_UPDATE broadcast.
        ShadowBuild.setManufacturer("samsung");
        RuntimePage page = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class).setup().get());
        GetuiUniModule getui = page.create(new GetuiUniModule());

        // The transmission and the notification are both sent before one idle, and the click gets
        // its own idle afterwards. This ordering yields exactly two events: push-transparent then
        // push-click.
        server.sendTransmission(app, "{\"bizDataType\":\"task\",\"bizDataId\":\"t1\"}");
        GTNotificationMessage shown = server.sendNotification(app, "通知", "新公告", NOTICE);
        idle();
        server.clickNotification(app, shown);
        idle();

        assertEquals(Arrays.asList("push-transparent", "push-click"), page.eventNames);
        assertEquals("t1", page.events.get(0).getJSONObject("payload").getString("bizDataId"));
        JSONObject click = page.events.get(1);
        assertEquals("5.1", click.getString("version"));
        assertEquals("open_link", click.getJSONObject("payload").getString("pushType"));
        assertEquals("https://academy.portal.example/#/notice-detail/9",
            click.getJSONObject("payload").getString("jumpUrl"));
        Intent badge = shadowOf(app).getBroadcastIntents().stream()
            .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        // The status counts both messages sent (2) and joins the last notification's title and
        // content with " - ".
        JSONObject status = call(cb -> getui.getStatus(null, cb));
        assertEquals("通知 - 新公告", status.getString("lastMessage"));
        assertEquals(2, status.getIntValue("messageCount"));
    }

    @Test
    public void coldStartClickWaitsForThePage() {
        // The click happens with no activity running, so it cannot be delivered as a live event
        // and must wait.
        server.clickNotification(app, server.sendNotification(app, "通知", "新公告", NOTICE));
        idle();

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // The launcher start of SplashActivity goes on to start the runtime activity, whose intent
        // carries the held click as JSON with the notice id 9.
        Intent runtime = shadowOf(app).getNextStartedActivity();
        JSONObject handed = JSON.parseObject(runtime.getStringExtra("pending_push_data"));
        assertEquals("9", handed.getJSONObject("payload").getString("bizDataId"));

        // The runtime activity is built from that same intent, and the module then answers with
        // the held click as a `pending_push_click` event.
        RuntimePage page = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class, runtime).setup().get());
        GetuiUniModule getui = page.create(new GetuiUniModule());
        JSONObject pending = call(cb -> getui.getPendingGlobalEvent(null, cb));
        assertEquals("pending_push_click", pending.getString("eventType"));
        assertEquals("https://academy.portal.example/#/notice-detail/9",
            pending.getJSONObject("eventData").getString("jumpUrl"));

        // A second launch starts the runtime without `pending_push_data`, so the held click is
        // handed on only once.
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        assertNull("handed on once", shadowOf(app).getNextStartedActivity().getStringExtra("pending_push_data"));
    }
}
