/*
 * Tests the navigation bridge. openlink sends a URL with openType _blank to the browser with its
 * params appended, and it keeps an in-app path as one pending link event that the page reads once.
 * Pending push clicks are read from the push_pending_events preferences. clearExpiredEvents drops
 * a stored link event according to its event_time in navigation_events. Replies go to PageReplies
 * and are checked through last().
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class NavigationBridgeTest {
    private final PageReplies page = new PageReplies();
    private Activity host;
    private NavigationBridge bridge;

    @Before
    public void setUp() {
        host = Robolectric.setupActivity(Activity.class);
        bridge = new NavigationBridge();
        bridge.mUniSDKInstance = new UniSDKInstance(host);
    }

    @Test
    public void linksOpenInTheBrowserOrWaitForThePageOnce() {
        bridge.init(new org.json.JSONObject(), page);
        assertEquals(true, page.last().get("success"));

        // Params are added as a query string, with the space encoded as %20.
        bridge.openlink(JSONObject.parseObject(
                "{\"url\":\"https://example.org/a\",\"params\":{\"id\":\"7 x\"},\"openType\":\"_blank\"}"), page);
        Intent browser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/a?id=7%20x", browser.getDataString());

        // A path with no openType starts nothing; it is stored for the page, with openType _self.
        bridge.openlink(JSONObject.parseObject("{\"url\":\"/pages/notice\",\"title\":\"Notice\"}"), page);
        assertEquals(true, page.last().get("success"));
        assertNull(shadowOf(host).getNextStartedActivity());

        bridge.getPendingLinkEvent(new JSONObject(), page);
        JSONObject event = (JSONObject) page.last().get("eventData");
        assertEquals("/pages/notice", event.getString("url"));
        assertEquals("_self", event.getString("openType"));
        // The event was consumed by the previous read, so none is left.
        bridge.getPendingLinkEvent(new JSONObject(), page);
        assertEquals(false, page.last().get("hasEvent"));

        // A URL of only spaces is refused.
        bridge.openlink(JSONObject.parseObject("{\"url\":\"  \"}"), page);
        assertEquals(false, page.last().get("success"));
    }

    @Test
    public void pendingPushIsReadAndOldLinksExpire() {
        // getPendingEvents reads both keys and returns the stored JSON as pendingEvent.
        host.getSharedPreferences("push_pending_events", Context.MODE_PRIVATE).edit()
                .putString("pending_push_click", "{\"jumpUrl\":\"/pages/msg\"}")
                .putBoolean("has_pending_push", true).commit();
        bridge.getPendingEvents(new org.json.JSONObject(), page);
        assertEquals(true, page.last().get("hasPending"));
        assertEquals("/pages/msg", ((JSONObject) page.last().get("pendingEvent")).getString("jumpUrl"));

        bridge.openlink(JSONObject.parseObject("{\"url\":\"/pages/fresh\"}"), page);
        // A link stored just now is not expired, so clearing leaves it.
        bridge.clearExpiredEvents(new JSONObject(), page);
        bridge.getPendingLinkEvent(new JSONObject(), page);
        assertEquals(true, page.last().get("hasEvent"));

        bridge.openlink(JSONObject.parseObject("{\"url\":\"/pages/old\"}"), page);
        // Setting event_time 6 × 60 × 1000 = 360000 ms in the past makes the stored link old
        // enough to be cleared.
        host.getSharedPreferences("navigation_events", Context.MODE_PRIVATE).edit()
                .putLong("event_time", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        bridge.clearExpiredEvents(new JSONObject(), page);
        bridge.getPendingLinkEvent(new JSONObject(), page);
        assertEquals(false, page.last().get("hasEvent"));
    }
}
