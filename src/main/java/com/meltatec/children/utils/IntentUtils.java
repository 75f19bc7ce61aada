/*
 * skipActivity is skipBundleActivity with no extras, and both start the screen for the given class
 * right away.
 */
package com.meltatec.children.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the app's screens.
 */
public class IntentUtils {

    public static void skipActivity(Context context, Class<?> cls) {
        skipBundleActivity(context, cls, null);
    }

    public static void skipBundleActivity(Context context, Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(context, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws. From an Activity, the new screen
        // joins the current task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
