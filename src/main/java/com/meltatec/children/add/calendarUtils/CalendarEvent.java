package com.meltatec.children.add.calendarUtils;

/**
 * An event to write to the device calendar; times in milliseconds, remind in minutes before the
 * start, rRule a recurrence rule or null.
 */
public class CalendarEvent {
    public final String title;
    public final String description;
    public final String location;
    public final long start;
    public final long end;
    public final int remind;
    public final String rRule;

    public CalendarEvent(String title, String description, String location, long start, long end, int remind,
                         String rRule) {
        this.title = title;
        this.description = description;
        this.location = location;
        this.start = start;
        this.end = end;
        this.remind = remind;
        this.rRule = rRule;
    }
}
