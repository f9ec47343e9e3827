/*
 * Lays out a row of icon tabs as ImageViews and reports which one is selected. Callers build a Tab
 * with newTab and its chained setters, and addTab creates the view and stores the Tab in its tag.
 * Clicks keep at most one tab activated and pass its content, or null on deselection, to the
 * listener. findTab looks tabs up by their content's data type.
 */
package ru.talvinex.ui.common.view

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.util.Pools
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import ru.talvinex.srstatistic.LSSRContentInfo
import ru.talvinex.srstatistic.LSSRDataType

class LSEventTabLayout : LinearLayout {
    private var listener: OnTabClickListener? = null
    /**
     * 3 dp converted to pixels, computed lazily because resources are needed; density 2 gives 6
     * px.
     */
    private val margin by lazy {
        (3 * resources.displayMetrics.density).toInt()
    }

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    inner class Tab {
        @DrawableRes
        internal var icon: Int = 0
        @DrawableRes
        internal var background: Int = 0
        // Stays -1 until addTab sets it to the child index at insertion.
        internal var position: Int = -1
        internal var tag: Any? = null
        internal lateinit var content: LSSRContentInfo

        fun setIcon(@DrawableRes icon: Int): Tab {
            this.icon = icon
            return this
        }

        fun setBackground(@DrawableRes background: Int): Tab {
            this.background = background
            return this
        }

        fun setContent(content: LSSRContentInfo): Tab {
            this.content = content
            return this
        }
    }

    interface OnTabClickListener {
        fun onTabClick(item: LSSRContentInfo?)
    }

    fun setOnTabClickListener(listener: OnTabClickListener) {
        this.listener = listener
    }

    /**
     * Wraps a Kotlin function in OnTabClickListener and replaces any listener set before.
     */
    fun setOnTabClickListener(listener: (LSSRContentInfo?) -> Unit) {
        setOnTabClickListener(object : OnTabClickListener {
            override fun onTabClick(item: LSSRContentInfo?) {
                listener(item)
            }
        })
    }

    fun newTab(): LSEventTabLayout.Tab {
        // Reuses a Tab from the pool shared by all instances when one is available, keeping its
        // previous field values.
        return sTabPool.acquire() ?: Tab()
    }

    fun addTab(tab: LSEventTabLayout.Tab): View {
        val view = ImageView(getContext())
        view.setImageResource(tab.icon)
        view.scaleType = ImageView.ScaleType.CENTER
        if (tab.background != 0) {
            view.setBackgroundResource(tab.background)
        }
        tab.position = getChildCount()
        view.tag = tab
        view.setOnClickListener { handleClick(view) }
        addView(view)
        // Read after addView, which supplies default LinearLayout params when the view had none.
        val layoutParams = view.layoutParams as LinearLayout.LayoutParams
        layoutParams.setMargins(margin, 0, margin, 0)
        return view
    }

    /**
     * Expects every child to carry a Tab tag with content set; returns the first match, or null.
     */
    fun findTab(type: LSSRDataType): View? {
        return (0 until childCount).map { i ->
            val child = getChildAt(i)
            child
        }.firstOrNull { view ->
            (view.tag as LSEventTabLayout.Tab).content.contentDataType == type
        }
    }

    private fun handleClick(view: View) {
        // Clicking an activated tab deactivates it and sends null; otherwise all other tabs are
        // deactivated first, so only one stays active.
        view.isActivated = !view.isActivated
        if (!view.isActivated) {
            if (listener != null) {
                listener!!.onTabClick(null)
            }
        } else {
            (0 until childCount)
                    .map { i -> getChildAt(i) }
                    .filter { v -> v != view }
                    .forEach { v -> v.isActivated = false }
            if (listener != null) {
                listener!!.onTabClick((view.tag as LSEventTabLayout.Tab).content)
            }
        }
    }

    companion object {
        private val sTabPool = Pools.SynchronizedPool<LSEventTabLayout.Tab>(16)
    }
}
