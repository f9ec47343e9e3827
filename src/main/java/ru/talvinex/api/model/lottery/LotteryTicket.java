/*
 * Turns one ticket JSON object into its dates, number, amount, display amount and currency code.
 * fromJson returns null rather than a half-filled ticket, so callers such as Lottery.fromJson can
 * drop it.
 */
package ru.talvinex.api.model.lottery;

import android.support.annotation.NonNull;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LotteryTicket {
    /**
     * One formatter is shared by every parse. The pattern ends in a literal dot, so the text must
     * have a dot after the seconds. DateFormat.parse(String) need not consume the whole string, so
     * any fraction digits after the dot are ignored. Times are read as UTC.
     */
    private static final SimpleDateFormat FORMAT;

    static {
        FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.", Locale.getDefault());
        FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private Date mCreatedDate;
    private Date mExpiredDate;
    private long mNumber;
    private float mAmount;
    private String mLocalizedAmount;
    private String mCurrency;

    /**
     * Fields are read in order. A missing field or a date that does not parse gives null: no
     * ticket with null dates or zero amounts is returned.
     */
    public static LotteryTicket fromJson(@NonNull final JSONObject jsonObject) {
        final LotteryTicket ticket = new LotteryTicket();
        try {
            ticket.mCreatedDate = FORMAT.parse(jsonObject.getString("Created"));
            ticket.mExpiredDate = FORMAT.parse(jsonObject.getString("Expire"));
            ticket.mNumber = jsonObject.getLong("Number");
            final JSONObject jsValue = jsonObject.getJSONObject("Value");
            // The JSON double is narrowed to float, so precision past about seven significant
            // digits can be lost.
            ticket.mAmount = (float) jsValue.getDouble("Amount");
            ticket.mLocalizedAmount = jsValue.getString("AmountLclzStr");
            ticket.mCurrency = jsValue.getJSONObject("Currency").getString("Alpha3EngName");
        } catch (ParseException | JSONException e) {
            e.printStackTrace();
            return null;
        }

        return ticket;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public Date getExpiredDate() {
        return mExpiredDate;
    }

    public long getNumber() {
        return mNumber;
    }

    public float getAmount() {
        return mAmount;
    }

    public String getLocalizedAmount() {
        return mLocalizedAmount;
    }

    public String getCurrency() {
        return mCurrency;
    }
}
