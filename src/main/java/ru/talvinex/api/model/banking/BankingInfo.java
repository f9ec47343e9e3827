/*
 * Holds one banking method parsed from JSON, with its name mapped to the Banking enum that
 * supplies an icon resource and an info URL. The object can pass between Android components as a
 * Parcelable, be written back to JSON with toJson, and be handed to a BankingVisitor through
 * accept. Six strings are parceled and the enum is re-derived from the name when reading, while an
 * info URL set through setInfoUrl is dropped by both parceling and toJson.
 */
package ru.talvinex.api.model.banking;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.R;
import ru.talvinex.api.model.banking.visitor.BankingVisitor;

public final class BankingInfo implements Parcelable {

    private static final String KEY_NAME = "Name";
    private static final String KEY_LOC_NAME = "LocalizedName";
    private static final String KEY_CATEGORY = "CategoryName";
    private static final String KEY_LOC_CATEGORY_NAME = "LclzCategoryName";
    private static final String KEY_AMOUNT = "Amount";
    private static final String KEY_PHONE = "PhoneNumber";

    private final String mName;
    private final String mCategoryName;
    private final String mLocalizedCategoryName;
    private final String mLocalizedName;
    private String mAmount;
    private String mPhoneNumber;
    /**
     * Derived from mName rather than stored, so after unparceling it matches the name again.
     */
    private final Banking mInternalInfo;
    /**
     * Optional override for the enum URL, set only through setInfoUrl.
     */
    private String mInfoUrl;


    public static final Parcelable.Creator<BankingInfo> CREATOR = new Parcelable.Creator<BankingInfo>() {
        @Override
        public BankingInfo createFromParcel(Parcel source) {
            return new BankingInfo(source);
        }

        @Override
        public BankingInfo[] newArray(int size) {
            return new BankingInfo[size];
        }
    };

    public BankingInfo(JSONObject json) {
        mName = json.optString(KEY_NAME);
        mLocalizedName = json.optString(KEY_LOC_NAME);
        mCategoryName = json.optString(KEY_CATEGORY);
        mLocalizedCategoryName = json.optString(KEY_LOC_CATEGORY_NAME);
        // Unknown or missing names map to UNDEFINED.
        mInternalInfo = Banking.fromName(mName);
        mAmount = json.optString(KEY_AMOUNT);
        mPhoneNumber = json.optString(KEY_PHONE);
    }

    /**
     * Reads the strings in the exact order writeToParcel writes them; changing one side without
     * the other shifts every field.
     */
    protected BankingInfo(Parcel in) {
        mName = in.readString();
        mCategoryName = in.readString();
        mLocalizedCategoryName = in.readString();
        mLocalizedName = in.readString();
        mAmount = in.readString();
        mPhoneNumber = in.readString();
        mInternalInfo = Banking.fromName(mName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mCategoryName);
        dest.writeString(mLocalizedCategoryName);
        dest.writeString(mLocalizedName);
        dest.writeString(mAmount);
        dest.writeString(mPhoneNumber);
    }

    public boolean isBankingCard() {
        return mInternalInfo == Banking.BANKINGCARD;
    }

    public String getName() {
        return mName;
    }

    public String getCategoryName() {
        return mCategoryName;
    }

    public String getLocalizedCategoryName() {
        return mLocalizedCategoryName;
    }

    public String getLocalizedName() {
        return mLocalizedName;
    }

    /**
     * UNDEFINED yields resource id 0.
     */
    public int getImageResource() {
        return mInternalInfo.getResId();
    }

    public String getInfoUrl() {
        // Prefers the URL set through setInfoUrl and falls back to the enum URL, which is null for
        // UNDEFINED.
        return !TextUtils.isEmpty(mInfoUrl) ? mInfoUrl : mInternalInfo.getUrl();
    }

    public void setInfoUrl(@NonNull String aInfoUrl) {
        mInfoUrl = aInfoUrl;
    }

    public Banking getBanking() {
        return mInternalInfo;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String aAmount) {
        mAmount = aAmount;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String aPhoneNumber) {
        mPhoneNumber = aPhoneNumber;
    }

    public JSONObject toJson() {
        // Fills the object in an instance initializer of an anonymous JSONObject subclass; a
        // JSONException is only printed, so a partly filled object can come back. Amount and phone
        // are written only when non-empty.
        return new JSONObject() {{
            try {
                put(KEY_NAME, mName);
                put(KEY_LOC_NAME, mLocalizedName);
                put(KEY_CATEGORY, mCategoryName);
                put(KEY_LOC_CATEGORY_NAME, mLocalizedCategoryName);
                if (!TextUtils.isEmpty(mAmount)) {
                    put(KEY_AMOUNT, mAmount);
                }
                if (!TextUtils.isEmpty(mPhoneNumber)) {
                    put(KEY_PHONE, mPhoneNumber);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};
    }

    public void accept(BankingVisitor visitor) {
        // Calls the visitor with this object.
        visitor.visit(this);
    }

    /**
     * Known banking methods, each paired with a drawable resource and an info page URL; UNDEFINED
     * has resource 0 and no URL.
     */
    public enum Banking {
        UNDEFINED(0, null),
        BANKINGCARD(R.drawable.play_type_bank, "http://static.example/ru/how-to-pay/visa-mastercard-diners-club-jcb/"),
        QIWI(R.drawable.play_type_qiwi, "http://static.example/ru/how-to-pay/qiwi/"),
        MTS(R.drawable.play_type_mts, "http://static.example/ru/how-to-pay/mts/"),
        BEELINE(R.drawable.play_type_beeline, "http://static.example/ru/how-to-pay/beeline/"),
        MEGAFON(R.drawable.play_type_megafon, "http://static.example/ru/how-to-pay/megafon/"),
        TELE2(R.drawable.play_type_tele2, "http://www.bookmaker.example/Info/HowToPay/tele2.htm");

        private final int mResId;
        private final String mUrl;

        Banking(int aResId, String aUrl) {
            mResId = aResId;
            mUrl = aUrl;
        }

        /**
         * Matches the constant name exactly and case-sensitively; a null or unknown name returns
         * UNDEFINED rather than null, so mInternalInfo is never null.
         */
        public static Banking fromName(String aName) {
            for (Banking iBanking : values()) {
                if (iBanking.name().equals(aName)) {
                    return iBanking;
                }
            }
            return UNDEFINED;
        }

        public int getResId() {
            return mResId;
        }

        public String getUrl() {
            return mUrl;
        }
    }

}
