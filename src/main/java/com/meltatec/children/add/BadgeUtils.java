/*
 * Builds one broadcast carrying a badge number, this app's package name and the class of its
 * launch activity, then sends it for any launcher that listens for that action.
 */
package com.meltatec.children.add;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a number on the app's launcher icon, through the launchers' badge broadcast.
 */
public class BadgeUtils {

    public static void setCount(int count, Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Negative counts are sent as zero, so -3 shows 0; with no launch component the class name
        // is blank.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE")
                .putExtra("badge_count", Math.max(count, 0))
                .putExtra("badge_count_package_name", context.getPackageName())
                .putExtra("badge_count_class_name",
                        launch == null || launch.getComponent() == null ? "" : launch.getComponent().getClassName());
        context.sendBroadcast(intent);
    }
}
