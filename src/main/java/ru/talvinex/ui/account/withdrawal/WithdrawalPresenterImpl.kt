/*
 * Shared withdrawal flow for screens that pick a payment method and send a withdrawal. A sticky
 * UpdateWithdrawalEvent delivers the chosen payment and queues requestDocumentRunnable in
 * resumeRunnable. When it runs, it asks the user to pick an identity document if the payment
 * system needs one. The chosen document and flags live in the injected withdrawalData.
 * sendWithdrawalRequest posts the request, and on success saves the template if asked, clears
 * withdrawalData and leaves the screen.
 */
package ru.talvinex.ui.account.withdrawal

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.widget.AdapterView

import javax.inject.Inject
import javax.inject.Named

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime

import ru.talvinex.LSAppHelper
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.user.LSAccountDocument
import ru.talvinex.controller.model.withdrawal.WithdrawalData
import ru.talvinex.event.UpdateWithdrawalEvent
import ru.talvinex.ui.account.BaseAccountPresenterImpl
import ru.talvinex.ui.base.BaseView
import ru.talvinex.utils.LSDialog

import rx.Subscription

abstract class WithdrawalPresenterImpl<ViewType : BaseView> : BaseAccountPresenterImpl<ViewType> {

    /**
     * This field is lateinit, so it must be injected before updatePayment, the runnable or any
     * dialog handler reads it; otherwise access throws UninitializedPropertyAccessException.
     */
    @Inject @field:Named("withdrawal_data") lateinit var withdrawalData: WithdrawalData

    /**
     * Only subclasses and updatePayment assign it. When it is null, sendWithdrawalRequest does
     * nothing.
     */
    var payment: WithdrawalPaymentInfo? = null   // выбранный платежный метод
        protected set

    /**
     * The runnable reads payment when it runs, not when it was queued. It skips the document
     * dialog once withdrawalData.documentRequested is true, so a confirmed choice is not asked for
     * again on each run.
     */
    private val requestDocumentRunnable = Runnable {
        val paymentInfo = payment
        if (paymentInfo != null) {
            if (paymentInfo.paymentSystem.isNeedDocument && !withdrawalData.documentRequested) {
                requestDocument()
            }
        }
    }

    constructor() {
        useEventBus = true
    }

    @Subscribe(sticky = true)
    fun updatePayment(event: UpdateWithdrawalEvent) {
        // Removing the sticky event means it is handled once and not delivered again to later
        // subscribers.
        EventBus.getDefault().removeStickyEvent(event)
        // While the runnable is already queued, a later event's payment is dropped, so the first
        // event's payment stays selected.
        if (!resumeRunnable.contains(requestDocumentRunnable)) {
            payment = event.paymentInfo
            resumeRunnable.add(requestDocumentRunnable)
        }
    }

    /**
     * The amount is passed on as a string. doc and expiration are optional and are sent as given,
     * and saveTemplate only affects the success dialog.
     */
    protected fun sendWithdrawalRequest(amount: String, doc: LSAccountDocument? = null, expiration: DateTime? = null, saveTemplate: Boolean = false) {
        val withdrawalPayment = payment

        if (withdrawalPayment != null) {
            view?.showProgressDialog(R.string.account_withdrawal_progress)
            // The success callback receives an id, which is placed into the success message.
            val subscription: Subscription = accountService.sendWithdrawal(amount, withdrawalPayment, doc, expiration).subscribe(
                    { id ->
                        val v = view
                        if (v != null) {
                            v.hideProgressDialog()
                            val dialog = LSDialog.Builder(activity)
                                    .message(context.getString(R.string.account_withdrawal_success, id))
                                    .positiveHandler(DialogInterface.OnClickListener { _, _ ->
                                        if (saveTemplate) {
                                            // This reads the payment property when OK is pressed,
                                            // not withdrawalPayment as captured when the request
                                            // was sent.
                                            LSAppHelper.changePaymentTemplate(LSAppHelper.getLogin(), payment, false)
                                        }
                                        // withdrawalData is reset before leaving, so the next
                                        // withdrawal does not reuse this document or its flags.
                                        withdrawalData.clear()

                                        activity.supportFragmentManager.popBackStack()
                                    })
                                    .show() as AlertDialog
                        }
                    },
                    { err ->
                        view?.let {
                            // On failure the user stays on the screen, sees the throwable's
                            // message and can try again; nothing is cleared.
                            it.hideProgressDialog()
                            val dialog = LSDialog.Builder(activity)
                                    .title(R.string.error)
                                    .message(err.message)
                                    .show() as AlertDialog
                        }
                    }
            )
        }
    }

    protected fun requestDocument() {
        Log.d("WithdrawalPresenterImpl", "requestDocumentRunnable")

        // On a load error, an error message is shown and OK leaves the screen.
        accountService.getUserDocument().subscribe(
                { documents ->
                    val v = view
                    if (v != null) {
                        // With no documents, a message is shown and its OK button leaves the
                        // screen.
                        if (documents.size > 0) {
                            val documentsNames = documents.map { it.localizedName }.toTypedArray()
                            // открываем диалог для выбора документа
                            val dialog = LSDialog.Builder(activity)
                                    .title(R.string.account_document_select)
                                    .choice(documentsNames, -1, null)
                                    .buttons(R.string.select, R.string.cancel)
                                    .positiveHandler(DialogInterface.OnClickListener { _, _ ->
                                        withdrawalData.documentRequested = true
                                    })
                                    .negativeHandler(DialogInterface.OnClickListener { _, _ ->
                                        activity.supportFragmentManager.popBackStack()
                                    })
                                    .show()
                            // The choice list starts with nothing selected (-1). Tapping an item
                            // stores that document in withdrawalData and enables OK.
                            dialog.listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                                // разрешаем нажимать ОК только когда что-то выбрали
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
                                withdrawalData.document = documents[position]
                            }

                            // OK starts enabled only if a document was already stored earlier.
                            // Pressing OK sets documentRequested, which stops the runnable from
                            // reopening this dialog. Cancel leaves the screen and
                            // documentRequested stays false.
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = withdrawalData.document != null
                        } else {
                            LSDialog.Builder(activity)
                                    .message(R.string.account_withdrawal_no_doc)
                                    .positiveHandler(DialogInterface.OnClickListener { _, _ ->
                                        activity.supportFragmentManager.popBackStack()
                                    })
                                    .show()
                        }
                    }
                },
                { e ->
                    Log.e("ddd", "request document error", e)
                    // Dialogs are built only while a view is attached; otherwise the error is only
                    // logged.
                    if (view != null) {
                        LSDialog.Builder(activity)
                                .title(R.string.error)
                                .message(e.message)
                                .positiveHandler(DialogInterface.OnClickListener { _, _ ->
                                    activity.supportFragmentManager.popBackStack()
                                })
                                .show()
                    }
                }
        )
    }



}
