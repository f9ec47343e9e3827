/*
 * Static formatting helpers built on Locale.US symbols, so the decimal separator is always a point
 * whatever the device locale. Both grouped variants go through format(), which changes only the
 * grouping separator. formatValue uses a fixed two-decimal pattern instead.
 */
package ru.talvinex.helper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Money and odds as shown: thousands grouped, at most two decimals.
 */
public final class LSFormatterHelper {

    private LSFormatterHelper() {
    }

    /**
     * 1234567.5 gives "1,234,567.5".
     */
    public static String formatGroupedValue(float value) {
        return format(value, ',');
    }

    /**
     * 1234567.5 gives "1 234 567.5".
     */
    public static String formatGroupedValueBySpaces(float value) {
        return format(value, ' ');
    }

    /**
     * 2.5 gives "2.50".
     */
    public static String formatValue(double value) {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * The pattern "#,##0.##" groups by three, keeps at least one integer digit and drops trailing
     * zeros: 0.5 gives "0.5" and 12.0 gives "12".
     */
    private static String format(float value, char groupingSeparator) {
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
        symbols.setGroupingSeparator(groupingSeparator);
        return new DecimalFormat("#,##0.##", symbols).format(value);
    }
}
