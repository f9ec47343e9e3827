/*
 * Sizes the event content area once the observed view has a real measured size, then detaches
 * itself. It takes the measured width and height, subtracts the tab strip height when the
 * statistics tabs in outerFragment are not visible, derives one side from the other by an aspect
 * ratio chosen by orientation, and hands the result to fragment.changeContentLayout.
 */
package ru.talvinex.ui.event

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.ui.common.view.LSEventTabLayout

class ConfigurationChangedLayoutListener(
    private val outerFragment: EventFragment,
    private val view: View,
    private val fragment: EventFragment
) : ViewTreeObserver.OnGlobalLayoutListener {

    @SuppressLint("NewApi")
    override fun onGlobalLayout() {
        // wait for measurements are ready
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // remove itself from ViewTreeObserver
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.viewTreeObserver.removeGlobalOnLayoutListener(this)
            } else {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

            val orientation = view.resources.configuration.orientation
            view as RelativeLayout

            var calculatedWidth = view.getMeasuredWidth()
            // Throws if outerFragment has no view yet.
            var calculatedHeight = if (outerFragment.view!!.findViewById<LSEventTabLayout>(R.id.eventStatisticsTabs).visibility == View.VISIBLE)
                view.getMeasuredHeight()
            else
                view.getMeasuredHeight() - view.resources.getDimension(R.dimen.event_tabs_height).toInt()

            // Any other orientation passes the sizes through unchanged.
            when (orientation) {
                // Portrait keeps the width and recomputes the height, e.g. 1080 wide gives 1080 *
                // PORT_RATIO truncated to Int; landscape instead keeps the height.
                Configuration.ORIENTATION_PORTRAIT -> calculatedHeight =
                    (calculatedWidth * EventFragment.PORT_RATIO).toInt()

                Configuration.ORIENTATION_LANDSCAPE -> calculatedWidth =
                    (calculatedHeight * if (LSApplication.getInstance().isTablet)
                        EventFragment.LAND_RATIO_TABLET
                    else
                        EventFragment.LAND_RATIO).toInt()
            }

            fragment.changeContentLayout(calculatedWidth, calculatedHeight, orientation)
        }
    }

}
