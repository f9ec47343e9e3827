/*
 * Drives the payment-choice screen through three steps that share the fields below, so
 * onViewCreated must run first. onPaymentClick records each tap and decides whether the withdrawal
 * screen behind this one can be kept. onSelectPayment then returns to that screen or rebuilds the
 * back stack with a new one.
 */
package ru.talvinex.ui.account.withdrawal.selectpayment

import android.os.Bundle

import ru.talvinex.LSAppHelper
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem
import ru.talvinex.event.UpdateWithdrawalEvent
import ru.talvinex.helper.LoginErrorHelper
import ru.talvinex.ui.account.BaseAccountPresenterImpl
import ru.talvinex.ui.account.withdrawal.withdrawbanking.WithdrawalCardFragment
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyFragment

import org.greenrobot.eventbus.EventBus

class SelectPaymentPresenterImpl : BaseAccountPresenterImpl<SelectPaymentView>(), SelectPaymentPresenter {

    /**
     * Current choice; while null, onSelectPayment does nothing.
     */
    private var oldSelected: WithdrawalPaymentInfo? = null

    /**
     * Choice passed in when the screen opened; clicks never change it.
     */
    private var earlierSelected: WithdrawalPaymentInfo? = null

    /**
     * True when the withdrawal screen behind this one is kept rather than rebuilt.
     */
    private var isEarlieAdded: Boolean = false

    override fun onViewCreated(arguments: Bundle?) {
        oldSelected = arguments?.getParcelable(SelectPaymentFragment.PARAM_PAYMENT_SYSTEM)
        earlierSelected = oldSelected
        isEarlieAdded = oldSelected != null
        // On load failure the error helper is given a callback that clears the choice, so a later
        // confirm is ignored.
        accountService.getPaymentSystems().subscribe({ view?.showPayments(it, oldSelected) }, { e -> LoginErrorHelper.handleError(e, activity) { oldSelected = null } })
    }

    override fun onPaymentClick(selected: WithdrawalPaymentInfo) {
        // Compared with the opening choice, not the previous click. Card then card, or two
        // non-card systems, keeps the screen; card to another system, or back, rebuilds it. With
        // no opening choice the flag stays false.
        earlierSelected?.let {
            // Switching between a banking card and another system needs a fresh screen
            isEarlieAdded = selected.paymentSystem != WithdrawalPaymentSystem.BANKINGCARD
                    && it.paymentSystem != WithdrawalPaymentSystem.BANKINGCARD
                    || it.paymentSystem == selected.paymentSystem
        }
        oldSelected = selected
    }

    override fun onSelectPayment() {
        oldSelected?.let {
            if (it.paymentSystem != WithdrawalPaymentSystem.INTERNAL) {
                // Only internal transfers keep the stored selected csc.
                LSAppHelper.setSelectedCsc(null)
            }
            val supportFragmentManager = activity.supportFragmentManager
            val container = if (isTablet) R.id.main_content_container else R.id.mainContainer
            val fragment = if (it.paymentSystem == WithdrawalPaymentSystem.BANKINGCARD)
                WithdrawalCardFragment.newInstance(it) else WithdrawalMoneyFragment.newInstance(it)

            // Posted sticky, so the event stays available to subscribers that register after this
            // post.
            EventBus.getDefault().postSticky(UpdateWithdrawalEvent(it))

            if (!isEarlieAdded) {
                // One pop per entry empties the stack before the new screen is added.
                for (i in supportFragmentManager.backStackEntryCount downTo 1) {
                    supportFragmentManager.popBackStack()
                }
                supportFragmentManager
                        .beginTransaction()
                        .replace(container, fragment)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
            } else {
                supportFragmentManager.popBackStack()
            }
        }
    }
}
