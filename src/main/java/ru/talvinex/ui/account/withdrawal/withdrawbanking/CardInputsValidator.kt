/*
 * Decides whether a set of card inputs is all filled in and valid, giving one Boolean.
 */
package ru.talvinex.ui.account.withdrawal.withdrawbanking

import ru.talvinex.controller.model.withdrawal.WithdrawalCard

import rx.functions.FuncN

// Every input must be non-empty text without mask symbols; dates must parse
object CardInputsValidator : FuncN<Boolean> {

    override fun call(vararg args: Any?): Boolean {
        // Null or non-text arguments fail; with no arguments at all, all() returns true.
        return args.all { (it as? CharSequence)?.let { !it.isEmpty() && !it.contains(WithdrawalCard.CARD_SYMBOL) && if (it.contains(WithdrawalCardFragment.DATE_DIVIDER)) try {
            WithdrawalCardFragment.FORMATTER.parseDateTime(it.toString()) != null
        } catch (e: IllegalArgumentException) {
            false
        } else true } ?: false }
    }

}
