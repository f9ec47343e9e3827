/*
 * Holds one withdrawal payment method, built either from JSON or directly from a
 * WithdrawalPaymentSystem value plus a localized name. The name is mapped to a
 * WithdrawalPaymentSystem, and the object can be parceled, written back to JSON with toJson and
 * passed to a PaymentVisitor. Seven strings are parceled in a fixed order and the payment system
 * is derived from the name again on reading, while the enabled flag lives only in memory.
 */
package ru.talvinex.api.model.banking;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.api.model.banking.visitor.PaymentVisitor;

public final class WithdrawalPaymentInfo implements Parcelable {

    private static final String KEY_NAME = "Name";
    private static final String KEY_LOC_NAME = "LocalizedName";
    private static final String KEY_CATEGORY = "CategoryName";
    private static final String KEY_LOC_CATEGORY_NAME = "LclzCategoryName";
    private static final String KEY_AMOUNT = "Amount";
    private static final String KEY_PHONE = "PhoneNumber";
    private static final String KEY_ADDITIONAL_INFO = "AdditionalInfo";
    private static final String KEY_ADDITIONAL_TITLE = "AdditionalTitle";


    private final String mName;
    private final String mCategoryName;
    private final String mLocalizedCategoryName;
    private final String mLocalizedName;
    private String mAmount;
    /**
     * Extra text and its heading; the JSON constructor stores empty strings for them when the keys
     * are absent.
     */
    private String mAdditionalInfo;

    private String mAdditionalTitle;

    private final WithdrawalPaymentSystem mInternalInfo;

    public static final Parcelable.Creator<WithdrawalPaymentInfo> CREATOR = new Parcelable.Creator<WithdrawalPaymentInfo>() {
        @Override
        public WithdrawalPaymentInfo createFromParcel(Parcel source) {
            return new WithdrawalPaymentInfo(source);
        }

        @Override
        public WithdrawalPaymentInfo[] newArray(int size) {
            return new WithdrawalPaymentInfo[size];
        }
    };

    /**
     * Direct construction: the name is the enum constant name, the category fields are null, and
     * amount and the additional fields stay null until set.
     */
    public WithdrawalPaymentInfo(WithdrawalPaymentSystem aSystem, String aLocalName) {
        mName = aSystem.name();
        mLocalizedName = aLocalName;
        mCategoryName = null;
        mLocalizedCategoryName = null;
        mInternalInfo = aSystem;
    }

    public WithdrawalPaymentInfo(JSONObject json) {
        mName = json.optString(KEY_NAME);
        mLocalizedName = json.optString(KEY_LOC_NAME);
        mCategoryName = json.optString(KEY_CATEGORY);
        mLocalizedCategoryName = json.optString(KEY_LOC_CATEGORY_NAME);
        mAmount = json.optString(KEY_AMOUNT);
        mAdditionalInfo = json.optString(KEY_ADDITIONAL_INFO);
        mAdditionalTitle = json.optString(KEY_ADDITIONAL_TITLE);
        // Derived from the name the same way the parcel constructor does, so both constructors
        // agree for the same name.
        mInternalInfo = WithdrawalPaymentSystem.Companion.fromName(mName);
    }

    /**
     * Field order must match writeToParcel exactly, or every later field shifts.
     */
    protected WithdrawalPaymentInfo(Parcel in) {
        mName = in.readString();
        mCategoryName = in.readString();
        mLocalizedCategoryName = in.readString();
        mLocalizedName = in.readString();
        mAmount = in.readString();
        mAdditionalInfo = in.readString();
        mAdditionalTitle = in.readString();
        mInternalInfo = WithdrawalPaymentSystem.Companion.fromName(mName);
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
        dest.writeString(mAdditionalInfo);
        dest.writeString(mAdditionalTitle);
    }

    public boolean isUndefined() {
        // Counts a null payment system as undefined too.
        return mInternalInfo == null || mInternalInfo == WithdrawalPaymentSystem.UNDEFINED;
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

    public int getImageResource() {
        // Depends on the payment system being non-null.
        return mInternalInfo.getResId();
    }

    public WithdrawalPaymentSystem getPaymentSystem() {
        return mInternalInfo;
    }

    public String getAdditionalTitle() {
        return mAdditionalTitle;
    }

    public void setAdditionalTitle(String aText) {
        mAdditionalTitle = aText;
    }

    public String getAdditionalInfo() {
        return mAdditionalInfo;
    }

    public void setAdditionalInfo(String aAdditionalInfo) {
        mAdditionalInfo = aAdditionalInfo;
    }

    public String getAmount() {
        return mAmount;
    }

    public void setAmount(String aAmount) {
        mAmount = aAmount;
    }

    /**
     * UI state only: not read from JSON, not parceled and not written by toJson, so it is false
     * after unparceling.
     */
    private boolean mIsEnabled;

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean aIsEnabled) {
        mIsEnabled = aIsEnabled;
    }

    public void accept(@NonNull PaymentVisitor aVisitor) {
        aVisitor.visit(this);
    }

    public JSONObject toJson() {
        // Same pattern as the banking info: anonymous JSONObject subclass, exceptions only
        // printed. Optional fields are written only when non-empty; with org.json, put with a null
        // value removes the key, so the null category fields from the direct constructor are left
        // out.
        return new JSONObject() {{
            try {
                put(KEY_NAME, mName);
                put(KEY_LOC_NAME, mLocalizedName);
                put(KEY_CATEGORY, mCategoryName);
                put(KEY_LOC_CATEGORY_NAME, mLocalizedCategoryName);
                if (!TextUtils.isEmpty(mAmount)) {
                    put(KEY_AMOUNT, mAmount);
                }
                if (!TextUtils.isEmpty(mAdditionalInfo)) {
                    put(KEY_ADDITIONAL_INFO, mAdditionalInfo);
                }
                if (!TextUtils.isEmpty(mAdditionalTitle)) {
                    put(KEY_ADDITIONAL_TITLE, mAdditionalTitle);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};
    }
}
