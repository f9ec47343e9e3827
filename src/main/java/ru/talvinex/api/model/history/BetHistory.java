/*
 * Top of a parsed bet-history page, holding the total row count reported by the server and one
 * BetOrder per element of Orders. Each order in turn parses its bets down to single outcomes.
 */
package ru.talvinex.api.model.history;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetHistory {
    private static final String KEY_ORDERS = "Orders";
    private static final String KEY_TOTAL_ROWS = "TotalRows";

    private final BetOrder[] mOrders;
    private final int mTotalRows;

    public BetHistory(JSONObject jsObj){
        mTotalRows = jsObj.optInt(KEY_TOTAL_ROWS);

        JSONArray jsOrders = jsObj.optJSONArray(KEY_ORDERS);
        mOrders = new BetOrder[jsOrders.length()];
        for (int i=0; i<jsOrders.length(); i++)
            mOrders[i] = new BetOrder(jsOrders.optJSONObject(i));
    }

    public BetOrder[] getOrders(){
        return mOrders;
    }

    public int getTotalRows(){
        return mTotalRows;
    }
}
