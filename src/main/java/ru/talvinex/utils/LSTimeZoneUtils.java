package ru.talvinex.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.talvinex.LSApplication;

/**
 * Dates are shown in the time zone chosen in the settings, or the device's when none is chosen.
 */
public final class LSTimeZoneUtils {
    public static final String PREF_TIME_ZONE = "pref_time_zone";

    private LSTimeZoneUtils() {
    }

    public static TimeZone getTimeZone() {
        final String id = LSApplication.getInstance().getPreferences().getString(PREF_TIME_ZONE, null);
        return TextUtils.isEmpty(id) ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }

    public static String format(SimpleDateFormat format, Date date) {
        format.setTimeZone(getTimeZone());
        return format.format(date);
    }
}
