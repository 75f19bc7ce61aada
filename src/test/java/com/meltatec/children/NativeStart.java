/*
 * Walks the app from launch to a second cold start under Robolectric and prints what each screen
 * shows instead of asserting. The run first seeds the ApiServer and points HttpsManager at it,
 * then moves screen to screen. Each step uses next to wait for and build the activity the previous
 * one started, tap to click and drain the main looper, and show, print and collect to dump visible
 * text. The family page's bridge is driven through Pages. The server is stopped in a finally
 * block, so a failing step still releases it.
 */
package com.meltatec.children;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meltatec.children.activity.ShowAgreementActivity;
import com.meltatec.children.activity.StartActivity;
import com.meltatec.children.base.ViewPagerAdapter;
import com.meltatec.children.networks.HttpsManager;
import com.meltatec.children.view.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/**
 * Starts the native app under Robolectric and prints what it shows (README, "Start the native app"):
 * the API server stand-in with a demo account, QunYiApplication and the launcher ShowAgreementActivity
 * with its consent dialog, then agree, the first-run guide and the sign-in screen. Not a test (the name
 * does not end in Test), so normal runs skip it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        server.addAccount("alice", "secret1", "13800000000");
        // Must run before any activity is built, so every request the screens make goes to the
        // local server.
        HttpsManager.setHost(server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("== " + app.getClass().getSimpleName() + " started; API server stand-in at "
                + server.baseUrl() + " with the account alice / secret1 (phone 13800000000)");

            // Uses the manifest's launcher intent, so the run starts at whatever activity the
            // manifest declares as the entry point.
            Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity consent = Robolectric.buildActivity(ShowAgreementActivity.class, launcher).setup().get();
            show(consent);
            // The consent dialog is taken as the latest dialog Robolectric saw; its confirm button
            // is what moves the launcher on.
            tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_confirm));
            Activity start = next(consent);
            show(start);
            Activity guide = next(start);
            show(guide);
            // The first tap on the guide button is shown in place on the same activity (the next
            // show), and only the second tap is followed by next, so the guide has two steps
            // before it starts another screen.
            tap(page(guide).findViewById(R.id.bt_guide));
            show(guide);
            tap(page(guide).findViewById(R.id.bt_guide));
            Activity login = next(guide);
            show(login);
            ((TextView) login.findViewById(R.id.et_username)).setText("alice"); // N4 sign in
            ((TextView) login.findViewById(R.id.et_password)).setText("secret1");
            // The agreement checkbox is ticked before the login button is tapped.
            login.findViewById(R.id.tv_login_agree_select).performClick();
            tap(login.findViewById(R.id.bt_login));
            Activity family = next(login);
            show(family);
            X5WebView familyPage = family.findViewById(R.id.webView); // N12 the page asks through its bridge
            // Pages.ask returns the script the app evaluated back in the page's WebView in answer
            // to the bridge call.
            System.out.println("-> the page calls getVersion; the app evaluates " + Pages.ask(familyPage, "getVersion", ""));
            Pages.post(familyPage, "openHomePage", "\"myURL\":\"\""); // N10 the page opens the home portal
            // Polls until the family screen has queued an activity start, because openHomePage
            // answers through background work.
            Pages.until(() -> shadowOf(family).peekNextStartedActivity() != null);
            show(next(family));
            // A fresh StartActivity is built after sign-in has stored tokens, so this shows where
            // a later launch goes.
            show(next(Robolectric.buildActivity(StartActivity.class).setup().get())); // N3 next launch: token checked
        } finally {
            server.stop();
        }
    }

    /** The activity this one started, created and shown, or null. */
    private static Activity next(Activity from) throws Exception {
        // Waits at most 500 rounds of 20 ms, about 10 seconds, draining the main looper each round
        // so callbacks posted from IO threads can start the activity.
        for (int i = 0; i < 500 && shadowOf(from).peekNextStartedActivity() == null; i++) { // replies come from IO threads
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // getNextStartedActivity consumes the intent, so a later call sees only activities started
        // after this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        // Needs an explicit component in the intent; the class is loaded by name and must be an
        // Activity subclass.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The guide's current page. */
    private static View page(Activity guide) {
        ViewPager pager = guide.findViewById(R.id.vp_guide);
        // ViewPagerAdapter keeps its page views in a list indexed by position, so the current item
        // selects the page being shown.
        return ((ViewPagerAdapter) pager.getAdapter()).getView().get(pager.getCurrentItem());
    }

    private static void tap(View button) {
        // The tapped view is assumed to be a TextView (a Button is one) so its label can be
        // printed.
        System.out.println("-> tap \"" + ((TextView) button).getText() + "\"");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Resetting after printing keeps the same toast from being printed again on the next tap.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    /** Prints the visible texts of a screen and of its dialog, in layout order. */
    private static void show(Activity screen) {
        print(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
        // The latest dialog may belong to an earlier screen; isShowing filters out dialogs already
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("dialog", dialog.getWindow().getDecorView());
        }
    }

    private static void print(String what, View root) {
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // With no text found the line reads, for example, "== LoginActivity shows: (no text)".
        System.out.println("== " + what + " shows:" + (texts.length() > 0 ? texts : " (no text)"));
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not shown hides its whole subtree, so nothing under it is collected.
        if (!view.isShown()) return;
        // Non-empty text wins over the hint; multi-line text is indented on every line to match
        // the list layout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText().toString().replace("\n", "\n   "));
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            texts.append("\n   [").append(((TextView) view).getHint()).append("]");
        }
        // For a ViewPager only the current page is walked, not its other child pages, so
        // off-screen neighbour pages are not printed.
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() instanceof ViewPagerAdapter) {
            ViewPager pager = (ViewPager) view;
            collect(((ViewPagerAdapter) pager.getAdapter()).getView().get(pager.getCurrentItem()), texts);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }
}
