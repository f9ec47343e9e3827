/*
 * Adds a sliding side menu built in onCreate. Subclasses call attachSlidingMenu after
 * super.onCreate to put it on screen.
 */
package ru.talvinex.ui.base

import android.os.Bundle
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import ru.talvinex.R
import ru.talvinex.common.SlidingActivity

abstract class BaseSlidingActivity : BaseActivity(), SlidingActivity {

    /**
     * Declared lateinit, so calling getSlidingMenu or attachSlidingMenu before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSlidingMenu: SlidingMenu

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mSlidingMenu = SlidingMenu(this)
        mSlidingMenu.apply {
            shadowWidth = 6
            setShadowDrawable(R.drawable.filter_shadow)
            setBehindOffsetRes(R.dimen.slidingmenu_offset)
            setFadeDegree(0.35f)
            setMenu(R.layout.layout_filter_type_sport)
            mode = 1
            touchModeAbove = 2
        }
    }

    override fun getSlidingMenu(): SlidingMenu? = mSlidingMenu

    protected fun attachSlidingMenu() {
        mSlidingMenu.attachToActivity(this, 1)
    }

}
