/*
 * Parses a sport type's name and builds one BetTopic per element of its Topics array, in array
 * order; the array must be present.
 */
package ru.talvinex.api.model.history;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetType {
    private static final String KEY_TOPICS = "Topics";
    private static final String KEY_NAME = "Name";

    private final BetTopic[] mTopics;
    private final String mName;

    public BetType(JSONObject jsObj){
        mName = jsObj.optString(KEY_NAME);
        JSONArray jsTopics = jsObj.optJSONArray(KEY_TOPICS);
        mTopics = new BetTopic[jsTopics.length()];
        for (int i=0; i<jsTopics.length(); i++)
            mTopics[i] = new BetTopic(jsTopics.optJSONObject(i));
    }

    public String getName(){
        return mName;
    }

    public BetTopic[] getTopics(){
        return mTopics;
    }

}
