/*
 * Runs the bank-card withdrawal screen. On creation it loads the client's external accounts and
 * shows a dialog that leaves the screen if none come back or the request fails. The selected
 * card's number is a mask, and the user types its hidden digits in an edit dialog. That entry is
 * kept in editedNumber, and formatNumber and rawNumber merge it into the mask for display and for
 * the payment's additional info. The payment comes from the fragment arguments, and navigation
 * replaces a container chosen by phone or tablet layout.
 */
package ru.talvinex.ui.account.withdrawal.withdrawbanking

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout

import com.jakewharton.rxbinding.widget.RxTextView

import java.util.LinkedList
import java.util.Queue

import org.joda.time.DateTime

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.controller.model.withdrawal.WithdrawalCard
import ru.talvinex.ui.account.withdrawal.WithdrawalPresenterImpl
import ru.talvinex.ui.account.withdrawal.selectcard.SelectCardFragment
import ru.talvinex.ui.account.withdrawal.selectpayment.SelectPaymentFragment
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyFragment
import ru.talvinex.utils.LSDialog

import rx.functions.Action1

class WithdrawalCardPresenterImpl(): WithdrawalPresenterImpl<WithdrawalCardView>(), WithdrawalCardPresenter {

    init {
        LSApplication.getInstance().getAccountComponent().inject(this)
    }

    /**
     * Digits from the edit dialog, null until first confirmed; formatNumber and rawNumber both
     * consume it left to right from a fresh queue each call.
     */
    private var editedNumber : String? = null

    override fun onViewCreated(arguments: Bundle?) {
        accountService.getClientExternalAccounts().subscribe(object : Action1<List<String>> {
            override fun call(items: List<String>) {
                // Only an empty list counts as no card; the account list is otherwise unused here.
                if (items.isEmpty()) {
                    showNoCard()
                }
            }
        }, object : Action1<Throwable> {
            override fun call(err: Throwable) {
                showNoCard()
            }
        })
        withdrawalData.selectedCard?.let {
            view?.showSelectedCard(it.shortHint, formatNumber(), rawNumber())
        }
        // Read after the card is shown; onShowPaymentTypeClick does nothing while this is null.
        payment = arguments?.getParcelable<WithdrawalPaymentInfo>(WithdrawalMoneyFragment.PARAM_PAYMENT_SYSTEM)
    }

    override fun onShowPaymentTypeClick() {
        payment?.let {
            // Phones use mainContainer and tablets main_content_container; adding to the back
            // stack lets Back return to this screen.
            val container = if (!isTablet) R.id.mainContainer else R.id.main_content_container
            activity.supportFragmentManager.beginTransaction()
                    .replace(container, SelectPaymentFragment.newInstance(it))
                    .addToBackStack(null)
                    .commitAllowingStateLoss()
        }
    }

    override fun onSelectCardClick() {
        val container = if (!isTablet) R.id.mainContainer else R.id.main_content_container
        activity.supportFragmentManager.beginTransaction().replace(container, SelectCardFragment.newInstance())
                .addToBackStack(null).commitAllowingStateLoss()
    }

    override fun onWithdrawalClick(expiration: DateTime, amount: String, saveTemplate: Boolean) {
        // Expiration and template flag are passed by name to the shared request method in the base
        // presenter.
        sendWithdrawalRequest(amount, expiration = expiration, saveTemplate = saveTemplate)
    }

    override fun onEditNumber() {
        withdrawalData.selectedCard?.let {
            val density = context.resources.displayMetrics.density
            val padding = (10 * density).toInt()
            val margin = (20 * density).toInt()
            // The input length is capped at the number of mask symbols in the card, so a mask with
            // six of them allows six digits; with no card string the count is 0.
            val myNumber = withdrawalData.selectedCard?.card?.count { it == WithdrawalCard.CARD_SYMBOL } ?: 0
            val ll = LinearLayout(activity)
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.setMargins(margin, padding, margin, padding)
            val editText = EditText(activity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                setTextColor(Color.BLACK)
                filters = arrayOf<InputFilter>(InputFilter.LengthFilter(myNumber))
                setPadding(padding, padding, padding, padding)
                // The previous entry is restored and fully selected so typing replaces it.
                setText(editedNumber)
                setSelection(0, text.length)
            }
            ll.addView(editText, params)
            val im = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            val dialog = LSDialog.Builder(activity)
                    .title(R.string.withdrawal_card_description_short)
                    .view(ll)
                    .buttons(android.R.string.ok, R.string.cancel)
                    .positiveHandler(object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            im?.hideSoftInputFromWindow(editText.getWindowToken(), 0)
                            // Stored even when shorter than the mask; rawNumber then keeps the
                            // unfilled mask symbols, which the next check detects.
                            editedNumber = editText.text.toString()
                            withdrawalData.selectedCard?.let {
                                val raw = rawNumber()
                                // Only a complete number goes to the payment: with six mask
                                // symbols and four digits entered, two symbols remain and
                                // additional info is cleared to null.
                                if (!raw.contains(WithdrawalCard.CARD_SYMBOL, ignoreCase = true)) {
                                    payment?.setAdditionalInfo(raw)
                                } else {
                                    payment?.setAdditionalInfo(null)
                                }
                                view?.showSelectedCard(it.shortHint, formatNumber(), raw)
                            }
                        }
                    })
                    .negativeHandler(DialogInterface.OnClickListener { _, _ ->
                        im?.hideSoftInputFromWindow(editText.getWindowToken(), 0)
                    })
                    .show()
            // OK starts disabled and is enabled by the text-change subscription below whenever the
            // field is non-empty.
            val btnOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            btnOk.setEnabled(false)
            editText.requestFocus()
            // The keyboard is forced open for the newly focused field.
            im?.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0)
            val subscription = RxTextView.textChanges(editText)
                    .subscribe(Action1<CharSequence> { btnOk.setEnabled(it.isNotEmpty()) })
        }
    }

    // Masked card number with the mask symbols replaced by the entered digits, highlighted for display
    fun formatNumber() : String {
        withdrawalData.selectedCard?.card?.let {
            // Only the span from the first to the last mask symbol is rewritten; text before and
            // after it is kept as is.
            val startNumberSymbolIdx = it.indexOf(WithdrawalCard.CARD_SYMBOL)
            val endNumberSymbolIdx = it.lastIndexOf(WithdrawalCard.CARD_SYMBOL)+1
            fun replaceXtoChar(chars: Queue<Char>) = it.substring(startNumberSymbolIdx, endNumberSymbolIdx)
                    .asSequence()
                    .map { c -> if (c == WithdrawalCard.CARD_SYMBOL) chars.poll() ?: c else c }
                    .joinToString ("")
            // Only the merged span is wrapped in the font tag so the view can highlight it.
            return it.substring(0, startNumberSymbolIdx) +
                    "<font color=\"000000\">" + replaceXtoChar(LinkedList(editedNumber?.toList() ?: emptyList())) + "</font>" +
                    it.substring(endNumberSymbolIdx, it.length)
        }
        // Returns an empty string when no card or card string is selected.
        return ""
    }

    // Card number without spaces, with the mask symbols replaced by the entered digits
    fun rawNumber() : String {
        withdrawalData.selectedCard?.card?.let {
            val startNumberSymbolIdx = it.indexOf(WithdrawalCard.CARD_SYMBOL)
            val endNumberSymbolIdx = it.lastIndexOf(WithdrawalCard.CARD_SYMBOL)+1
            fun replaceXtoChar(chars: Queue<Char>) = it.substring(startNumberSymbolIdx, endNumberSymbolIdx)
                    .asSequence()
                    .filter { c -> c != WithdrawalCard.CARD_SPACE }
                    .map { c -> if (c == WithdrawalCard.CARD_SYMBOL) chars.poll() ?: c else c }
                    .joinToString ("")
            // Spaces are stripped from the prefix and suffix too, so a prefix "1234 56" becomes
            // "123456".
            return it.substring(0, startNumberSymbolIdx).filter { it != WithdrawalCard.CARD_SPACE } +
                    replaceXtoChar(LinkedList(editedNumber?.toList() ?: emptyList())) +
                    it.substring(endNumberSymbolIdx, it.length).filter { it != WithdrawalCard.CARD_SPACE }
        }
        // Returns an empty string when no card or card string is selected.
        return ""
    }

    private fun showNoCard() {
        // Confirming pops the back stack, leaving the withdrawal screen.
        LSDialog.Builder(activity)
                .title(R.string.error)
                .message(R.string.withdrawal_empty)
                .positiveHandler(object : DialogInterface.OnClickListener{
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        activity.supportFragmentManager.popBackStack()
                    }
                }).show()
    }
}
