/*
 * Click handler for one payment row: it makes the row's item the adapter's selection, passes it to
 * the adapter's listener, then redraws every row so the highlight moves.
 */
package ru.talvinex.ui.account.withdrawal.selectpayment

import android.view.View

import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.base.BaseViewHolder

class SelectPaymentAdapterItemClickListener(private val item: WithdrawalPaymentInfo,
                                            private val adapter: SelectPaymentAdapter,
                                            private val holder: BaseViewHolder) : View.OnClickListener {

    override fun onClick(it: View) {
        adapter.mSelected = item
        adapter.itemClickListener?.onItemClick(item)
        adapter.notifyDataSetChanged()
    }

}
