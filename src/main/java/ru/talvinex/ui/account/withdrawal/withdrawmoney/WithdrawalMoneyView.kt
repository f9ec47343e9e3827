package ru.talvinex.ui.account.withdrawal.withdrawmoney

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.base.BaseView

interface WithdrawalMoneyView : BaseView {

    /**
     * Receives null when no payment came from the arguments or earlier state.
     */
    fun showPaymentContent(paymentSystem: WithdrawalPaymentInfo?)

}
