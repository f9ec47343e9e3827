/*
 * Maps the bet-type strings sent by the server to enum constants, each also carrying a string
 * resource id for its title and a second fixed name.
 */
package ru.talvinex.api.model.bet;

import android.support.annotation.NonNull;

import ru.talvinex.R;

public enum BetTypes {
    Undefined("", 0, ""),
    Odinar("Single", R.string.basket_odinar_title, "Odinar"),
    Express("Express", R.string.basket_express_title, "Express"),
    System("Combo", R.string.basket_system_title, "System");

    private final String mVal;
    private final int mResId;
    private final String mFlyerName;

    BetTypes(String val, int resId, @NonNull String flyerName) {
        this.mVal = val;
        this.mResId = resId;
        this.mFlyerName = flyerName;
    }

    public String getValue() {
        return mVal;
    }

    public int getResId() {
        return mResId;
    }

    /**
     * Matches the server value exactly; null or an unknown value falls back to Undefined, as does
     * the empty string.
     */
    public static BetTypes fromValue(String val) {
        for (BetTypes bt : values())
            if (bt.mVal.equals(val))
                return bt;
        return Undefined;
    }

    public String getFlyerName(){
        return mFlyerName;
    }
}
