package ru.talvinex.ui.account.withdrawal.withdrawbanking

import android.os.Bundle

import org.joda.time.DateTime

import ru.talvinex.ui.base.BasePresenter

/**
 * Withdrawal to a banking card: the card comes from the user's saved cards, the hidden digits of
 * its number are typed in a dialog, and the expiry date goes with the request.
 */
interface WithdrawalCardPresenter : BasePresenter {

    fun onViewCreated(arguments: Bundle?)

    fun onShowPaymentTypeClick()

    fun onSelectCardClick()

    fun onWithdrawalClick(expiration: DateTime, amount: String, saveTemplate: Boolean)

    fun onEditNumber()

}
