/*
 * Covers a first launch from ShowAgreementActivity: the consent dialog, the refusal path, the
 * agreement links and their WebviewAgreementActivity pages, the dialog helper, and touch handling
 * on the guide pager. Each test builds activities directly with Robolectric. next follows the
 * intent a screen has started: it idles the main looper, checks the target class and builds that
 * activity from the intent, so chained next calls walk StartActivity, GuideActivity and
 * LoginActivity in order. Dialogs are reached through ShadowDialog.getLatestDialog, and click
 * idles the looper after pressing a button so posted work runs. Only the first test starts an
 * ApiServer.
 */
package com.meltatec.children.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meltatec.android.view.CustomScrollViewPager;
import com.meltatec.children.R;
import com.meltatec.children.base.ViewPagerAdapter;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;
import com.meltatec.children.utils.dialog.ShowDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import apiserver.ApiServer;

/** The first launch, from the launcher: consent, the first-run guide, sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ShowAgreementActivityTest {

    @Before
    public void firstLaunch() {
        // Without this, consent given in one test would skip the dialog in the next one.
        SPStaticUtils.clear(); // the settings outlive the test's application (AndroidUtilCode keeps them)
    }

    @Test
    public void agreeingLeadsThroughTheGuideToSignInOnce() throws Exception {
        // The server is stopped in finally, so a failed assertion does not leave it running.
        ApiServer server = ApiServer.start(0);
        HttpsManager.setHost(server.baseUrl());
        try {
            Activity consent = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
            // Confirming must finish the consent screen and start StartActivity, which on a first
            // launch goes on to GuideActivity.
            click(ShadowDialog.getLatestDialog(), R.id.button_confirm);
            assertTrue(consent.isFinishing());
            Activity guide = next(next(consent, StartActivity.class), GuideActivity.class);
            ViewPager pager = guide.findViewById(R.id.vp_guide);
            // Each pass clicks the guide button on the page currently shown and relies on that
            // click to advance the pager. With three pages, the clicks land on pages 0, 1 and 2,
            // and the last one starts LoginActivity.
            for (int page = 0; page < pager.getAdapter().getCount(); page++) {
                ((ViewPagerAdapter) pager.getAdapter()).getView().get(pager.getCurrentItem()).findViewById(R.id.bt_guide).performClick();
            }
            // The agreement line on the sign-in screen holds two clickable spans, and links joins
            // their text in the order getSpans returns them.
            Spanned agree = (Spanned) ((TextView) next(guide, LoginActivity.class).findViewById(R.id.tv_login_agree)).getText();
            assertEquals("[“Service Agreement”, “Privacy Policy”]", links(agree));

            // the next launch asks no more and skips the guide
            Activity again = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
            // On the second launch no consent dialog is showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // With consent stored, StartActivity goes straight to LoginActivity without the guide.
            next(next(again, StartActivity.class), LoginActivity.class);
        } finally {
            server.stop();
        }
    }

    @Test
    public void refusingTwiceEndsTheApp() {
        Activity consent = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
        // The first refusal opens a second dialog with the dialog_notAgree message, and refusing
        // that one kills the process.
        click(ShadowDialog.getLatestDialog(), R.id.button_cancel);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals(consent.getString(R.string.dialog_notAgree), ((TextView) second.findViewById(R.id.message)).getText().toString());
        click(second, R.id.button_cancel);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(SPStaticUtils.getBoolean(CommonVar.IS_AGREE_AGREEMENT, true));
        // Refusing never starts another screen.
        assertNull(shadowOf(consent).getNextStartedActivity());
    }

    @Test
    public void theLinksOpenTheAgreementPages() {
        Activity consent = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        Spanned text = (Spanned) message.getText();
        assertEquals("[“Mobile App Service Agreement”, “Privacy Policy of This App”]", links(text));
        // Clicking the first span opens WebviewAgreementActivity with the agreement page under
        // USER_WAP_URL.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);
        Activity page = next(consent, WebviewAgreementActivity.class);
        assertEquals(HttpsManager.USER_WAP_URL + "/agreement.html", page.getIntent().getStringExtra("webUrl"));
        assertEquals("服务协议", ((TextView) page.findViewById(R.id.tv_title2)).getText().toString());
        // opened with a title and a background colour, it shows both
        Activity coloured = Robolectric.buildActivity(WebviewAgreementActivity.class, new Intent(page, WebviewAgreementActivity.class)
                .putExtra("webUrl", page.getIntent().getStringExtra("webUrl")).putExtra("titleRGB", "255, 128, 0").putExtra("bgRGB", "0,0,255")).setup().get();
        // titleRGB "255, 128, 0" is read despite the spaces and colours the title; bgRGB "0,0,255"
        // becomes the status bar colour, which equals Color.BLUE.
        assertEquals(Color.rgb(255, 128, 0), ((TextView) coloured.findViewById(R.id.tv_title2)).getCurrentTextColor());
        assertEquals(Color.BLUE, coloured.getWindow().getStatusBarColor());
    }

    @Test
    public void aButtonClosesOnlyItsOwnDialog() {
        Activity consent = Robolectric.buildActivity(ShowAgreementActivity.class).setup().get();
        // Two dialogs come from one ShowDialog instance. Confirming the first must close only that
        // one while the later one stays showing, so each button is bound to its own dialog.
        ShowDialog dialogs = new ShowDialog();
        dialogs.show(consent, "A", "first", null);
        Dialog first = ShadowDialog.getLatestDialog();
        dialogs.show(consent, "B", "second", null);
        click(first, R.id.button_confirm);
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aScrollableGuideTakesTapsOnItsPagesAndTurnsOnASwipe() {
        Activity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        CustomScrollViewPager pager = guide.findViewById(R.id.vp_guide);
        // Swiping is switched on here so that the second drag can change the page.
        pager.setScrollable(true);
        View button = ((ViewPagerAdapter) pager.getAdapter()).getView().get(0).findViewById(R.id.bt_guide);
        int[] at = new int[2], origin = new int[2];
        button.getLocationInWindow(at);
        pager.getLocationInWindow(origin);
        // dispatchTouchEvent on the pager takes positions relative to the pager, so the button's
        // centre is moved from window coordinates into the pager's. For example, a 200x80 button
        // at (140, 900) in a pager at (0, 100) gives x = 240 and y = 840.
        float x = at[0] - origin[0] + button.getWidth() / 2f, y = at[1] - origin[1] + button.getHeight() / 2f;
        // Down and up at the same x form a tap, which must reach the button and move to page 1
        // rather than be taken as a swipe.
        drag(pager, x, x, y);
        assertEquals(1, pager.getCurrentItem());
        // A drag from 10% to 90% of the width pulls the content right, which goes back one page to
        // 0.
        drag(pager, pager.getWidth() * 0.1f, pager.getWidth() * 0.9f, y);
        assertEquals(0, pager.getCurrentItem());
    }

    /** A finger put down at fromX, moved to toX and lifted. */
    private static void drag(View view, float fromX, float toX, float y) {
        // All events share the down time t. Move i is stamped t + i*20 ms and the lift comes at t
        // + 220 ms. A drag from 100 to 900 passes through 180, 260 and so on up to 900.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, toX, y, 0));
        // Idling runs whatever the pager posted in response, such as settling the scroll, before
        // the caller reads the current page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        // Idling lets the click's posted work, such as dismissing or starting, run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity from started next, which must be of that type, created. */
    private static Activity next(Activity from, Class<? extends Activity> type) {
        // Starts posted to the looper are recorded only after idling. getNextStartedActivity also
        // removes the intent, so each call sees the next start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Gives "[]" when there are no spans. Otherwise it gives each span's text, separated by ", ".
     */
    private static String links(Spanned text) {
        StringBuilder links = new StringBuilder();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            links.append(links.length() == 0 ? "" : ", ").append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        return "[" + links + "]";
    }
}
