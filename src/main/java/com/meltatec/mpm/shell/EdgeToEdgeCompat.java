package com.meltatec.mpm.shell;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/**
 * Navigation bar background compensation for edge-to-edge windows (targetSdk 36).
 *
 * <ul>
 *   <li>{@link #install install}: registers lifecycle callbacks that apply the window
 *       state on {@code onCreate} and re-apply the colors on {@code onResume}.</li>
 *   <li>{@link #refreshCurrent refreshCurrent}: re-applies the navigation bar background
 *       color / icon appearance to the foreground Activity, e.g. after a dark mode switch,
 *       using the App's day/night window_bg.</li>
 * </ul>
 *
 * <p>SplashActivity is left untouched.
 */
public final class EdgeToEdgeCompat {
    private static final String TAG = "EdgeToEdgeCompat";
    /**
     * Compared by exact class name, so a subclass of SplashActivity is not skipped.
     */
    private static final String SKIP_SPLASH = SplashActivity.class.getName();
    /** Most recently resumed Activity. */
    private static WeakReference<Activity> foreground = new WeakReference<>(null);

    private EdgeToEdgeCompat() {}

    /**
     * Registers the lifecycle callbacks; every Activity created afterwards gets its
     * navigation bar state applied in {@code onCreate} and its colors in {@code onResume}.
     */
    public static void install(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Window flags are set once per Activity here. Colors are applied again on every
                // resume, so views attached after onCreate and a day/night change while paused are
                // picked up there.
                apply(activity);
            }
            @Override public void onActivityResumed(Activity activity) {
                // Held weakly so this reference alone does not keep a finished Activity alive;
                // refreshCurrent then finds null and does nothing.
                foreground = new WeakReference<>(activity);
                applyColors(activity);
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        Log.i(TAG, "已安装导航栏底色补偿（targetSdk 36）");
    }

    /**
     * Re-applies the navigation bar colors to the foreground Activity, e.g. after a
     * dark mode switch.
     */
    public static void refreshCurrent() {
        Activity activity = foreground.get();
        if (activity == null || activity.isFinishing()) return;
        // Deferred to the decor view's message queue.
        activity.getWindow().getDecorView().post(() -> {
            // Checked again because the Activity may have started finishing between posting and
            // running.
            if (activity.isFinishing()) return;
            applyColors(activity);
            Log.i(TAG, "深色模式切换，已回补导航栏底色: " + activity.getClass().getSimpleName());
        });
    }

    /**
     * Prepares the window for a custom navigation bar background:
     * <ul>
     *   <li>clears {@code FLAG_TRANSLUCENT_NAVIGATION} and adds
     *       {@code FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS};</li>
     *   <li>{@code setNavigationBarContrastEnforced(false)} on API 29+: turns off the
     *       system's automatic contrast scrim.</li>
     * </ul>
     * Then applies the colors.
     */
    @SuppressWarnings("deprecation")
    private static void apply(Activity activity) {
        // SplashActivity is skipped.
        if (SKIP_SPLASH.equals(activity.getClass().getName())) return;
        Window window = activity.getWindow();
        if (window == null) return;
        try {
            // setNavigationBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set
            // and FLAG_TRANSLUCENT_NAVIGATION cleared.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "导航栏窗口属性设置失败: " + e.getMessage());
        }
        // Runs even when a flag call above threw, so the colors are still attempted.
        applyColors(activity);
    }

    /**
     * Paints the navigation bar and the view chain from the content view up to the
     * decor view with {@code window_bg}, and matches the navigation bar icon appearance
     * to the current day/night mode.
     */
    private static void applyColors(Activity activity) {
        if (SKIP_SPLASH.equals(activity.getClass().getName())) return;
        Window window = activity.getWindow();
        if (window == null) return;
        try {
            int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            // UI_MODE_NIGHT_UNDEFINED counts as day, which gives dark icons.
            boolean night = uiMode == Configuration.UI_MODE_NIGHT_YES;
            int solid = ContextCompat.getColor(activity, R.color.window_bg);
            View content = activity.findViewById(android.R.id.content);
            View decor = window.getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // API 35+: transparent navigation bar; older versions paint it with window_bg.
                window.setNavigationBarColor(Color.TRANSPARENT);
            } else {
                window.setNavigationBarColor(solid);
            }
            // Paint window_bg from the content view up to the decor view.
            View v = content;
            // The decor view's parent is not a View, so the walk ends there at the latest. A null
            // content view paints nothing.
            while (v != null) {
                v.setBackgroundColor(solid);
                if (v == decor) break;
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            // SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR is only available from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Navigation bar icons: light icons at night, dark icons by day.
                int sysUi = decor.getSystemUiVisibility();
                if (night) {
                    sysUi &= ~android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                } else {
                    sysUi |= android.view.View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                }
                // Writing back the value read above changes only the light-navigation bit and
                // keeps every other system UI flag.
                decor.setSystemUiVisibility(sysUi);
            }
        } catch (Exception e) {
            Log.w(TAG, "导航栏底色刷新失败: " + e.getMessage());
        }
    }
}
