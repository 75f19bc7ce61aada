/*
 * Launches SplashActivity under Robolectric and checks the consent gate. On a first launch it
 * shows the privacy dialog and starts nothing. Agreeing records consent, starts the push SDK and
 * opens PandoraEntry. Disagreeing exits with status 0, and a launch with consent already stored
 * skips the dialog. Each of the two agreement links must open AgreementWebViewActivity on a
 * bundled asset, and AutoConsentManager must not count time that passed before it started.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.igexin.sdk.PushManager;

import io.dcloud.PandoraEntry;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // Clears MPMApplication.isFullyInitialized so each test starts as if the app had not
        // finished initialising, since static fields can outlive a single test.
        ReflectionHelpers.setStaticField(MPMApplication.class, "isFullyInitialized", false);
    }

    private AlertDialog launch() {
        // Builds the splash from a launcher intent (MAIN, LAUNCHER) and runs it to resumed; the
        // consent dialog, if one is shown, is the latest AlertDialog, otherwise the result is
        // null.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstLaunchAgreeRunsFullStartAndOpensRuntime() {
        AlertDialog dialog = launch();
        assertTrue(dialog.isShowing());
        assertNull("no push SDK before consent", PushManager.getInstance().getClientid(app));

        // The asserts follow the click without idling the looper, so consent, the push start and
        // the next activity are all expected at once.
        dialog.findViewById(R.id.btn_agree).performClick();

        assertTrue(PrivacyManager.isPrivacyAgreed(app));
        assertNotNull(PushManager.getInstance().getClientid(app));
        assertTrue(PushManager.getInstance().isPushTurnedOn(app));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), next.getComponent().getClassName());
        // The runtime is told it was opened from the splash.
        assertTrue(next.getBooleanExtra("from_splash_activity", false));
    }

    @Test
    public void disagreeRecordsRefusalAndExits() {
        AlertDialog dialog = launch();
        // The click is expected to call System.exit. A SecurityManager whose checkExit records the
        // status and throws turns that call into an exception the test catches, so the test JVM
        // keeps running.
        SecurityManager before = System.getSecurityManager();
        // -1 means exit was never called.
        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit");
            }

            // Allowing every other permission check lets the rest of the test run, including
            // restoring the old manager in finally.
            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            dialog.findViewById(R.id.btn_disagree).performClick();
        } catch (SecurityException expected) {
        } finally {
            // Restores the previous manager even when something other than the exit throws.
            System.setSecurityManager(before);
        }
        assertEquals(0, exitStatus[0]);
        assertFalse(PrivacyManager.isPrivacyAgreed(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchWithConsentGoesStraightToRuntime() {
        PrivacyManager.setPrivacyAgreed(app, true);
        // Runs the splash to resumed with no intent extras, after consent was stored.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The splash finishes itself once it has forwarded to the runtime.
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void agreementLinksOpenTheirPagesBeforeConsent() throws Exception {
        AlertDialog dialog = launch();
        TextView message = dialog.findViewById(R.id.tv_message);
        Spanned text = (Spanned) message.getText();
        // The links are the ClickableSpans in the dialog message; the expected table lists them in
        // text order, user agreement first.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        String[][] expected = {
            {app.getString(R.string.agreement_nav_user), "file:///android_asset/agreement.html"},
            {app.getString(R.string.agreement_nav_privacy), "file:///android_asset/privacyPolicy.html"},
        };
        assertEquals(2, links.length);
        for (int i = 0; i < links.length; i++) {
            // Clicking a link starts an activity; the started intent is then used to build the
            // page it names.
            links[i].onClick(message);
            Intent page = shadowOf(app).getNextStartedActivity();
            AgreementWebViewActivity activity =
                Robolectric.buildActivity(AgreementWebViewActivity.class, page).setup().get();

            assertEquals(expected[i][0], ((TextView) activity.findViewById(R.id.tv_agreement_title)).getText());
            String url = shadowOf((android.webkit.WebView) activity.findViewById(R.id.wv_agreement)).getLastLoadedUrl();
            assertEquals(expected[i][1], url);
            app.getAssets().open(url.substring("file:///android_asset/".length())).close();
        }
        // Reading the agreements neither closes the dialog nor starts push.
        assertTrue(dialog.isShowing());
        assertNull("no push SDK before consent", PushManager.getInstance().getClientid(app));
    }

    @Test
    public void theConsentMonitorDoesNotCountTheDevicesUptime() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));     // the device has been up an hour
        // Drops the singleton so getInstance builds a monitor after the clock has already moved an
        // hour.
        ReflectionHelpers.setStaticField(AutoConsentManager.class, "instance", null);
        AutoConsentManager monitor = AutoConsentManager.getInstance(app);
        monitor.startMonitoring();
        // Ten seconds after starting, the monitor must still be waiting; one that measured from
        // the device's uptime instead of its own start would see an hour gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(ReflectionHelpers.<Boolean>getField(monitor, "isMonitoring"));   // still waiting for consent
    }
}
