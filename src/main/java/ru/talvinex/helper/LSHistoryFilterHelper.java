/*
 * Holds the My bets date filter as two static millisecond values in which 0 means unset.
 * isFilterEnabled and isUseSingleDate only test those zeros. The string getters format a set date
 * as yyyy-MM-dd and return null for 0. The values live only in static fields, so a new process
 * starts with the filter off.
 */
package ru.talvinex.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date filter of My bets: off until a begin date is picked; with no end date it is one day.
 */
public final class LSHistoryFilterHelper {
    /**
     * SimpleDateFormat is not thread-safe, so format() locks on this shared instance; it formats
     * in the device's default time zone.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static long sBeginDate;
    private static long sEndDate;

    private LSHistoryFilterHelper() {
    }

    public static long getBeginDate() {
        return sBeginDate;
    }

    public static void setBeginDate(long beginDate) {
        sBeginDate = beginDate;
    }

    public static long getEndDate() {
        return sEndDate;
    }

    public static void setEndDate(long endDate) {
        sEndDate = endDate;
    }

    public static boolean isFilterEnabled() {
        // Only the begin date counts: an end date set without a begin date leaves the filter off.
        return sBeginDate != 0;
    }

    public static boolean isUseSingleDate() {
        return sEndDate == 0;
    }

    public static String getBeginDateString() {
        return format(sBeginDate);
    }

    public static String getEndDateString() {
        return format(sEndDate);
    }

    private static String format(long date) {
        // An unset date gives null instead of "1970-01-01".
        if (date == 0) {
            return null;
        }
        synchronized (FORMAT) {
            return FORMAT.format(new Date(date));
        }
    }
}
