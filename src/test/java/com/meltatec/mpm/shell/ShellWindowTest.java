/*
 * Checks how the runtime screen's window is styled and how a denied file chooser is handled. In
 * day mode the PandoraEntry content background must be white with a light navigation bar.
 * Switching the qualifiers to night and passing the new configuration to the application must turn
 * it `0xFF1C1C1E` and clear that flag on the same host object. SplashActivity's content stays
 * without a background. The second test checks that a denied storage permission answers the
 * chooser with null and shows a dialog whose button closes it and opens this app's details
 * settings.
 */
package com.meltatec.mpm.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import io.dcloud.PandoraEntry;
import io.dcloud.common.adapter.ui.AdaWebview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellWindowTest {

    @Test
    public void runtimeScreenTakesWindowColoursAndFollowsNightMode() {
        Application app = RuntimeEnvironment.getApplication();
        // The splash is kept alive next to the host, so the test can show that only the runtime
        // screen gets the content background.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().get();

        assertEquals(0xFFFFFFFF, contentColour(host));
        assertTrue((host.getWindow().getDecorView().getSystemUiVisibility()
            & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);
        assertNull("SplashActivity keeps its own window", splash.findViewById(android.R.id.content).getBackground());

        // Only the application is told about the change, and the host is not recreated; the idle
        // lets the posted updates reach the existing host.
        RuntimeEnvironment.setQualifiers("+night");
        app.onConfigurationChanged(app.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0xFF1C1C1E, contentColour(host));
        assertEquals(0, host.getWindow().getDecorView().getSystemUiVisibility()
            & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Test
    public void deniedFileChooserIsCancelledAndGuidedToSettings() {
        Activity host = Robolectric.buildActivity(PandoraEntry.class).setup().get();
        // Starts as a non-null empty array, so the null asserted below proves the callback was
        // called with null.
        Uri[][] chosen = {new Uri[0]};

        FileChooserPermissionCompat.onPermissionDenied(new AdaWebview(host), value -> chosen[0] = value, null);

        assertNull(chosen[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要存储权限", ((TextView) dialog.findViewById(R.id.permission_title)).getText());
        assertEquals("存储权限已被关闭，请前往设置，允许MPM使用存储权限。",
            ((TextView) dialog.findViewById(R.id.permission_message)).getText());

        // One tap both dismisses the dialog and starts ACTION_APPLICATION_DETAILS_SETTINGS with
        // `package:` plus this app's package name as data.
        dialog.findViewById(R.id.btn_go_settings).performClick();

        assertFalse(dialog.isShowing());
        Intent settings = shadowOf(host).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());
    }

    /**
     * Reads the colour of the content view's background, which both checks expect to be a
     * ColorDrawable.
     */
    private static int contentColour(Activity activity) {
        return ((ColorDrawable) activity.findViewById(android.R.id.content).getBackground()).getColor();
    }
}
