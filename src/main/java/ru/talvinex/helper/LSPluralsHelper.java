package ru.talvinex.helper;

import android.support.annotation.ArrayRes;

import java.util.Locale;

import ru.talvinex.LSApplication;

/**
 * Plural forms kept in a string array of three: one (1, 21), few (2-4, 22-24), many (0, 5-20).
 * A form may hold %d for the count.
 */
public final class LSPluralsHelper {

    private LSPluralsHelper() {
    }

    public static String getQuantityString(@ArrayRes int forms, int count) {
        final String[] items = LSApplication.getInstance().getResources().getStringArray(forms);
        return String.format(Locale.US, items[formIndex(count)], count);
    }

    static int formIndex(int count) {
        final int n = Math.abs(count) % 100;
        if (n % 10 == 1 && n != 11) {
            return 0;
        }
        if (n % 10 >= 2 && n % 10 <= 4 && (n < 12 || n > 14)) {
            return 1;
        }
        return 2;
    }
}
