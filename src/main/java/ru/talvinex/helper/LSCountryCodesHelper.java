package ru.talvinex.helper;

import android.support.annotation.DrawableRes;

import java.util.Locale;

import ru.talvinex.LSApplication;

/**
 * Country flags are the drawables named flag_&lt;alpha-2 code&gt;.
 */
public final class LSCountryCodesHelper {

    private LSCountryCodesHelper() {
    }

    /**
     * 0 (no image) for a country without a flag.
     */
    @DrawableRes
    public static int getCountryFlagResource(String alpha2) {
        final LSApplication app = LSApplication.getInstance();
        return app.getResources().getIdentifier("flag_" + alpha2.toLowerCase(Locale.US), "drawable",
                app.getPackageName());
    }
}
