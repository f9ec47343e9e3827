/*
 * Receives the list of withdrawal payment info entries when a request completes.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo;

public interface LSWithdrawalInfoCallback extends LSErrorRequestCallback {

    void onComplete(List<WithdrawalPaymentInfo> aInfo);

}
