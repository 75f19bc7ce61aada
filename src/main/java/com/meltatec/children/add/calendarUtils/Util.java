package com.meltatec.children.add.calendarUtils;

import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;

/**
 * Sets an alarm in the device's clock app.
 */
public class Util {

    /**
     * skipUi 1 sets the alarm without opening the clock app.
     */
    public static void createAlarm(Context context, String message, long hour, int minutes, int skipUi) {
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_MESSAGE, message)
                .putExtra(AlarmClock.EXTRA_HOUR, (int) hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minutes)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi == 1)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
