/*
 * Parses one named block of outcome groups from JSON, building a BetGroup for each element of
 * OutcomeGroups in array order.
 */
package ru.talvinex.api.model.history;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetBlock {
    private static final String KEY_GROUP = "OutcomeGroups";
    private static final String KEY_NAME = "LclzName";

    private final BetGroup[] mGroups;
    private final String mName;

    public BetBlock(JSONObject jsObj){
        mName = jsObj.optString(KEY_NAME);
        // The OutcomeGroups array must be present, since its length is read without a null check.
        JSONArray jsGroups = jsObj.optJSONArray(KEY_GROUP);
        mGroups = new BetGroup[jsGroups.length()];
        for (int i=0; i<jsGroups.length(); i++)
            mGroups[i] = new BetGroup(jsGroups.optJSONObject(i));
    }

    public BetGroup[] getGroups(){
        return mGroups;
    }

    public String getName(){
        return mName;
    }
}
