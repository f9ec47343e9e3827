/*
 * Runs on the first global layout in which the watched view has nonzero size, removes itself so it
 * fires only that once, and reports a content size to fragment.changeContentLayout. Height is the
 * full measured height when outerFragment's statistics tabs are visible and is reduced by
 * event_tabs_height otherwise. In portrait the height is then replaced by width times PORT_RATIO;
 * in landscape the width is replaced by height times the tablet or phone landscape ratio.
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

class ViewCreatedLayoutListener(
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
            // Fails with ClassCastException if the observed view is not a RelativeLayout.
            view as RelativeLayout

            var calculatedWidth = view.getMeasuredWidth()
            var calculatedHeight = if (outerFragment.view!!.findViewById<LSEventTabLayout>(R.id.eventStatisticsTabs).visibility == View.VISIBLE)
                view.getMeasuredHeight()
            else
                view.getMeasuredHeight() - view.resources.getDimension(R.dimen.event_tabs_height).toInt()

            when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> calculatedHeight =
                    (calculatedWidth * EventFragment.PORT_RATIO).toInt()

                // The ratio depends on LSApplication's isTablet flag; toInt truncates toward zero.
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
