/*
 * Sets a withdrawal payment info enabled exactly when its payment system is in the application's
 * configured cash-out list. That list is read once, when the visitor is created.
 */
package ru.talvinex.api.model.banking.visitor

import ru.talvinex.LSApplication
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem

class CashOutPaymentVisitor : PaymentVisitor {
    private val cashOut: Array<WithdrawalPaymentSystem>

    init {
        cashOut = LSApplication.getInstance().configuration.cashOut
    }

    override fun visit(info: WithdrawalPaymentInfo) {
        info.isEnabled = cashOut.contains(info.paymentSystem)
    }
}
