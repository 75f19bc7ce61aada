/*
 * An event row is inserted into the system calendar provider first, then a reminder row that
 * points at the new event's id. The calendar comes from calendarId, which takes the first calendar
 * the provider lists and, when there is none, inserts a local calendar as a sync adapter under a
 * fixed account. Failures come back as integer codes rather than exceptions, because runtime
 * errors anywhere in the insert path, including inside calendarId, are caught and turned into -1.
 */
package com.meltatec.children.add.calendarUtils;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.util.TimeZone;

/**
 * Writes events with their reminders to the device calendar.
 */
public class CalendarProviderManager {

    /**
     * One value serves as the created calendar's name, display name, account name and owner
     * account, and as the account parameter of its insert URI.
     */
    private static final String ACCOUNT = "children";

    /**
     * 0 when written, -1 when the calendar refused it, -2 without the calendar permission.
     */
    public static int addCalendarEvent(Context context, CalendarEvent event) {
        // The grant is checked before any provider access, so a missing permission is told apart
        // as -2 instead of ending in the catch as -1.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -2;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            // A negative id means no calendar was listed and creating one failed.
            long calendarId = calendarId(resolver);
            if (calendarId < 0) {
                return -1;
            }
            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.description);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location);
            values.put(CalendarContract.Events.DTSTART, event.start);
            values.put(CalendarContract.Events.DTEND, event.end);
            // The event is tied to the device's current default zone; start and end stay absolute
            // milliseconds.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            // The alarm flag is set before the reminder exists, so if the reminder insert fails
            // the event stays written while -1 is returned.
            values.put(CalendarContract.Events.HAS_ALARM, 1);
            if (event.rRule != null) {
                values.put(CalendarContract.Events.RRULE, event.rRule);
            }
            Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, values);
            if (eventUri == null) {
                return -1;
            }
            ContentValues reminder = new ContentValues();
            // The new id is the last path segment of the returned URI, so a URI ending in 42 gives
            // 42; a segment that is not a number throws NumberFormatException, which becomes -1
            // below.
            reminder.put(CalendarContract.Reminders.EVENT_ID, Long.parseLong(eventUri.getLastPathSegment()));
            reminder.put(CalendarContract.Reminders.MINUTES, event.remind);
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            return resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) == null ? -1 : 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The first calendar of the device, or a local one made for the app. */
    private static long calendarId(ContentResolver resolver) {
        // Only the id column is read, and try-with-resources closes the cursor even on the early
        // return.
        try (Cursor cursor = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, ACCOUNT);
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // The provider accepts a new calendar only from a sync adapter, so the URI carries that
        // flag with the account name and type.
        Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build();
        Uri created = resolver.insert(uri, values);
        // Parses the id as for events; a null insert result gives -1, which addCalendarEvent
        // treats as failure.
        return created == null ? -1 : Long.parseLong(created.getLastPathSegment());
    }
}
