package ru.talvinex.ui.account.withdrawal.selectpayment

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import ru.talvinex.R
import ru.talvinex.api.model.banking.WithdrawalPaymentInfo
import ru.talvinex.ui.base.BaseViewHolder

/**
 * Withdrawal methods, one row each with the method's icon and name; the row of mSelected has a
 * check mark. The selection is matched by method name, so a method passed back from an earlier
 * screen marks the row of the same method.
 */
class SelectPaymentAdapter(val items: List<WithdrawalPaymentInfo>, var mSelected: WithdrawalPaymentInfo?) : RecyclerView.Adapter<BaseViewHolder>() {

    interface OnSelectPaymentItemClickListener {
        fun onItemClick(item: WithdrawalPaymentInfo)
    }

    class ItemViewHolder(v: View) : BaseViewHolder(v) {
        val imageView: ImageView = v.findViewById(R.id.selectPaymentImage)!!
        val titleView: TextView = v.findViewById(R.id.selectPaymentTitle)!!
        val checkView: View = v.findViewById(R.id.selectPaymentCheck)!!
    }

    var itemClickListener: OnSelectPaymentItemClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_select_payment, parent, false)
        return ItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = items[position]
        (holder as? ItemViewHolder)?.let {
            val imageRes = item.imageResource
            if (imageRes != 0) {
                it.imageView.setImageResource(imageRes)
                it.imageView.visibility = View.VISIBLE
            } else {
                it.imageView.setImageDrawable(null)
                it.imageView.visibility = View.INVISIBLE
            }
            it.titleView.text = item.localizedName
            it.checkView.visibility = if (item.name == mSelected?.name) View.VISIBLE else View.INVISIBLE
        }
        // Set on every bind so a recycled row reports its current item.
        holder.itemView.setOnClickListener(SelectPaymentAdapterItemClickListener(item, this, holder))
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
