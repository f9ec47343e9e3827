/*
 * Receives the list of banking info entries when a request completes.
 */
package ru.talvinex.api.callback;

import java.util.List;

import ru.talvinex.api.model.banking.BankingInfo;

public interface LSBankingInfoCallback extends LSErrorRequestCallback {

    void onComplete(List<BankingInfo> aInfo);

}
