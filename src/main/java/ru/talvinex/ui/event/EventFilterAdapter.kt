/*
 * Feeds a list of event filters with section headers to a list view and lets the user toggle each
 * filter. The item list is built once at construction: a bet-type header string, the bet filters,
 * a match-part header string, then the match filters. String entries render as headers and all
 * other entries as checkable Filter rows; tapping a row flips its selection, persists all filters,
 * redraws the list and signals the optional handler.
 */
package ru.talvinex.ui.event

import android.content.Context
import android.os.Handler
import android.support.v4.app.DialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.fragment.BetInfoDialogFragment
import ru.talvinex.helper.LSEventFilterHelper
import ru.talvinex.utils.Filter

class EventFilterAdapter(
    private val context: Context
) : BaseAdapter() {

    private var mHandler: Handler? = null
    /**
     * Pass null to stop update messages; rows still toggle and save.
     */
    fun setHandler(handler: Handler?) {
        mHandler = handler
    }

    private val mItems = object : ArrayList<Any>() {
        init {
            add(context.getString(R.string.filter_event_bet_type))
            // Drops the last bet filter; getBetFilters must return at least one item, otherwise
            // subList(0, -1) throws.
            addAll(LSEventFilterHelper.getBetFilters().subList(0, LSEventFilterHelper.getBetFilters().size - 1))
            add(context.getString(R.string.filter_event_part_match))
            addAll(LSEventFilterHelper.getMatchFilters())
        }
    }

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getItem(position: Int): Any {
        return mItems[position]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getItemViewType(position: Int): Int {
        // Headers are the String entries; the cast to Filter in getView assumes every other entry
        // is a Filter.
        return if (mItems[position] is String) 0 else 1
    }

    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // A recycled view is reused as is; the two view types keep headers and filter rows from
        // being swapped.
        val viewItem = convertView ?:
            LayoutInflater.from(context).run {
                if (getItemViewType(position) == 0) {
                    inflate(R.layout.item_filter_event_header, parent, false)
                } else {
                    inflate(R.layout.item_filter_event, parent, false)
                }
            }

        if (viewItem != null) {
            if (getItemViewType(position) == 0) {
                val titleView = viewItem.findViewById<View>(R.id.itemHeaderFilterTitleView) as? TextView
                titleView?.text = mItems[position] as String
            } else {
                val item = mItems[position] as Filter
                // The tag lets the row click listener read the item currently bound, not the one
                // bound when the view was first made.
                viewItem.tag = item

                viewItem.findViewById<View>(R.id.itemFilterCheckView).visibility =
                    if (item.isSelected) View.VISIBLE else View.INVISIBLE

                val titleView = viewItem.findViewById<View>(R.id.itemFilterTitleView) as? TextView
                titleView?.setText(item.resourceId)

                // When isRuComApp is true, the info button's visibility is left as the layout or
                // recycled view had it.
                if (!LSApplication.getInstance().isRuComApp) {
                    viewItem.findViewById<View>(R.id.itemFilterInfoBtn).visibility =
                        if (!item.hasInfo()) View.INVISIBLE else View.VISIBLE
                }

                viewItem.findViewById<View>(R.id.itemFilterInfoBtn).setOnClickListener {
                    // E.g. item.id 5 gives paymentApi followed by
                    // /Info/BetHelp.plist/GetBetType/5.
                    val url = LSApplication.getInstance().configuration.paymentApi +
                        String.format("/Info/BetHelp.plist/GetBetType/%s", item.id)
                    val dialogFragment = BetInfoDialogFragment.newInstance(url)
                    dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0)
                    dialogFragment.show(
                        (context as? AppCompatActivity)?.supportFragmentManager,
                        "bet_dailog"
                    )
                }

                viewItem.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val itemInner = v.tag as Filter
                        itemInner.setIsSelected(!itemInner.isSelected)


                        // Order: save, refresh this list's check marks, then ask the handler to
                        // update blocks.
                        LSEventFilterHelper.saveFilters()
                        this@EventFilterAdapter.notifyDataSetChanged()

                        mHandler?.sendEmptyMessage(EventBlockAdapter.MSG_UPDATE_BLOCK)
                    }
                })
            }
        } else {
            throw NullPointerException()
        }

        return viewItem
    }

}
