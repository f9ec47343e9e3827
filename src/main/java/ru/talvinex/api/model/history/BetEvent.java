/*
 * Parses one sporting event of a bet-history entry: both team names, the score, the time betting
 * closed, and its outcome blocks, built as BetBlock objects in array order.
 */
package ru.talvinex.api.model.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BetEvent {
    private static final String KEY_TEAM1 = "Team1";
    private static final String KEY_TEAM2 = "Team2";
    private static final String KEY_SCORE = "Score";
    private static final String KEY_BLOCK = "OutcomeBlocks";
    private static final String KEY_FINISH_BET_DATE = "FinishBetDate";

    /**
     * The pattern ends at the dot, and parse reads only the matching prefix, so any fraction of a
     * second after it is ignored; times are read as UTC.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.");
    static {
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final String mTeam1;
    private final String mTeam2;
    private final String mScore;
    private final BetBlock[] mBlocks;
    /**
     * Stays null when FinishBetDate is missing or does not match the pattern, since the
     * ParseException is only printed.
     */
    private Date mFindBetDate;

    public BetEvent(JSONObject jsObj){
        mTeam1 = jsObj.optString(KEY_TEAM1);
        mTeam2 = jsObj.optString(KEY_TEAM2);
        mScore = jsObj.optString(KEY_SCORE);
        try {
            mFindBetDate = FORMAT.parse(jsObj.optString(KEY_FINISH_BET_DATE));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONArray jsBlocks = jsObj.optJSONArray(KEY_BLOCK);
        mBlocks = new BetBlock[jsBlocks.length()];
        for (int i=0; i<jsBlocks.length(); i++)
            mBlocks[i] = new BetBlock(jsBlocks.optJSONObject(i));
    }

    public String getTeam1(){
        return mTeam1;
    }

    public String getTeam2(){
        return mTeam2;
    }

    public Date getFindBetDate() {
        return mFindBetDate;
    }

    public String getScore() {
        // The literal text "null" becomes a real null, so callers test for null rather than for
        // that string.
        return mScore.equals("null") ? null : mScore;
    }

    public BetBlock[] getBlocks(){
        return mBlocks;
    }

}
