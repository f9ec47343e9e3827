/*
 * Immutable country record built once from a JSON object, with each getter returning a value read
 * in the constructor. Missing keys come out as empty strings because optString defaults to "".
 */
package ru.talvinex.api.model.info;

import org.json.JSONObject;

public class InfoCountry {
    private final String mId;
    private final String mName;
    private final String mAlpha2Name;
    private final String mMobilePrefix;
    private final String mMobilePattern;
    private final String mCurrency;

    public InfoCountry(final JSONObject aJsonObject) {
        mId = aJsonObject.optString("ID");
        mName = aJsonObject.optString("LocalizedName");
        mAlpha2Name = aJsonObject.optString("Alpha2EngName");
        mMobilePrefix = aJsonObject.optString("PhoneCode");
        mMobilePattern = aJsonObject.optString("PhonePattern");

        // The currency code is read from the nested DefaultCurrency object's Alpha3EngName;
        // without the DefaultCurrency key the currency is the empty string.
        mCurrency = aJsonObject.has("DefaultCurrency")
                ? aJsonObject.optJSONObject("DefaultCurrency").optString("Alpha3EngName") : "";
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAlpha2Name() {
        return mAlpha2Name;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getMobilePrefix() {
        return mMobilePrefix;
    }

    public String getMobilePattern() {
        return mMobilePattern;
    }
}
