/*
 * Drives the money-withdrawal screen. It takes the payment method from inherited state or from the
 * fragment arguments, keeps the user's entered details on it, and opens the payment-type list or
 * the CSC picker. On phones these open as fragments and on tablets the CSC picker opens as a
 * dialog. The view is shown the payment in onViewCreated, and a withdrawal click passes the
 * amount, the inherited document and the template flag to the inherited request sender.
 */
package ru.talvinex.ui.account.withdrawal.withdrawmoney

import android.os.Bundle
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem
import ru.talvinex.fragment.CSCAllFragment
import ru.talvinex.tablet.dialog.TabletCscSelectCityDialogFragment
import ru.talvinex.ui.account.withdrawal.WithdrawalPresenterImpl
import ru.talvinex.ui.account.withdrawal.selectpayment.SelectPaymentFragment

class WithdrawalMoneyPresenterImpl : WithdrawalPresenterImpl<WithdrawalMoneyView>(), WithdrawalMoneyPresenter {

    private val onlineWallets = listOf(WithdrawalPaymentSystem.YAD, WithdrawalPaymentSystem.WEBMONEY, WithdrawalPaymentSystem.QIWI)

    init {
        // Runs at construction, so injection from the account component happens before any
        // lifecycle callback reaches this presenter.
        LSApplication.getInstance().accountComponent.inject(this)
    }

    override fun onViewCreated(arguments: Bundle?) {
        // Arguments are read only while no payment is held, so a payment already set is never
        // replaced by them.
        if (payment == null && arguments != null) {
            payment = arguments.getParcelable(WithdrawalMoneyFragment.PARAM_PAYMENT_SYSTEM) as WithdrawalPaymentInfo?
        }

        // The payment may still be null here when there were no arguments, and the view receives
        // that null.
        view?.showPaymentContent(payment)
    }

    override fun isPaymentFilled(): Boolean = !payment?.additionalInfo.isNullOrEmpty()

    override fun updateSelectedPaymentInfo(info: String?) {
        // Null or empty input clears the details. Other input has its mask characters removed, so
        // "(912)345-67" is stored as "91234567". Input of only "()-" is stored as an empty string,
        // and isPaymentFilled then returns false.
        payment?.additionalInfo = if (info.isNullOrEmpty()) null else extractInfo(info!!)
    }

    /**
     * False when no payment is held, since null is not in the online-wallet list.
     */
    override fun isPaymentOnlineWallet(): Boolean = payment?.paymentSystem in onlineWallets

    override fun onShowPaymentTypeClick() {
        // Does nothing while no payment is held.
        payment?.let {
            // Phones and tablets host screens in different containers, so the replace must target
            // the one present in the current layout.
            val targetContainer = if (!isTablet) R.id.mainContainer else R.id.main_content_container

            val selectPaymentFragment = SelectPaymentFragment.newInstance(it)
            activity.supportFragmentManager.beginTransaction()
                    .replace(targetContainer, selectPaymentFragment)
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
        }
    }

    override fun onShowCscClick() {
        // On phones the CSC list replaces the main container, under a named back-stack entry. On
        // tablets a dialog is shown over the current screen instead.
        if (!isTablet) {
            val cscFragment = CSCAllFragment()
            activity.supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.mainContainer, cscFragment)
                    .addToBackStack(WithdrawalMoneyFragment.TAG_ACCOUNT_WITHDRAWAL)
                    .commitAllowingStateLoss()
        } else {
            TabletCscSelectCityDialogFragment.showInstance(activity.supportFragmentManager)
        }
    }

    override fun onWithdrawalClick(amount: String, saveTemplate: Boolean) {
        sendWithdrawalRequest(amount, withdrawalData.document, saveTemplate = saveTemplate)
    }

    // Strips the phone mask characters from the entered value
    private fun extractInfo(info: String): String = info.replace("(", "").replace(")", "").replace("-", "")
}
