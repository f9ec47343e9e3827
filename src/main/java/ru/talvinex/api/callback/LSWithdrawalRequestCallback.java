package ru.talvinex.api.callback;

public interface LSWithdrawalRequestCallback extends LSErrorRequestCallback {

    /**
     * Receives the payment id of the accepted withdrawal.
     */
    void onComplete(String aPaymentId);

}
