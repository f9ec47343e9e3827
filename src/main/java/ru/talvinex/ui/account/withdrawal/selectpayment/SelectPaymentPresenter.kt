/*
 * Payment-choice screen contract: load options when the view is created, record each click, then
 * act on the confirmed choice.
 */
package ru.talvinex.ui.account.withdrawal.selectpayment

import android.os.Bundle

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.base.BasePresenter

interface SelectPaymentPresenter : BasePresenter {

    fun onViewCreated(arguments: Bundle?)

    fun onPaymentClick(selected: WithdrawalPaymentInfo)

    fun onSelectPayment()

}
