package ru.talvinex.event;

/**
 * Posted (sticky) when the calendar reminders change, with their new count.
 */
public class CalendarListChangedEvent {

    private final int mCount;

    public CalendarListChangedEvent(int count) {
        mCount = count;
    }

    public int getCount() {
        return mCount;
    }

}
