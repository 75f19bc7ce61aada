/*
 * Drives the push module through its page-facing calls inside a Robolectric process, using
 * RuntimePage.call to collect the reply each call hands to its callback. Without recorded privacy
 * consent, initialize reports PRIVACY_NOT_AGREED and the SDK has no client id. With consent, one
 * scenario covers start and client id, the push switch, alias binding and unbinding, tags and a
 * server-refused tag result, and the one-shot pending global event. idle() runs after the alias
 * operations so their results are in place before they are read back.
 */
package com.meltatec.mpm.shell;

import static com.meltatec.mpm.shell.RuntimePage.call;
import static com.meltatec.mpm.shell.RuntimePage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.SetTagCmdMessage;

import io.dcloud.PandoraEntry;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetuiUniModuleTest {
    private Application app;
    private GetuiUniModule getui;

    @Before
    public void pageWithPushModule() {
        // Called before the page is built, so each test starts from its own process state.
        RuntimePage.freshProcess();
        app = RuntimeEnvironment.getApplication();
        getui = new RuntimePage(Robolectric.buildActivity(PandoraEntry.class).setup().get())
            .create(new GetuiUniModule());
    }

    @Test
    public void initializeBeforeConsentStartsNothing() {
        // Empty parameters: the reply must carry PRIVACY_NOT_AGREED and initialized false.
        JSONObject reply = call(cb -> getui.initialize(new JSONObject(), cb));

        assertEquals("PRIVACY_NOT_AGREED", reply.getString("errorCode"));
        assertFalse(reply.getBooleanValue("initialized"));
        // Push was never started, so the SDK holds no client id.
        assertNull(PushManager.getInstance().getClientid(app));
    }

    @Test
    public void pageStartsPushAndManagesSwitchAliasAndTags() {
        // Consent is recorded before initialize; this is the only setup difference from the first
        // test.
        PrivacyManager.setPrivacyAgreed(app, true);
        JSONObject init = call(cb -> getui.initialize(new JSONObject(), cb));
        // The client id the SDK holds must equal both the cid from initialize and the clientId
        // from getClientId.
        String cid = PushManager.getInstance().getClientid(app);
        assertTrue(init.getBooleanValue("pushOn"));
        assertEquals(cid, init.getString("cid"));
        assertEquals(cid, call(cb -> getui.getClientId(null, cb)).getString("clientId"));

        // Switch round trip: turning off makes isPushTurnedOn report false, and turning back on
        // makes getStatus report pushOn true.
        call(cb -> getui.turnOffPush(null, cb));
        assertFalse(call(cb -> getui.isPushTurnedOn(null, cb)).getBooleanValue("isOn"));
        call(cb -> getui.turnOnPush(null, cb));
        assertTrue(call(cb -> getui.getStatus(null, cb)).getBooleanValue("pushOn"));

        JSONObject bind = call(cb -> getui.bindAliasById(JSONObject.parseObject("{memberId:'m42',orgId:'o7'}"), cb));
        // Alias binding completes later, so the main looper is idled before the result is read;
        // its sn must match the one bindAliasById returned, with code 0.
        idle();
        JSONObject bound = call(cb -> getui.getAliasOperationResult(null, cb)).getJSONObject("bindResult");
        assertEquals(bind.getString("sn"), bound.getString("sn"));
        assertEquals(0, bound.getIntValue("code"));
        assertEquals("m42", call(cb -> getui.getCurrentAlias(null, cb)).getString("memberId"));

        assertTrue(call(cb -> getui.setTag(JSONObject.parseObject("{tags:['teacher','grade3']}"), cb))
            .getBooleanValue("success"));
        // Tags are saved as a string set in getui_sdk_store, so their order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("teacher", "grade3")),
            app.getSharedPreferences("getui_sdk_store", 0).getStringSet("tags", null));
        // A tag command result with error code 20001 reaches the intent service, which stores it
        // as a failure text under last_tag_result.
        new MPMPushIntentService().onReceiveCommandResult(app, new SetTagCmdMessage("t2", "20001")); // the server refuses tags
        assertEquals("失败(错误码:20001)", app.getSharedPreferences("getui_command_results", 0).getString("last_tag_result", null));

        // Unbinding reports the alias it removed; after idling, getCurrentAlias reports none.
        assertEquals("m42", call(cb -> getui.unbindUserAlias(null, cb)).getString("unboundAlias"));
        idle();
        assertFalse(call(cb -> getui.getCurrentAlias(null, cb)).getBooleanValue("hasAlias"));

        // A cid_update event is pending from this run; reading it consumes it, so the second read
        // reports hasEvent false.
        JSONObject pending = call(cb -> getui.getPendingGlobalEvent(null, cb));
        assertEquals("cid_update", pending.getString("eventType"));
        assertFalse(call(cb -> getui.getPendingGlobalEvent(null, cb)).getBooleanValue("hasEvent"));
    }
}
