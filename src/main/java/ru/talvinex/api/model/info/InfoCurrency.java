/*
 * Immutable currency record holding a localized name and an alpha-3 code, filled either from JSON
 * (missing keys become "") or directly from two strings.
 */
package ru.talvinex.api.model.info;

import org.json.JSONObject;

public class InfoCurrency {
    private final String mAlpha3Name;
    private final String mName;

    public InfoCurrency(final JSONObject aJsonObject) {
        mName = aJsonObject.optString("LocalizedName");
        mAlpha3Name = aJsonObject.optString("Alpha3EngName");
    }

    /**
     * Argument order matters: the name comes first, the alpha code second.
     */
    public InfoCurrency(final String aCurrency, final String aAlphaName) {
        mAlpha3Name = aAlphaName;
        mName = aCurrency;
    }

    public String getAlpha3Name() {
        return mAlpha3Name;
    }

    public String getName() {
        return mName;
    }
}
