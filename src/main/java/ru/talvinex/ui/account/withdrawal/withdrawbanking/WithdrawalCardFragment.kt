/*
 * Builds the form for withdrawing to a banking card and keeps its submit button in step with the
 * inputs. onViewCreated shows the method from the arguments and wires the card, number and method
 * rows to the presenter. It also sets up the expiry field and subscribes one combined validation
 * over the amount, the expiry and the hidden number text. The presenter fills in the chosen card
 * through showSelectedCard, whose hidden text feeds that validation. On submit the expiry is
 * parsed with FORMATTER, and only a parsed date reaches presenter.onWithdrawalClick.
 */
package ru.talvinex.ui.account.withdrawal.withdrawbanking

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.jakewharton.rxbinding.widget.RxTextView

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormatter
import org.joda.time.format.DateTimeFormatterBuilder

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyFragment
import ru.talvinex.ui.base.BaseFragment

import rx.Observable
import rx.Subscription

/**
 * Withdrawal to a banking card. The card is picked from the user's saved cards; its masked number
 * is shown with the typed hidden digits, the expiry date is typed as MM/YY, and the button is
 * enabled once every input passes CardInputsValidator.
 */
class WithdrawalCardFragment : BaseFragment<WithdrawalCardPresenter>(), WithdrawalCardView {

    companion object {

        const val DATE_DIVIDER = "/"

        /**
         * Card expiry date, month and two-digit year, e.g. "05/27". Two-digit years are read
         * around the current year.
         */
        @JvmField val FORMATTER: DateTimeFormatter = DateTimeFormatterBuilder()
                .appendMonthOfYear(2)
                .appendLiteral(DATE_DIVIDER)
                .appendTwoDigitYear(DateTime.now().year, false)
                .toFormatter()

        @JvmStatic fun newInstance(payment: WithdrawalPaymentInfo): WithdrawalCardFragment {
            val fragment = WithdrawalCardFragment()
            val args = Bundle()
            // The presenter reads the method under the key of the money withdrawal screen.
            args.putParcelable(WithdrawalMoneyFragment.PARAM_PAYMENT_SYSTEM, payment)
            fragment.arguments = args
            return fragment
        }
    }

    private var mCardView: TextView? = null
    private var mNumberContainer: View? = null
    private var mNumberView: TextView? = null
    /**
     * Hidden; holds the full card number (mask symbols where digits are still missing) for the
     * validation of the inputs.
     */
    private var mFakeNumberView: TextView? = null
    private var mExpirationEdit: EditText? = null
    private var mAmountEdit: EditText? = null
    private var mSaveTemplate: CheckBox? = null
    private var mWithdrawalButton: Button? = null

    private var mValidation: Subscription? = null

    override fun createPresenter(): WithdrawalCardPresenter = WithdrawalCardPresenterImpl()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_withdrawal_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayShowCustomEnabled(false)
            setDisplayShowTitleEnabled(true)
            setTitle(R.string.account_withdrawal_title)
            if (!LSApplication.getInstance().isTablet()) {
                setDisplayShowHomeEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        // The method is read under WithdrawalMoneyFragment's key, the same key newInstance uses;
        // without it the name and image keep their layout defaults.
        val payment = arguments?.getParcelable<WithdrawalPaymentInfo>(WithdrawalMoneyFragment.PARAM_PAYMENT_SYSTEM)
        val paymentImage = view.findViewById<ImageView>(R.id.withdrawalCardPaymentImage)!!
        val paymentName = view.findViewById<TextView>(R.id.withdrawalCardPaymentName)!!
        if (payment != null) {
            paymentName.text = payment.localizedName
            // A zero resource means there is no image, and the view then keeps the visibility set
            // in the layout.
            if (payment.imageResource != 0) {
                paymentImage.setImageResource(payment.imageResource)
                paymentImage.visibility = View.VISIBLE
            }
        }
        view.findViewById<View>(R.id.withdrawalCardPaymentType)?.setOnClickListener { presenter?.onShowPaymentTypeClick() }

        mCardView = view.findViewById<TextView>(R.id.withdrawalCardSelectView)?.apply {
            setOnClickListener { presenter?.onSelectCardClick() }
        }
        mNumberContainer = view.findViewById(R.id.withdrawalCardNumberContainer)
        mNumberView = view.findViewById<TextView>(R.id.withdrawalCardNumberView)?.apply {
            setOnClickListener { presenter?.onEditNumber() }
        }
        val fakeNumberView = view.findViewById<TextView>(R.id.withdrawalCardFakeView)!!
        mFakeNumberView = fakeNumberView

        val expirationEdit = view.findViewById<EditText>(R.id.withdrawalCardExpirationEdit)!!
        // CardExpirationFormatter supplies both the key listener and a text watcher for this
        // field; the text they leave is parsed later by FORMATTER.
        expirationEdit.keyListener = CardExpirationFormatter.keyListener
        expirationEdit.addTextChangedListener(CardExpirationFormatter())
        mExpirationEdit = expirationEdit

        val amountEdit = view.findViewById<EditText>(R.id.withdrawalCardAmountEdit)!!
        mAmountEdit = amountEdit
        mSaveTemplate = view.findViewById<CheckBox>(R.id.withdrawalCardSaveTemplate)

        val withdrawalButton = view.findViewById<Button>(R.id.withdrawalCardBtn)!!
        // Starts disabled; from then on the validation subscription below sets its state.
        withdrawalButton.isEnabled = false
        withdrawalButton.setOnClickListener { onWithdrawalClick() }
        mWithdrawalButton = withdrawalButton

        // combineLatest emits only after all three sources have emitted. RxTextView.textChanges
        // emits the current text on subscribe, so CardInputsValidator runs at once on the initial
        // inputs and again whenever any one of them changes. Setting the hidden number text in
        // showSelectedCard counts as such a change.
        mValidation = Observable.combineLatest(
                listOf(RxTextView.textChanges(amountEdit),
                        RxTextView.textChanges(expirationEdit),
                        RxTextView.textChanges(fakeNumberView)),
                CardInputsValidator)
                .subscribe { valid -> mWithdrawalButton?.isEnabled = valid }

        presenter?.onViewCreated(arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unsubscribed before the views are dropped, which removes the text watchers the streams
        // put on the old views.
        mValidation?.unsubscribe()
        mValidation = null
        mCardView = null
        mNumberContainer = null
        mNumberView = null
        mFakeNumberView = null
        mExpirationEdit = null
        mAmountEdit = null
        mSaveTemplate = null
        mWithdrawalButton = null
    }

    /**
     * shortHint labels the card row, and value is rendered as HTML in the visible number. fakeText
     * goes to the hidden view; a null fakeText clears it, which re-runs the validation with empty
     * text.
     */
    override fun showSelectedCard(shortHint: String, value: String, fakeText: String?) {
        mCardView?.text = shortHint
        mNumberContainer?.visibility = View.VISIBLE
        @Suppress("DEPRECATION")
        mNumberView?.text = Html.fromHtml(value)
        mFakeNumberView?.text = fakeText
    }

    private fun onWithdrawalClick() {
        // Parsing is strict. The year must have exactly two digits, and the pivot is the current
        // year, read once when the companion is initialised, so the year falls within fifty years
        // of it. A bad month, a missing divider or an empty field throws IllegalArgumentException,
        // which becomes null, and the click does nothing. Example: "05/27" gives midnight on the
        // first day of May, in the default zone.
        val expiration = try {
            FORMATTER.parseDateTime(mExpirationEdit?.text?.toString() ?: "")
        } catch (e: IllegalArgumentException) {
            null
        }
        if (expiration != null) {
            presenter?.onWithdrawalClick(expiration,
                    mAmountEdit?.text?.toString() ?: "",
                    mSaveTemplate?.isChecked ?: false)
        }
    }
}
