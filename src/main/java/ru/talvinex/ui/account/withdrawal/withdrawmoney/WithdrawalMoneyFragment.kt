/*
 * Builds the form for withdrawing to an online wallet or at a betting shop and keeps the presenter
 * told of what the user enters. onViewCreated binds the views and passes the arguments to the
 * presenter, which responds through showPaymentContent. That method hides both input rows, then
 * shows either the shop row or the wallet number field for the current method and hooks
 * mNumberWatcher to that field. Typed numbers go to presenter.updateSelectedPaymentInfo.
 * updateButton enables submit only when the amount is non-empty and presenter.isPaymentFilled() is
 * true. While started, the fragment also listens on the default EventBus.
 */
package ru.talvinex.ui.account.withdrawal.withdrawmoney

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.api.model.banking.WithdrawalPaymentSystem
import ru.talvinex.event.UpdateWithdrawalEvent
import ru.talvinex.ui.base.BaseFragment
import ru.talvinex.ui.common.view.LSMaskedEditText

/**
 * Withdrawal to an online wallet or as cash at a betting shop. A wallet number is typed (QIWI
 * takes a phone number in the phone mask); for cash the shop is picked from the betting shop
 * list, whose id then goes with the request.
 */
class WithdrawalMoneyFragment : BaseFragment<WithdrawalMoneyPresenter>(), WithdrawalMoneyView {

    companion object {

        /**
         * Key of the method in the arguments; WithdrawalCardFragment stores and reads its method
         * under this same key.
         */
        const val PARAM_PAYMENT_SYSTEM = "ls_param_withdrawal_payment_system"

        /**
         * Back stack name of the betting shop screens; picking a shop pops back to this screen
         * with this name.
         */
        const val TAG_ACCOUNT_WITHDRAWAL = "ru.talvinex.fragment.AccountWithdrawalMoneyFragment"

        /**
         * Shown by LSMaskedEditText in the places of the phone mask not filled yet.
         */
        private const val PHONE_PLACEHOLDER = '_'

        @JvmStatic fun newInstance(payment: WithdrawalPaymentInfo): WithdrawalMoneyFragment {
            val fragment = WithdrawalMoneyFragment()
            val args = Bundle()
            args.putParcelable(PARAM_PAYMENT_SYSTEM, payment)
            fragment.arguments = args
            return fragment
        }
    }

    private var mPaymentImage: ImageView? = null
    private var mPaymentName: TextView? = null
    private var mCscContainer: View? = null
    private var mCscView: TextView? = null
    private var mNumberContainer: View? = null
    private var mNumberTitle: TextView? = null
    private var mNumberEdit: EditText? = null
    private var mPhoneEdit: LSMaskedEditText? = null
    private var mAmountEdit: EditText? = null
    private var mSaveTemplate: CheckBox? = null
    private var mWithdrawalButton: Button? = null

    /**
     * The field that takes the wallet number of the current method, if any.
     */
    private var mActiveNumberEdit: EditText? = null

    /**
     * After each change it reports the active number field to the presenter and re-checks the
     * button; showPaymentContent attaches it to one field at a time.
     */
    private val mNumberWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            val text = s?.toString()
            // A phone number counts only when every place of its mask is filled.
            val info = if (mActiveNumberEdit === mPhoneEdit && text != null && text.contains(PHONE_PLACEHOLDER)) null else text
            // Example: a phone field that still shows '_' in its mask sends null, so the presenter
            // holds no number until the last place is filled. A plain wallet field sends its text
            // as it is, even when empty.
            presenter?.updateSelectedPaymentInfo(info)
            updateButton()
        }
    }

    private val mAmountWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            updateButton()
        }
    }

    override fun createPresenter(): WithdrawalMoneyPresenter = WithdrawalMoneyPresenterImpl()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_withdrawal_money, container, false)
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

        mPaymentImage = view.findViewById<ImageView>(R.id.withdrawalMoneyPaymentImage)
        mPaymentName = view.findViewById<TextView>(R.id.withdrawalMoneyPaymentName)
        view.findViewById<View>(R.id.withdrawalMoneyPaymentType)?.setOnClickListener { presenter?.onShowPaymentTypeClick() }

        mCscContainer = view.findViewById(R.id.withdrawalMoneyCscContainer)
        mCscView = view.findViewById<TextView>(R.id.withdrawalMoneyCscView)?.apply {
            setOnClickListener { presenter?.onShowCscClick() }
        }

        mNumberContainer = view.findViewById(R.id.withdrawalMoneyNumberContainer)
        mNumberTitle = view.findViewById<TextView>(R.id.withdrawalMoneyNumberTitle)
        mNumberEdit = view.findViewById<EditText>(R.id.withdrawalMoneyNumberEdit)
        mPhoneEdit = view.findViewById<LSMaskedEditText>(R.id.withdrawalMoneyPhoneEdit)

        mAmountEdit = view.findViewById<EditText>(R.id.withdrawalMoneyAmountEdit)
        mSaveTemplate = view.findViewById<CheckBox>(R.id.withdrawalMoneySaveTemplate)
        mWithdrawalButton = view.findViewById<Button>(R.id.withdrawalMoneyBtn)?.apply {
            isEnabled = false
            setOnClickListener {
                // The amount is sent as typed, or empty when the view is gone. The wallet number
                // or shop id is not passed here, because the presenter already holds it from
                // updateSelectedPaymentInfo.
                presenter?.onWithdrawalClick(mAmountEdit?.text?.toString() ?: "", mSaveTemplate?.isChecked ?: false)
            }
        }

        // Runs before the amount watcher is added, and updateButton right after sets the button
        // from the state this call leaves.
        presenter?.onViewCreated(arguments)

        mAmountEdit?.addTextChangedListener(mAmountWatcher)
        updateButton()
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so onWithdrawalUpdated runs only between onStart and
        // onStop; an event posted while stopped is not delivered here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * A tablet's shop popup posts this, with no payment, once a shop is picked: the presenter (told
     * first, by this handler's lower priority) drops its payment, and the form takes it again from
     * its arguments with the picked shop.
     */
    @Subscribe(priority = -1)
    fun onWithdrawalUpdated(event: UpdateWithdrawalEvent) {
        presenter?.onViewCreated(arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The number watcher is detached from whichever field holds it, and the amount watcher is
        // removed before that field is dropped, so neither edit keeps a reference back into this
        // fragment.
        mActiveNumberEdit?.removeTextChangedListener(mNumberWatcher)
        mActiveNumberEdit = null
        mAmountEdit?.removeTextChangedListener(mAmountWatcher)
        mPaymentImage = null
        mPaymentName = null
        mCscContainer = null
        mCscView = null
        mNumberContainer = null
        mNumberTitle = null
        mNumberEdit = null
        mPhoneEdit = null
        mAmountEdit = null
        mSaveTemplate = null
        mWithdrawalButton = null
    }

    override fun showPaymentContent(paymentSystem: WithdrawalPaymentInfo?) {
        mPaymentName?.text = paymentSystem?.localizedName
        val imageRes = paymentSystem?.imageResource ?: 0
        if (imageRes != 0) {
            mPaymentImage?.setImageResource(imageRes)
            mPaymentImage?.visibility = View.VISIBLE
        } else {
            mPaymentImage?.visibility = View.GONE
        }

        // Detaching first means a switch from the phone field to the plain field leaves no watcher
        // on the hidden one, so only the visible field reports a number.
        mActiveNumberEdit?.removeTextChangedListener(mNumberWatcher)
        mActiveNumberEdit = null
        mCscContainer?.visibility = View.GONE
        mNumberContainer?.visibility = View.GONE

        // With no method, both rows stay hidden and only the button is re-checked.
        if (paymentSystem == null) {
            updateButton()
            return
        }

        val system = paymentSystem.paymentSystem
        // For cash at a shop, no number is typed. The selected csc's id, as text, becomes the
        // payment info, or null when none is selected yet, which leaves the shop row blank.
        if (system == WithdrawalPaymentSystem.INTERNAL) {
            mCscContainer?.visibility = View.VISIBLE
            val csc = LSAppHelper.getSelectedCsc()
            if (csc != null) {
                mCscView?.text = csc.fullTitle
                presenter?.updateSelectedPaymentInfo(csc.id.toString())
            } else {
                mCscView?.text = null
                presenter?.updateSelectedPaymentInfo(null)
            }
        } else if (presenter?.isPaymentOnlineWallet() == true) {
            mNumberContainer?.visibility = View.VISIBLE
            val isPhone = system == WithdrawalPaymentSystem.QIWI
            // QIWI uses the masked phone field and every other wallet uses the plain field; only
            // the chosen one is made visible.
            val edit = if (isPhone) mPhoneEdit else mNumberEdit
            mNumberEdit?.visibility = if (isPhone) View.GONE else View.VISIBLE
            mPhoneEdit?.visibility = if (isPhone) View.VISIBLE else View.GONE
            // The row title prefers the method's additionalTitle and falls back to the system's
            // hint text, which also becomes the field's hint.
            mNumberTitle?.text = if (!TextUtils.isEmpty(paymentSystem.additionalTitle))
                paymentSystem.additionalTitle else getString(system.hintResId)
            edit?.let {
                it.hint = getString(system.hintResId)
                if (!isPhone) {
                    // The length limit replaces any earlier filters, so switching methods never
                    // stacks limits; the phone field's filters are left untouched.
                    it.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(system.maxLen))
                }
                // The number stored in the method (typed before, or sent by the server) is shown
                // again; an empty one is kept empty.
                it.setText(paymentSystem.additionalInfo)
                // The watcher is added after setText and then run once by hand, so the restored
                // number reaches the presenter exactly once and the button reflects it.
                it.addTextChangedListener(mNumberWatcher)
                mActiveNumberEdit = it
                mNumberWatcher.afterTextChanged(it.text)
            }
        }
        updateButton()
    }

    private fun updateButton() {
        val amount = mAmountEdit?.text?.toString()
        // Both conditions must hold. An empty amount, or a null presenter (the comparison with
        // true then fails), keeps the button disabled whatever the number field shows.
        mWithdrawalButton?.isEnabled = !TextUtils.isEmpty(amount) && presenter?.isPaymentFilled() == true
    }
}
