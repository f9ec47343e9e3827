/*
 * Parses one outcome of a bet: its settlement state, localized value, title and additional value.
 * The nested CalcState enum maps the server's state string to a constant whose display text comes
 * from a string resource.
 */
package ru.talvinex.api.model.history;

import org.json.JSONObject;

import ru.talvinex.LSApplication;
import ru.talvinex.R;

public final class BetOutcome {
    private static final String KEY_STATE = "CalcState";
    private static final String KEY_TEXT_VAL = "FactorPrfLclzValue";
    private static final String KEY_TITLE = "LclzFactorTitle";
    private static final String KEY_AD_VALUE = "FactorPrfLclzAdditionalValue";

    private final CalcState mState;
    private final String mValue;
    private String mTitle;
    private final String mAdValue;

    public BetOutcome(JSONObject jsObj){
        mState = CalcState.fromId(jsObj.optString(KEY_STATE));
        mValue = jsObj.optString(KEY_TEXT_VAL);
        mTitle = jsObj.optString(KEY_TITLE);
        mAdValue = jsObj.optString(KEY_AD_VALUE);

        // Only the exact lowercase title "x" is changed, to "X"; other titles are kept as sent.
        if("x".equals(mTitle))
            mTitle = mTitle.toUpperCase();
    }

    public String getValue(){
        return mValue;
    }

    public String getTitle(){
        return mTitle;
    }

    public CalcState getState(){
        return mState;
    }

    public String getAdValue(){
        return mAdValue;
    }

    public enum CalcState {
        Undefined("", R.string.order_canceled),
        Won("Won", R.string.order_win),
        Lose("Lose", R.string.order_lose),
        Waiting("Waiting", R.string.order_waiting);

        private final String mId;
        private final int mResId;

        CalcState(String id, int resId) {
            mId = id;
            mResId = resId;
        }

        /**
         * An unknown, empty or null id gives Undefined, whose text is the canceled-order resource.
         */
        public static CalcState fromId(String id){
            for (CalcState state:values())
                if (state.mId.equals(id))
                    return state;
            return Undefined;
        }

        @Override
        public String toString() {
            // Reads the resource through the application instance on each call and lowercases it
            // with the default locale.
            return LSApplication.getInstance().getString(mResId).toLowerCase();
        }
    }
}
