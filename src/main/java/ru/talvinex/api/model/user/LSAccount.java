/*
 * Holds one user account as read from JSON: id, number, type, balance with its localized string,
 * and currency code. createFromJson uses only opt reads, so missing fields give defaults instead
 * of failing. isZeroBalance then compares the balance as it would be shown with two decimals.
 */
package ru.talvinex.api.model.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.json.JSONObject;

public final class LSAccount {
    private long mAccountId;
    @Nullable
    private String mAccountNumber;
    private LSAccountType mAccountType;
    private float mBalance;
    @Nullable
    private String mLocalizedBalance;
    @Nullable
    private String mCurrency;

    public static LSAccount createFromJson(@NonNull final JSONObject jsonObject) {
        final LSAccount account = new LSAccount();

        // Missing keys give 0 for the id, "" for the strings and NaN for the balance. A missing
        // "Currency" object also gives "".
        account.mAccountId = jsonObject.optLong("ID");
        account.mAccountNumber = jsonObject.optString("Number");
        account.mAccountType = LSAccountType.fromId(jsonObject.optString("Type"));
        account.mBalance = (float) jsonObject.optDouble("Balance");
        account.mLocalizedBalance = jsonObject.optString("BalanceLocalizedString");
        final JSONObject jsCurrency = jsonObject.optJSONObject("Currency");
        account.mCurrency = jsCurrency != null ? jsCurrency.optString("Alpha3EngName") : "";

        return account;
    }

    public LSAccountType getAccountType() {
        return mAccountType;
    }

    public String getAccountNumber() {
        return mAccountNumber;
    }

    @NonNull
    public String getCurrency() {
        return mCurrency;
    }

    @Nullable
    public String getLocalizedBalance() {
        return mLocalizedBalance;
    }

    public float getBalance() {
        return mBalance;
    }

    /**
     * True when the balance rounds to zero at two decimals: 0.004 formats as "0.00" and counts as
     * zero, while 0.01 gives "0.01" and does not. A NaN balance never matches.
     */
    public boolean isZeroBalance() {
        final NumberFormat formatter = NumberFormat.getNumberInstance();
        formatter.setMaximumFractionDigits(2);
        formatter.setMinimumFractionDigits(2);

        // The decimal separator is forced to '.' so the result can be compared with "0.00" even in
        // locales that use a comma.
        if (formatter instanceof DecimalFormat) {
            final DecimalFormat decimalFormatter = (DecimalFormat) formatter;
            final DecimalFormatSymbols symbols = ((DecimalFormat) formatter).getDecimalFormatSymbols();
            symbols.setDecimalSeparator('.');

            decimalFormatter.setDecimalFormatSymbols(symbols);
        }

        return "0.00".equals(formatter.format(mBalance));
    }

    public long getAccountId() {
        return mAccountId;
    }

    public enum LSAccountType {
        LSAccountTypeUnknown(""),
        LSAccountTypeBookmaker("Bookmaker"),
        LSAccountTypeBonus("Bonus"),
        LSAccountTypesNumber("???");

        @Nullable
        private final String mId;

        LSAccountType(@Nullable final String id) {
            mId = id;
        }

        /**
         * Matches on the wire value. A null or unknown id yields LSAccountTypeUnknown, and so does
         * "" through its own entry.
         */
        public static LSAccountType fromId(@Nullable final String id) {
            for (final LSAccountType value : values()) {
                if (value.mId.equals(id)) {
                    return value;
                }
            }
            return LSAccountTypeUnknown;
        }
    }
}
