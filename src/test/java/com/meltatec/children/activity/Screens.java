package com.meltatec.children.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Opens the app's screens under Robolectric and waits for the API stand-in's replies (IO threads, results on the main looper). */
class Screens {
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** The screen comes back to the front (after the one it started closed). */
    void resume(Activity screen) {
        for (ActivityController<? extends Activity> c : opened) if (c.get() == screen) c.pause().resume();
    }

    /** Destroys the sign-in screens, which stay registered with EventBus otherwise. */
    void close() {
        for (ActivityController<? extends Activity> c : opened) if (c.get() instanceof LoginActivity) c.destroy();
    }

    static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        String text = ShadowToast.getLatestToast().getView() == null ? ShadowToast.getTextOfLatestToast() // a platform toast
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
        ShadowToast.reset();
        return text;
    }

    static Intent started(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null, true);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Runs the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition, boolean required) {
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < deadline);
        if (required) throw new AssertionError("timed out");
    }
}
