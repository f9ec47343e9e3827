/*
 * Shows the withdrawal methods and lets the user mark one before going on. onViewCreated sets up
 * the action bar, the list and a disabled select button, shows progress, and passes the fragment
 * arguments to the presenter, which answers with showPayments. A tap in the list reports the
 * method to the presenter and enables the button. The button calls presenter.onSelectPayment with
 * no argument, so the presenter has to keep the marked method itself.
 */
package ru.talvinex.ui.account.withdrawal.selectpayment

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.base.BaseFragment

/**
 * First step of a withdrawal: the list of withdrawal methods. A tap marks a method, the button
 * goes on to the withdrawal screen of the marked method. Opened from the account list with no
 * arguments, or from a withdrawal screen with its current method, which is then marked.
 */
class SelectPaymentFragment : BaseFragment<SelectPaymentPresenter>(), SelectPaymentView {

    companion object {

        const val PARAM_PAYMENT_SYSTEM = "ls_param_payment_system"

        /**
         * Stores the current method as a Parcelable under PARAM_PAYMENT_SYSTEM; the presenter
         * receives this Bundle in onViewCreated.
         */
        @JvmStatic fun newInstance(payment: WithdrawalPaymentInfo): SelectPaymentFragment {
            val fragment = SelectPaymentFragment()
            val args = Bundle()
            args.putParcelable(PARAM_PAYMENT_SYSTEM, payment)
            fragment.arguments = args
            return fragment
        }
    }

    private var mListView: RecyclerView? = null
    private var mProgress: ProgressBar? = null
    private var mSelectButton: Button? = null

    override fun createPresenter(): SelectPaymentPresenter = SelectPaymentPresenterImpl()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_select_payment, container, false)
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

        mProgress = view.findViewById<ProgressBar>(R.id.selectPaymentProgress)
        mListView = view.findViewById<RecyclerView>(R.id.selectPaymentList)?.apply {
            layoutManager = LinearLayoutManager(context)
        }
        mSelectButton = view.findViewById<Button>(R.id.selectPaymentBtn)?.apply {
            // Stays disabled until a method is marked, either by a non-null selected in
            // showPayments or by a tap in the list.
            isEnabled = false
            setOnClickListener { presenter?.onSelectPayment() }
        }

        mProgress?.visibility = View.VISIBLE
        presenter?.onViewCreated(arguments)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mListView = null
        mProgress = null
        mSelectButton = null
    }

    override fun showPayments(payments: List<WithdrawalPaymentInfo>, selected: WithdrawalPaymentInfo?) {
        mProgress?.visibility = View.GONE
        // Each call builds a new adapter, so a repeated call replaces both the list and its marked
        // row.
        val adapter = SelectPaymentAdapter(payments, selected)
        adapter.itemClickListener = object : SelectPaymentAdapter.OnSelectPaymentItemClickListener {
            override fun onItemClick(item: WithdrawalPaymentInfo) {
                presenter?.onPaymentClick(item)
                mSelectButton?.isEnabled = true
            }
        }
        mListView?.adapter = adapter
        // With a non-null selected the button can be used at once. With null it waits for the
        // first tap, because only the item listener enables it later.
        mSelectButton?.isEnabled = selected != null
    }
}
