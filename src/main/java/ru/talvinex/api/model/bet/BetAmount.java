/*
 * Holds the stake limits for one bet outcome parsed from a JSON object, keeping both the numeric
 * minimum and maximum and the server's ready-made localized strings. formatValue renders the
 * numeric limits rounded up to at most two decimals, with space-separated thousands. Fields are
 * fixed at construction, and equality and hashing use only the outcome id.
 */
package ru.talvinex.api.model.bet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

public final class BetAmount {
    private final long mOutcomeID;
    private final float mMaxAmount;
    private final float mMinAmount;
    private final String mCurrency;
    private final String mMaxAmountLocalizedString;
    private final String mMinAmountLocalizedString;

    public BetAmount(JSONObject jsObj){
        mOutcomeID = jsObj.optLong("OutcomeID");
        // A missing MaxAmount gives 0; a present but non-numeric one gives NaN from optDouble, and
        // formatValue handles NaN separately.
        if (jsObj.has("MaxAmount"))
            mMaxAmount = (float) jsObj.optDouble("MaxAmount");
        else
            mMaxAmount = 0;
        if (jsObj.has("MinAmount"))
            mMinAmount = (float) jsObj.optDouble("MinAmount");
        else
            mMinAmount = 0;
        String currency = null;
        // getJSONObject throws JSONException when Currency is not an object; that is printed and
        // the currency stays null, while a Currency object without Alpha3EngName gives an empty
        // string.
        if (jsObj.has("Currency")) {
            try {
                currency = jsObj.getJSONObject("Currency").optString("Alpha3EngName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mCurrency = currency;
        mMaxAmountLocalizedString = jsObj.optString("MaxAmountLocalizedString");
        mMinAmountLocalizedString = jsObj.optString("MinAmountLocalizedString");
    }

    public long getOutcomeID() {
        return mOutcomeID;
    }

    public float getMaxAmount() {
        return mMaxAmount;
    }

    public float getMinAmount() {
        return mMinAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public String getMaxAmountLocalizedString() {
        return mMaxAmountLocalizedString;
    }

    public String getMinAmountLocalizedString() {
        return mMinAmountLocalizedString;
    }

    public String getMaxAmountString(){
        return formatValue(mMaxAmount);
    }

    public String getMinAmountString() {
        return formatValue(mMinAmount);
    }

    /**
     * Two amounts with the same outcome id are equal even when their limits or currency differ,
     * which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BetAmount betAmount = (BetAmount) o;
        return mOutcomeID == betAmount.mOutcomeID;
    }

    @Override
    public int hashCode(){
        return (int) (mOutcomeID ^ (mOutcomeID >>> 32));
    }

    /**
     * A new NumberFormat is built on each call from the default locale. NaN and infinity are
     * formatted directly because BigDecimal cannot parse their Float.toString forms; for other
     * values, the exact binary value of 10.1f, 10.1000003814697265625, would round up to 10.11.
     */
    private String formatValue(float value){
        NumberFormat f = NumberFormat.getNumberInstance();
        if (f instanceof DecimalFormat){
            DecimalFormat df = (DecimalFormat) f;
            DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
            symbols.setGroupingSeparator(' ');
            df.setDecimalFormatSymbols(symbols);
            df.setGroupingSize(3);
        }
        f.setGroupingUsed(true);
        // CEILING rounds toward positive infinity, so 10.123 gives 10.13 and -10.123 gives -10.12;
        // with grouping, 12345.5 gives "12 345.5", the decimal mark still following the locale.
        f.setRoundingMode(RoundingMode.CEILING);
        f.setMinimumFractionDigits(0);
        f.setMinimumIntegerDigits(1);
        f.setMaximumFractionDigits(2);
        // The float's shortest decimal form is formatted, so 10.1f is rounded as 10.1.
        return Float.isNaN(value) || Float.isInfinite(value)
                ? f.format(value) : f.format(new BigDecimal(Float.toString(value)));
    }
}
