/*
 * Displays the payment options, highlighting the given one when it is not null.
 */
package ru.talvinex.ui.account.withdrawal.selectpayment

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.base.BaseView

interface SelectPaymentView : BaseView {

    fun showPayments(payments: List<WithdrawalPaymentInfo>, selected: WithdrawalPaymentInfo?)

}
