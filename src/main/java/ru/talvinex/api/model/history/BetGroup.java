/*
 * Parses one group of outcomes, keeping its name and two flags derived from its Type string, and
 * building a BetOutcome for each element of Outcomes in array order.
 */
package ru.talvinex.api.model.history;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetGroup {
    private static final String KEY_OUTCOME = "Outcomes";
    private static final String KEY_NAME = "LclzName";
    private static final String KEY_TYPE = "Type";

    private final BetOutcome[] mOutcomes;
    private final String mName;
    private final String mType;
    private boolean mIsFora;
    private boolean mIsTotal;

    public BetGroup(JSONObject jsObj){
        mName = jsObj.optString(KEY_NAME);
        mType = jsObj.optString(KEY_TYPE);
        // These are exact, case-sensitive matches: "Handicap" sets only the handicap flag, "Total"
        // sets only the total flag, and any other type leaves both false.
        mIsFora = "Handicap".equals(mType);
        mIsTotal = "Total".equals(mType);
        JSONArray jsOutcomes = jsObj.optJSONArray(KEY_OUTCOME);
        mOutcomes = new BetOutcome[jsOutcomes.length()];
        for (int i=0; i<jsOutcomes.length(); i++)
            mOutcomes[i] = new BetOutcome(jsOutcomes.optJSONObject(i));
    }

    public BetOutcome[] getOutcomes(){
        return mOutcomes;
    }

    public String getName(){
        return mName;
    }

    public boolean isFora(){
        return mIsFora;
    }

    public boolean isTotal(){
        return mIsTotal;
    }
}
