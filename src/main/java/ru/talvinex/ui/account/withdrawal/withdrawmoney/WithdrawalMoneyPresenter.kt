package ru.talvinex.ui.account.withdrawal.withdrawmoney

import android.os.Bundle

import ru.talvinex.ui.base.BasePresenter

/**
 * Withdrawal to an online wallet (its number is typed) or as cash at a betting shop (the shop is
 * picked from the list of shops).
 */
interface WithdrawalMoneyPresenter : BasePresenter {

    fun onViewCreated(arguments: Bundle?)

    /**
     * True once the wallet number or the shop of the payment is set.
     */
    fun isPaymentFilled(): Boolean

    fun isPaymentOnlineWallet(): Boolean

    fun updateSelectedPaymentInfo(info: String?)

    fun onShowPaymentTypeClick()

    fun onShowCscClick()

    fun onWithdrawalClick(amount: String, saveTemplate: Boolean)

}
