/*
 * Shows each card string as a RecyclerView row and puts a check drawable at the end of the row
 * equal to selectedCard. Row clicks go to the stored OnSelectCardItemClickListener, and the lambda
 * overload wraps that listener. With no listener set, clicks do nothing.
 */
package ru.talvinex.ui.account.withdrawal.selectcard

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import ru.talvinex.R
import ru.talvinex.ui.base.BaseViewHolder

/**
 * selectedCard is compared with items by string equality, and changing it does not rebind any row
 * by itself.
 */
class SelectCardAdapter(val items: List<String>, var selectedCard: String?) : RecyclerView.Adapter<SelectCardAdapter.ItemViewHolder>() {

    interface OnSelectCardItemClickListener {
        fun onItemClick(item: String);
    }

    /**
     * The inflated row layout must have a TextView as its root, because titleView casts itemView
     * directly.
     */
    class ItemViewHolder(v: View) : BaseViewHolder(v) {
        val titleView: TextView
            get() = itemView as TextView
    }

    private var itemClickListener: OnSelectCardItemClickListener? = null

    /**
     * Both overloads share one stored listener, so a later call replaces the earlier one.
     */
    fun setOnSelectCardItemClickListener(listener: (String) -> Unit) {
        setOnSelectCardItemClickListener(object : OnSelectCardItemClickListener {
            override fun onItemClick(item: String) {
                listener(item)
            }
        })
    }

    fun setOnSelectCardItemClickListener(listener: OnSelectCardItemClickListener) {
        this.itemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ItemViewHolder {
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.item_select_card, parent, false)
        return SelectCardAdapter.ItemViewHolder(v)
    }

    override fun onBindViewHolder(holder: ItemViewHolder?, position: Int) {
        holder?.let {
            val view = it.titleView
            val itm = items[position]
            // A resource id of zero leaves that side empty, so only the matching row shows the
            // check, a recycled view loses an old check, and a null selectedCard marks no row.
            val drawable = if(itm == selectedCard) R.drawable.filter_check else 0
            view.text = itm
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0)
            // The handler is set again on each bind, so a recycled view reports the card at its
            // current position.
            view.setOnClickListener {
                itemClickListener?.onItemClick(itm)
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

}
