/*
 * A visitor runs this callback on one BankingInfo to read or update it.
 */
package ru.talvinex.api.model.banking.visitor

import ru.talvinex.api.model.banking.BankingInfo

interface BankingVisitor {
    fun visit(info: BankingInfo)
}
