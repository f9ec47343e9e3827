/*
 * A horizontal row of score cells with an optional marker icon kept as the first child. The
 * two-argument constructor reads styled attributes into the size, padding and colour fields and
 * creates the marker. updateScores then clears the old cells and inflates one cell per score
 * through createScoreView, which applies those fields. A strategy set with setScoreDisplayStrategy
 * only affects cells built after it is set.
 */
package ru.talvinex.ui.common.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import kotlin.Pair

import ru.talvinex.R
import ru.talvinex.api.model.line.Score

class LSScoreListView : LinearLayout {
	/**
	 * Lets a caller replace the two team strings in each cell; a null component of the returned
	 * pair keeps the score's own value.
	 */
	interface ScoreDisplayStrategy {
		fun prepareScore(score: Score): Pair<String, String>
	}

	private var mInflater: LayoutInflater? = null
	private var mTextSize: Float = 0.toFloat()
	private var mContentPadding: Int = 0
	private var mMarkerPadding: Int = 0
	private var mScoreLeftMargin: Int = 0
	private var mTextPadding: Int = 0
	private var mTextColorList: ColorStateList? = null
	/**
	 * As an ARGB int, -1 is opaque white; it applies when the attributes give neither a colour
	 * list nor a colour.
	 */
	private var mTextColor: Int = -1
	private var mTextBold: Boolean = false
	private var mImageView: ImageView? = null
	private var mScoreBackground: Int = 0

	private var mStrategy: ScoreDisplayStrategy? = null

	/**
	 * All setup happens here; the three-argument constructor only delegates to super.
	 */
	constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {
		orientation =
			LinearLayout.HORIZONTAL
		mInflater =
			LayoutInflater.from(context)

		// The default size is 14 dp in pixels, e.g. density 2.0 gives 28 px; it is stored in
		// pixels and later applied with COMPLEX_UNIT_PX.
		val scale = context?.resources?.displayMetrics?.density ?: 1.0f
		mTextSize =
				14 * scale

		var markerSize = ViewGroup.LayoutParams.WRAP_CONTENT
		val a = context?.obtainStyledAttributes(attrs, R.styleable.LSScoreListView)
		if (a != null) {
			mContentPadding =
					a.getDimensionPixelSize(8, mContentPadding)
			mMarkerPadding =
					a.getDimensionPixelSize(1, mMarkerPadding)
			markerSize =
					a.getDimensionPixelSize(0, markerSize)
			mScoreLeftMargin =
					a.getDimensionPixelSize(2, 0)
			mTextPadding =
					a.getDimensionPixelSize(6, 0)
			mTextSize =
					a.getDimensionPixelSize(3, mTextSize.toInt()).toFloat()
			mTextColorList =
					a.getColorStateList(5)
			// A plain colour is read only when no colour list is defined, so a list wins in
			// createScoreView.
			if (mTextColorList == null) {
				mTextColor =
						a.getColor(5, -1)
			}
			mScoreBackground =
					a.getResourceId(7, 0)

			// Releases the TypedArray, so it must come after every read above.
			a.recycle()
		}

		// Added first so the marker stays at index 0; updateScores relies on this when it removes
		// the old cells.
		mImageView = ImageView(context)
		addView(mImageView)
		mImageView!!.setImageResource(R.drawable.icon_tennis)
		mImageView!!.visibility =
				View.GONE
		// After addView the params come from this LinearLayout, so the margins and the marker size
		// (WRAP_CONTENT unless set) apply whenever the cast succeeds.
		val imageParams = mImageView!!.layoutParams as? LayoutParams
		if (imageParams != null) {
			imageParams.topMargin = mMarkerPadding
			imageParams.bottomMargin = mMarkerPadding
			imageParams.rightMargin = mMarkerPadding
			imageParams.width = markerSize
			imageParams.height = markerSize
		}
	}

	constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	/**
	 * With null scores, a single unselected cell for scoreFullTime is shown; otherwise each score
	 * gets a cell, and only the object identical (===) to scoreFullTime is selected.
	 */
	fun updateScores(scores: List<Score>?, scoreFullTime: Score, topGravity: Boolean, showMarker: Boolean) {
		// Removes every cell but keeps the marker at index 0.
		while (childCount > 1) {
			removeViewAt(childCount - 1)
		}

		mImageView!!.visibility = when {
			// The marker shows only when showMarker is true and scores is non-null and non-empty.
			if (showMarker) scores != null && scores.isNotEmpty() else false -> View.VISIBLE
			else -> View.GONE
		}
		val imageParams = mImageView!!.layoutParams as LayoutParams?
		imageParams?.gravity = if (topGravity) Gravity.TOP else Gravity.BOTTOM

		if (scores != null) {
			for (score in scores) {
				val view = createScoreView(score, score === scoreFullTime)
				// Cells other than the first get mScoreLeftMargin on their left; indexOf compares
				// with equals and returns the first match.
				if (scores.indexOf(score) != 0) {
					val params = LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
					params.setMargins(mScoreLeftMargin, 0, 0, 0)
					view.layoutParams = params
				}
				addView(view)
			}
		} else {
			val view = createScoreView(scoreFullTime)
			addView(view)
		}
	}

	fun setScoreDisplayStrategy(strategy: ScoreDisplayStrategy) {
		mStrategy = strategy
	}

	private fun createScoreView(score: Score, selected: Boolean = false): View {
		// Inflated without attaching, so updateScores can set params before adding the cell; the
		// tag carries the score's nid.
		val view = mInflater!!.inflate(R.layout.view_score_item, this, false)
		view.setPadding(mContentPadding, mContentPadding, mContentPadding, mContentPadding)
		view.tag = score.nid
		view.isSelected = selected
		if (mScoreBackground != 0) {
			view.setBackgroundResource(mScoreBackground)
		}

		var score1: String? = score.scoreTeam1
		var score2: String? = score.scoreTeam2
		// Strategy values override the raw team scores one side at a time; without a strategy the
		// raw strings are shown.
		if (mStrategy != null) {
			val scores = mStrategy?.prepareScore(score)
			score1 = if (scores?.first != null) scores.first else score1
			score2 = if (scores?.second != null) scores.second else score2
		}
		val textViewTeam1 = view.findViewById<TextView>(R.id.viewScoreTeam1View)
		val textViewTeam2 = view.findViewById<TextView>(R.id.viewScoreTeam2View)
		textViewTeam1.text = score1
		textViewTeam1.isSelected = selected
		textViewTeam2.text = score2
		textViewTeam2.isSelected = selected

		arrayOf(textViewTeam1, textViewTeam2).forEach {
			// A colour list takes precedence over the single colour so the selected state can
			// change the text colour.
			if (mTextColorList != null) {
				it.setTextColor(mTextColorList)
			} else {
				it.setTextColor(mTextColor)
			}
			it.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
			it.setTypeface(null, if (mTextBold) Typeface.BOLD else Typeface.NORMAL)
		}

		// Only the second team's text is pushed down, and only for a non-zero padding; the cast
		// expects the item layout to place it in a LinearLayout.
		if (mTextPadding != 0) {
			val layoutParams = textViewTeam2.layoutParams
			if (layoutParams != null) {
				val textLayoutParams =
					layoutParams as LinearLayout.LayoutParams
				textLayoutParams.topMargin = mTextPadding
			}
		}

		return view
	}
}
