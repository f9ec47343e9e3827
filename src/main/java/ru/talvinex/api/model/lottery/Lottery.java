/*
 * Builds a lottery (name, localized name and ticket list) from a JSON object. Each ticket is
 * parsed by LotteryTicket.fromJson, and any ticket that comes back null is skipped.
 */
package ru.talvinex.api.model.lottery;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lottery {
    @NonNull
    private final List<LotteryTicket> mTickets = new ArrayList<>();
    private String mName;
    private String mLocalizedName;

    public static Lottery fromJson(@NonNull final JSONObject jsonObject) {
        final Lottery lottery = new Lottery();
        // Any JSONException ends parsing, but the lottery is still returned with whatever was
        // already set. If "LclzName" is missing, the name is kept, the localized name stays null
        // and the list stays empty. An element of "Tickets" that is not an object also throws
        // here, keeping the tickets already added.
        try {
            lottery.mName = jsonObject.getString("Name");
            lottery.mLocalizedName = jsonObject.getString("LclzName");

            final JSONArray jsTickets = jsonObject.getJSONArray("Tickets");
            if (jsTickets != null) {
                for (int i = 0; i < jsTickets.length(); ++i) {
                    // LotteryTicket.fromJson catches its own errors, so a malformed ticket is
                    // left out (null) instead of ending the loop.
                    final LotteryTicket ticket = LotteryTicket.fromJson(jsTickets.getJSONObject(i));
                    if (ticket != null) {
                        lottery.mTickets.add(ticket);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return lottery;
    }

    public String getName() {
        return mName;
    }

    public String getLocalizedName() {
        return mLocalizedName;
    }

    @NonNull
    public List<LotteryTicket> getTickets() {
        return mTickets;
    }
}
