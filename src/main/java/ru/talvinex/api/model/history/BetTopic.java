/*
 * Parses a topic into one BetEvent per element of its SportEvents array, in array order; the array
 * must be present.
 */
package ru.talvinex.api.model.history;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetTopic {
    private static final String KEY_SPORT_EVENTS = "SportEvents";

    private final BetEvent[] mEvents;

    public BetTopic(JSONObject jsObj) {
        JSONArray jsEvents = jsObj.optJSONArray(KEY_SPORT_EVENTS);
        mEvents = new BetEvent[jsEvents.length()];
        for (int i=0; i<jsEvents.length(); i++)
            mEvents[i] = new BetEvent(jsEvents.optJSONObject(i));
    }

    public BetEvent[] getEvents(){
        return mEvents;
    }

}
