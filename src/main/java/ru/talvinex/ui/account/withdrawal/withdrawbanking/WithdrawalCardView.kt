/*
 * Display contract the card withdrawal presenter uses to show the chosen card.
 */
package ru.talvinex.ui.account.withdrawal.withdrawbanking

import ru.talvinex.ui.base.BaseView

interface WithdrawalCardView: BaseView {

    fun showSelectedCard(shortHint: String, value : String, fakeText: String?)
}
