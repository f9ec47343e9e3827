/*
 * Backs an Android list with an array of events, each paired with a view-type code. The count, the
 * item and the view type are all read from that array, and the second element of each pair is the
 * view type.
 */
package ru.talvinex.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import ru.talvinex.api.model.line.Event

abstract class LSBaseEventsAdapter : BaseAdapter() {

    private var mItems: Array<Pair<Event, Int>>? = null

    override fun getCount(): Int {
        return if (mItems != null) mItems!!.size else 0
    }

    override fun getItem(position: Int): Any? {
        return if (position < mItems!!.size) mItems!![position] else null
    }

    override fun getItemViewType(position: Int): Int {
        val item = if (position < mItems!!.size) mItems!![position] else null
        // The pair's second element is the view type; a position past the end gives -1.
        return item?.second ?: -1
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        getItemViewType(position)

        return convertView
    }

    /**
     * The view-type codes are HEADER = 0 and EVENT = 1. Only this class can reassign EVENT.
     */
    companion object {
        val HEADER = 0
        var EVENT = 1
            private set
    }

}
