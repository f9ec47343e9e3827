/*
 * Parses one bet of an order: its type string, two system numbers, and one BetType per item, taken
 * from that item's nested SportType object. getTitle turns these into a localized title through
 * the BetTypes resource for the type.
 */
package ru.talvinex.api.model.history;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.LSApplication;
import ru.talvinex.api.model.bet.BetTypes;

public final class BetInfo {
    private static final String KEY_BET_TYPE = "BetType";
    private static final String KEY_SPORT_TYPE = "SportType";
    private static final String KEY_ITEMS = "Items";
    private static final String KEY_SYSTEM_DIMENSION = "SystemDimension";
    private static final String KEY_SYSTEM_SIZE = "SystemSize";

    private final BetType[] mItems;
    private final int mSystemDimention;
    private final int mSystemSize;
    private final String mBetType;

    public BetInfo(JSONObject jsObj) {
        mSystemDimention = jsObj.optInt(KEY_SYSTEM_DIMENSION);
        mSystemSize = jsObj.optInt(KEY_SYSTEM_SIZE);
        mBetType = jsObj.optString(KEY_BET_TYPE);

        JSONArray jsItems = jsObj.optJSONArray(KEY_ITEMS);
        mItems = new BetType[jsItems.length()];
        for (int i=0; i < jsItems.length(); i++) {
            // Each element of Items must be an object holding SportType; the item's other fields
            // are not kept.
            mItems[i] = new BetType(jsItems.optJSONObject(i).optJSONObject(KEY_SPORT_TYPE));
        }
    }

    public int getSystemDimention(){
        return mSystemDimention;
    }

    public int getSystemSize() {
        return mSystemSize;
    }

    public String getBetType(){
        return mBetType;
    }

    public BetType[] getItems(){
        return mItems;
    }

    public String getTitle(){
        // Picks the format arguments by type. Odinar gets none, Express gets the dimension, and
        // every other type, Undefined included, gets dimension then size, so dimension 2 and size
        // 3 fill a two-placeholder string with 2 and 3.
        BetTypes type = BetTypes.fromValue(mBetType);
        String postfix;
        if (type == BetTypes.Odinar)
            postfix = LSApplication.getInstance().getString(type.getResId());
        else if (type == BetTypes.Express)
            postfix = LSApplication.getInstance().getString(type.getResId(), mSystemDimention);
        else
            postfix = LSApplication.getInstance().getString(type.getResId(), mSystemDimention, mSystemSize);
        return postfix;
    }
}
