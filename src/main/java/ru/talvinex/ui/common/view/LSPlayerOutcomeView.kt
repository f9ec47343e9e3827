/*
 * Outcome view for the player strip. It restyles the base outcome view with its own text size,
 * white text, a bold in-cart font and margins, gives each instance its own background, and
 * forwards clicks to one listener.
 */
package ru.talvinex.ui.common.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v4.content.ContextCompat
import android.view.View
import ru.talvinex.LSApplication
import ru.talvinex.R

class LSPlayerOutcomeView(context: Context) : LSOutcomeView(context) {
    private var mListener: OnPlayerOutcomeClickListener? = null
    fun setOnItemClickListener(listener: OnPlayerOutcomeClickListener) {
        mListener = listener
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // The base click handling runs first and the listener second; the block view uses this
        // listener to notify its card listener.
        if (mListener != null) mListener!!.onItemClick()
    }

    override fun getTextSize(): Float = TEXT_SIZE
    override fun getTextColor(): Int = TEXT_COLOR
    override fun getInCartTextColor(): Int = Companion.TEXT_COLOR
    override fun getInCartTypeFace(): Typeface = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD)
    override fun getMargin(): Float = MARGIN

    override fun getBottomMargin(): Float = MARGIN / 6

    interface OnPlayerOutcomeClickListener {
        fun onItemClick()
    }

    /**
     * These values are read once from the application instance when the class is first used, so
     * that instance must exist by then.
     */
    companion object {
        val TEXT_SIZE = LSApplication.getInstance().resources.getDimension(R.dimen.outcome_player_text_size)
        val TEXT_COLOR = ContextCompat.getColor(LSApplication.getInstance(), R.color.white)
        val BACKGROUND: Drawable = ContextCompat.getDrawable(LSApplication.getInstance(), R.drawable.bkg_player_outcome)
        val MARGIN = LSApplication.getInstance().resources.getDimension(R.dimen.outcome_player_margin)
    }

    init {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // newDrawable gives each view a separate Drawable built from the shared constant
            // state. setBackground exists only from Jelly Bean, so older versions use
            // setBackgroundDrawable.
            setBackgroundDrawable(BACKGROUND.constantState.newDrawable())
        } else {
            background = BACKGROUND.constantState.newDrawable()
        }
    }
}
