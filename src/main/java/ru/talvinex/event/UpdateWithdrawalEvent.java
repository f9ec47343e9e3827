/*
 * Carries an optional withdrawal payment info as an event payload; the no-argument constructor
 * leaves it null, so receivers must null-check getPaymentInfo.
 */
package ru.talvinex.event;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo;

public class UpdateWithdrawalEvent {

    @Nullable
    private final WithdrawalPaymentInfo mPaymentInfo;

    public UpdateWithdrawalEvent(@NonNull WithdrawalPaymentInfo info) {
        mPaymentInfo = info;
    }

    public UpdateWithdrawalEvent() {
        mPaymentInfo = null;
    }

    @Nullable
    public WithdrawalPaymentInfo getPaymentInfo() {
        return mPaymentInfo;
    }

}
