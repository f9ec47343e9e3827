/*
 * Lays out the betting blocks of a live event as a strip of titled cards, keeping only as many
 * groups as the current width allows. updateContent stores the blocks and, once the width is
 * known, getDisplayedGroups picks the groups that fit and sets the spacing. buildBlock then
 * inflates one card per parent block, and buildGroup fills each card with outcome views. While
 * this runs, mIsDataChanged records whether any outcome changed significantly, and clicks on
 * outcome views are passed on to the card listener.
 */
package ru.talvinex.ui.common.view

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.Ttl
import ru.talvinex.api.model.line.Block
import ru.talvinex.api.model.line.Group

class LSPlayerBlockView constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr), LSPlayerOutcomeView.OnPlayerOutcomeClickListener {
    private var mDataChangedListener: OnDataChangedListener? = null
    private var mCardItemChangedListener: OnCardItemChangedListener? = null
    private lateinit var mInflater: LayoutInflater
    private var mDividerColor = 0
    private var mDividerWidth = 0f
    private var mOutcomeWidth = 0f
    private var mIsDataChanged = false

    /**
     * Only this constructor inflates the container and reads sizes, and the three-argument one
     * leaves mInflater uninitialized. mDividerWidth is the display density, which is one dp in
     * pixels, or 1 when no metrics exist.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {
        if (context != null) {
            View.inflate(context, R.layout.view_player_block_container, this)
            orientation = VERTICAL
            mInflater = LayoutInflater.from(context)
            mDividerColor = ContextCompat.getColor(context, R.color.player_divider)
            val resources = context.resources
            if (resources != null) {
                val displayMetrics = resources.displayMetrics
                mDividerWidth = displayMetrics?.density ?: 1f
                mOutcomeWidth = resources.getDimension(R.dimen.outcome_player_width)
            }
        }
    }

    /**
     * The layout depends on the width, so every size change rebuilds from the stored blocks;
     * blocks given while mWidth was still 0 are first drawn here.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mWidth = w
        updateContent(mItems)
    }

    private var mWidth = 0


    override fun onItemClick() {
        mCardItemChangedListener?.onCardItemChanged()
    }

    private var mItems: List<Block>? = null
    private var mPaddingGroup = 0
    /**
     * Null blocks leave the view unchanged, and with a zero width the blocks are only stored. The
     * container is rebuilt only if some block is live and has children; otherwise it is hidden but
     * keeps its old child views.
     */
    fun updateContent(blocks: List<Block>?) {
        mIsDataChanged = false
        mItems = blocks
        mItems?.let { ttlBlocks ->
            var visibility = GONE
            if (mWidth != 0) {
                if (!ttlBlocks.isEmpty()) {
                    for (ttlBlock in ttlBlocks) {
                        if (ttlBlock.hasChildren() && ttlBlock.isLiveEnabled) {
                            visibility = VISIBLE
                            break
                        }
                    }
                    if (visibility == VISIBLE) buildBlock(ttlBlocks)
                }
                findViewById<LinearLayout>(R.id.playerBlocksContainer).visibility = visibility
                // mIsDataChanged is reset above and only buildGroup sets it, so the listener fires
                // only after a rebuild that met a significantly changed outcome.
                if (mIsDataChanged) mDataChangedListener?.onDataChanged()
            }
        }
    }

    fun setOnDataChangedListener(listener: OnDataChangedListener?) {
        mDataChangedListener = listener
    }

    interface OnDataChangedListener {
        fun onDataChanged()
    }

    fun setOnCardItemChangedListener(listener: OnCardItemChangedListener?) {
        mCardItemChangedListener = listener
    }

    interface OnCardItemChangedListener {
        fun onCardItemChanged()
    }

    private fun buildBlock(ttlBlocks: List<Block>) {
        val addedBlocks: MutableList<Ttl?> = ArrayList()
        val groups = getDisplayedGroups(ttlBlocks)
        var lastLayout: ViewGroup? = null
        val blocksContainer = findViewById<LinearLayout>(R.id.playerBlocksContainer)
        blocksContainer?.removeAllViews()
        for (ttlGroup in groups) {
            // Each parent not seen before starts a new card, and later groups of that parent go
            // into the container held in lastLayout.
            if (!addedBlocks.contains(ttlGroup.parent)) {
                addedBlocks.add(ttlGroup.parent)
                val blockLayout = mInflater.inflate(R.layout.view_player_block, null) as ViewGroup?
                findViewById<LinearLayout>(R.id.playerBlocksContainer).addView(blockLayout)
                val blockTitle = blockLayout?.findViewById<View>(R.id.playerBlockTitle) as TextView?
                blockTitle?.text = ttlGroup.parent?.title

                lastLayout = blockLayout?.findViewById<View>(R.id.playerBlockContainer) as ViewGroup?
            }
            val groupLayout = mInflater.inflate(R.layout.view_player_group, null) as LinearLayout?
            if (groupLayout != null) {
                // The divider separates groups within a card, so none is placed before a card's
                // first group.
                if (lastLayout?.childCount ?: 0 > 0) {
                    val divider = View(context)
                    divider.setBackgroundColor(mDividerColor)
                    divider.layoutParams = LayoutParams(mDividerWidth.toInt(), LayoutParams.MATCH_PARENT)
                    lastLayout?.addView(divider)
                }
                lastLayout?.addView(groupLayout)
                buildGroup(ttlGroup, groupLayout)
                // The group was inflated with no parent, so addView gave it default params, and
                // these are changed in place.
                val params = groupLayout.layoutParams as LayoutParams
                params.height = LayoutParams.MATCH_PARENT
                params.width = LayoutParams.WRAP_CONTENT
            }
        }
    }

    private fun buildGroup(ttlGroup: Group, layout: LinearLayout) {
        var blockGroupTitle = ttlGroup.title
        if (ttlGroup.isTotal && !ttlGroup.isExTotal) {
            // A total group that is not an ex-total gets its first sorted outcome's adValue on a
            // second line, in parentheses. This needs at least one sorted child.
            blockGroupTitle = ttlGroup.title + "\n(" + ttlGroup.sortedChildren[0].adValue + ")"
        }

        val groupTitle = layout.findViewById<View>(R.id.playerGroupTitle) as TextView?
        groupTitle?.text = blockGroupTitle
        val groupLayout = layout.findViewById<View>(R.id.playerGroupContainer) as LinearLayout?
        if (groupLayout != null) {
            addViewSpace(groupLayout)
            for (outcome in ttlGroup.children) {
                mIsDataChanged = mIsDataChanged || outcome.isSignificantChanged
                val lastChildCount = groupLayout.childCount
                // A fora group adds an extra view for the ad outcome before each regular one. Only
                // the regular views get the click listener.
                if (ttlGroup.isFora) {
                    val advancedView = LSPlayerOutcomeView(context)
                    advancedView.setHasTitle(true)
                    advancedView.setAdOutcome(outcome)
                    groupLayout.addView(advancedView)
                    val params = advancedView.layoutParams as LayoutParams?
                    if (params != null) {
                        params.height = LayoutParams.MATCH_PARENT
                        params.width = mOutcomeWidth.toInt()
                        if (lastChildCount != 0) params.leftMargin = mDividerWidth.toInt()
                    }
                }
                val outcomeView = LSPlayerOutcomeView(context)
                outcomeView.setOnItemClickListener(this)
                outcomeView.setOutcome(outcome)
                outcomeView.setHasTitle(true)
                groupLayout.addView(outcomeView)
                val params = outcomeView.layoutParams as LayoutParams?
                if (params != null) {
                    params.height = LayoutParams.MATCH_PARENT
                    params.width = mOutcomeWidth.toInt()
                    // Any view after the container's first child gets a one-dp left margin. When a
                    // spacer comes first, even the first outcome gets this margin.
                    if (groupLayout.childCount > 1) params.leftMargin = mDividerWidth.toInt()
                }
            }
            addViewSpace(groupLayout)
        }
    }

    /**
     * Groups are taken in block order while their total width fits mWidth, with each outcome
     * costing its own width plus one divider. Example: with mWidth 1080, outcome width 200 and
     * divider 3, a two-outcome group costs 406. Two such groups fit (812), and a third would reach
     * 1218, so it is skipped.
     */
    private fun getDisplayedGroups(ttlBlocks: List<Block>): List<Group> {
        val groups: MutableList<Group> = ArrayList()
        var width = 0f
        for (ttlBlock in ttlBlocks) {
            for (ttlGroup in ttlBlock.sortedChildren) {
                val groupWidth = countOfOutcome(ttlGroup) * (mOutcomeWidth + mDividerWidth)
                // break ends only the current block's loop, so groups of later blocks are still
                // taken if they fit.
                if (width + groupWidth > mWidth) break else width += groupWidth
                groups.add(ttlGroup)
            }
        }
        if (!groups.isEmpty()) {
            // remaining width is spread as spacing on both sides of every group
            val free = mWidth.toFloat() - width + mDividerWidth
            // One divider is added back because the last group needs none. In the example, free is
            // 1080 - 812 + 3 = 271, and each side gets 271 / 4 = 67 pixels. When no group fits,
            // the previous value stays.
            mPaddingGroup = (free / (groups.size.toFloat() * 2)).toInt()
        }
        return groups
    }

    // a fora group shows two views per outcome
    private fun countOfOutcome(ttlGroup: Group): Int {
        // Null children count as zero outcomes and take no width.
        return if (ttlGroup.isFora) (ttlGroup.children?.size ?: 0) * 2
        else ttlGroup.children?.size ?: 0
    }

    private fun addViewSpace(viewGroup: ViewGroup) {
        if (mPaddingGroup == 0) return
        val space = Space(context)
        viewGroup.addView(space)
        val layoutParams = space.layoutParams as LayoutParams?
        if (layoutParams != null) {
            layoutParams.width = mPaddingGroup
            layoutParams.height = LayoutParams.WRAP_CONTENT
        }
    }

    companion object {
        val DENSITY = LSApplication.getInstance().resources.displayMetrics.density
    }
}
