/*
 * A visitor runs this callback on one WithdrawalPaymentInfo to read or update it.
 */
package ru.talvinex.api.model.banking.visitor

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo

interface PaymentVisitor {
    fun visit(info: WithdrawalPaymentInfo)
}
