/*
 * Parses one placed order for the bet history: barcode, localized stake, winnings and bonus
 * strings, creation time, settlement flag, and its bets as BetInfo objects. It marks a free bet
 * when the stake amount is zero and a win when the winnings amount is nonzero. The bonus fallback
 * text comes from the running LSApplication instance, which must exist before parsing.
 */
package ru.talvinex.api.model.history;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvinex.LSApplication;
import ru.talvinex.R;

public final class BetOrder {
    private static final String KEY_BARCODE = "Barcode";
    private static final String KEY_ORDER_AMOUNT = "OrderAmount";
    private static final String KEY_AMOUNT_LCLZ_STR = "AmountLclzStr";
    private static final String KEY_WINNING_AMOUNT = "WinningAmount";
    private static final String KEY_DATE_TIME_CREATED = "DateTimeCreated";
    private static final String KEY_IS_CALCULATED = "IsCalculated";
    private static final String KEY_BETS = "Bets";
    private static final String KEY_BONUS_AMOUNT = "BonusAmount";
    private static final String KEY_AMOUNT = "Amount";

    /**
     * parse reads only the prefix up to the seconds' dot, so any fraction after it is ignored;
     * times are taken as UTC, and the default locale is fixed when the class loads.
     */
    private static final SimpleDateFormat FORMAT;
    static {
        FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.", Locale.getDefault());
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private final BetInfo[] mBets;
    private final String mBarCode;
    private final String mOrderAmount;
    private final String mWinningAmount;
    private final String mBonusAmount;
    private Date mCreatedDate;
    private final boolean mIsCalculated;
    private final boolean mIsWinning;
    private final boolean mIsFreebet;

    public BetOrder(JSONObject jsObj){
        mBarCode = jsObj.optString(KEY_BARCODE);
        // OrderAmount and WinningAmount must both be objects, since they are read without null
        // checks.
        mOrderAmount = jsObj.optJSONObject(KEY_ORDER_AMOUNT).optString(KEY_AMOUNT_LCLZ_STR);
        // A missing Amount also gives 0 from optInt, so it too marks the order as a free bet.
        mIsFreebet = (jsObj.optJSONObject(KEY_ORDER_AMOUNT).optInt(KEY_AMOUNT) == 0);
        mWinningAmount = jsObj.optJSONObject(KEY_WINNING_AMOUNT).optString(KEY_AMOUNT_LCLZ_STR);
        // Any nonzero winning amount counts as a win. The fraction is kept here.
        mIsWinning = (jsObj.optJSONObject(KEY_WINNING_AMOUNT).optDouble(KEY_AMOUNT, 0) != 0);
        mIsCalculated = jsObj.optBoolean(KEY_IS_CALCULATED);
        try {
            // On a missing or mismatched DateTimeCreated the exception is printed and the date
            // stays null.
            mCreatedDate = FORMAT.parse(jsObj.optString(KEY_DATE_TIME_CREATED));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        JSONArray jsBets = jsObj.optJSONArray(KEY_BETS);
        if (jsBets != null) {
            // The bonus comes from the first bet only; if that bet has no BonusAmount, or
            // BonusAmount lacks AmountLclzStr, the empty-bonus resource string is used.
            if (jsBets.length() > 0 && jsBets.optJSONObject(0).has(KEY_BONUS_AMOUNT))
                mBonusAmount = jsBets.optJSONObject(0).optJSONObject(KEY_BONUS_AMOUNT).optString(KEY_AMOUNT_LCLZ_STR, LSApplication.getInstance().getString(R.string.order_info_bonus_empty));
            else
                mBonusAmount = LSApplication.getInstance().getString(R.string.order_info_bonus_empty);
            mBets = new BetInfo[jsBets.length()];
            for (int i = 0; i < jsBets.length(); i++)
                mBets[i] = new BetInfo(jsBets.optJSONObject(i));
        } else {
            mBonusAmount = LSApplication.getInstance().getString(R.string.order_info_bonus_empty);
            // Without a Bets array, getBets returns null rather than an empty array, so callers
            // must check for it.
            mBets = null;
        }
    }

    public BetInfo[] getBets(){
        return mBets;
    }

    public String getBarCode(){
        return mBarCode;
    }

    public String getOrderAmount() {
        return mOrderAmount;
    }

    public String getWinningAmount() {
        return mWinningAmount;
    }

    public String getBonusAmount() {
        return mBonusAmount;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public boolean isCalculated() {
        return mIsCalculated;
    }

    public boolean isWinned() {
        return mIsWinning;
    }

    public boolean isFreebet() {return mIsFreebet;}
}
