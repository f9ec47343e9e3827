/*
 * Draws a match-progress bar for a sportradar SRMatch. update() works out the elapsed match time
 * in seconds and turns it into a pixels-per-second factor over a fixed total length. It then
 * places the progress bar, a marker point, and per-team event lines and icons. A one-second RxJava
 * interval started by update() advances the elapsed time on the main thread and redraws the bar
 * until the view is detached. Event lines share one frame, while icons go into one of two team
 * frames.
 */
package ru.talvinex.ui.common.view

import ag.sportradar.android.sdk.enums.SRConstEventTypes
import ag.sportradar.android.sdk.enums.SRConstSports
import ag.sportradar.android.sdk.models.SREvent
import ag.sportradar.android.sdk.models.SRMatch
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import ru.talvinex.LSApplication
import ru.talvinex.R
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class LSPlayerTimelineView : RelativeLayout {

    /**
     * Elapsed match time in seconds, set by update() and then advanced by one on each timer tick.
     */
    private var mCurrentTime: Long = 0
    private var mIsPaused: Boolean = false
    /**
     * Timeline width divided by total match length in seconds; e.g. 840 px over 5700 s (football
     * up to 95 minutes) gives about 0.147 px per second.
     */
    private var mTimeInPixel: Float = 0f
    private var mTimerSubscription: Subscription? = null
    /**
     * Computed once at inflation from the screen width, not from the view's measured width.
     */
    private var mTimeLineWidth: Int = 0

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Only this constructor inflates the layout, so the findViewById calls in update() rely on the
     * view being built through this path.
     */
    constructor(context: Context?, attrs: AttributeSet?) : this(context, attrs, 0) {
        if (context != null) {
            View.inflate(context, R.layout.view_player_timeline, this)
            setBackgroundColor(ContextCompat.getColor(context, R.color.player_pane_1))
            mTimeLineWidth = getTimeLineWidth()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels the interval so ticks no longer change layout params after the view leaves the
        // window.
        stopTimer()
    }

    fun update(stat: SRMatch) {
        val isFootball = stat.sport.sportId == SRConstSports.SPORT_SOCCER

        val matchTime = stat.matchTime
        if (matchTime != null) {
            // SECONDS is 60, so 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723 seconds.
            mCurrentTime = (matchTime.hours * SECONDS * SECONDS + matchTime.minutes * SECONDS + matchTime.seconds).toLong()
        } else if (stat.matchDate != null) {
            // Without a match clock, uses wall-clock seconds since the match date; if both are
            // null, the previous mCurrentTime is kept.
            mCurrentTime = (System.currentTimeMillis() - stat.matchDate.time) / 1000
        }
        // startTimer cancels any earlier subscription first, so repeated update() calls keep a
        // single interval running.
        startTimer()

        // Cleared before re-adding so repeated updates don't stack event lines or team icons.
        findViewById<FrameLayout>(R.id.playerTimelineEventTime).removeAllViews()
        findViewById<FrameLayout>(R.id.playerTimelineEvent1Team).removeAllViews()
        findViewById<FrameLayout>(R.id.playerTimelineEvent2Team).removeAllViews()
        val events = stat.events
        val timelineEvents = getTimeLineEvents(events)
        mIsPaused = isPaused(timelineEvents)

        // Must be set before showEvents and showTimeLine, which both multiply by it; the total is
        // picked from the current time, so a football scale shrinks once extra time is reached.
        mTimeInPixel = mTimeLineWidth.toFloat() / getAllTime(mCurrentTime, isFootball)

        if (timelineEvents.isNotEmpty()) {
            showEvents(timelineEvents, isFootball)
        }

        showTimeLine(mCurrentTime)
    }

    private fun isPaused(events: List<SREvent>): Boolean {
        if (events.isNotEmpty()) {

        }
        return false
    }

    private fun startTimer() {
        stopTimer()
        // Ticks are moved to the main thread because the handler edits layout params and requests
        // layout.
        mTimerSubscription = Observable.interval(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : Action1<Long?> {
            override fun call(tick: Long?) {
                if (!mIsPaused) {
                    // The bar only grows while mIsPaused is false; a paused match keeps its
                    // position until the next update().
                    mCurrentTime++
                    showTimeLine(mCurrentTime)
                }
            }

        })
    }

    private fun stopTimer() {
        if (mTimerSubscription != null) {
            mTimerSubscription!!.unsubscribe()
        }
    }

    /**
     * Screen width minus the text column and right margin dimensions; e.g. 1080 − 200 − 40 = 840
     * px.
     */
    private fun getTimeLineWidth(): Int {
        val res = context.resources
        return (res.displayMetrics.widthPixels - res.getDimension(R.dimen.timeline_player_text_width) - res.getDimension(R.dimen.timeline_player_right_margin)).toInt()
    }

    /**
     * Events with time −1 are dropped, since they cannot be placed on the bar.
     */
    private fun getTimeLineEvents(events: Set<SREvent>): List<SREvent> {
        val items = ArrayList<SREvent>()
        for (event in events) {
            if (event.time != -1) {
                items.add(event)
            }
        }
        return items
    }

    private fun showTimeLine(current: Long) {
        // e.g. 0.147 px/s × 3000 s ≈ 441 px: this becomes the bar width, and the point image is
        // shifted 3 dp left of it.
        val centerPoint = (mTimeInPixel * current).toInt()
        val llp = (findViewById<View>(R.id.playerTimeline1View).layoutParams as RelativeLayout.LayoutParams)
        llp.width = centerPoint
        val pointLlp = (findViewById<ImageView>(R.id.playerTimelinePoint).layoutParams as RelativeLayout.LayoutParams)
        pointLlp.leftMargin = centerPoint - (3 * context.resources.displayMetrics.density).toInt()
        // The params were changed in place, so a new layout is asked for to show them.
        requestLayout()
    }

    private fun showEvents(events: List<SREvent>, isFootball: Boolean) {
        val eventsShown = ArrayList<SREvent>()
        for (e in events) {
            // Only the card and score types listed in SUPPORTED get a line and an icon.
            if (SUPPORTED.contains(e.typeId)) {
                eventsShown.add(e)
            }
        }
        if (eventsShown.isNotEmpty()) {
            for (e in eventsShown) {
                // event time is in minutes
                val point = (mTimeInPixel * e.time * SECONDS).toInt()
                // If both team ids are null, the comparison is true and the event is drawn as team
                // 1.
                val isTeam1 = e.match?.team1?.teamId == e.team?.teamId
                val eventType = e.typeId
                when {
                    eventType == SRConstEventTypes.EVENTTYPE_YELLOW_CARD -> showEvent(point, isTeam1, R.drawable.player_yellow_card)
                    // The range takes every type id from red card through red card after second
                    // yellow, inclusive.
                    eventType in SRConstEventTypes.EVENTTYPE_RED_CARD..SRConstEventTypes.EVENTTYPE_RED_CARD_AFTER_SECOND_YELLOW -> showEvent(point, isTeam1, R.drawable.player_red_card)
                    else -> showEvent(point, isTeam1, if (isFootball) R.drawable.icon_football else R.drawable.icon_hockey)
                }
            }
        }
    }

    private fun showEvent(point: Int, isTeam1: Boolean, icon: Int) {
        val view = View(context)
        // The line colour marks the side: yellow for team 1, green for team 2.
        view.setBackgroundColor(if (isTeam1) EVENT_YELLOW else EVENT_GREEN)

        findViewById<FrameLayout>(R.id.playerTimelineEventTime).addView(view)
        // Layout params exist only after addView, so they are read after adding; the left margin
        // centres the line on point.
        val flp = view.layoutParams as FrameLayout.LayoutParams?
        if (flp != null) {
            flp.height = EVENT_LINE_HEIGHT
            flp.width = EVENT_LINE_WIDTH
            flp.leftMargin = point - EVENT_LINE_WIDTH / 2
        }

        // The drawable is loaded only for its intrinsic width, which centres the icon on point.
        val iconDrawable = ContextCompat.getDrawable(context, icon)
        val iconView = ImageView(context)
        iconView.setImageResource(icon)
        iconView.maxHeight = EVENT_ICON_MAX_HEIGHT
        iconView.maxWidth = EVENT_ICON_MAX_HEIGHT

        if (isTeam1) {
            findViewById<FrameLayout>(R.id.playerTimelineEvent1Team).addView(iconView)
        } else {
            findViewById<FrameLayout>(R.id.playerTimelineEvent2Team).addView(iconView)
        }

        val flpIcon = iconView.layoutParams as FrameLayout.LayoutParams?
        if (flpIcon != null) {
            // Team 1 icons sit at the bottom of their frame and team 2 icons at the top, so both
            // face the bar.
            flpIcon.gravity = if (isTeam1) Gravity.BOTTOM else Gravity.TOP
            flpIcon.height = ViewGroup.LayoutParams.WRAP_CONTENT
            flpIcon.width = ViewGroup.LayoutParams.WRAP_CONTENT
            flpIcon.leftMargin = point - iconDrawable.intrinsicWidth / 2
        }
    }

    // Total timeline length in seconds; football grows with extra time and penalties
    private fun getAllTime(currentTime: Long, isFootball: Boolean): Int {
        // For football, 95 minutes (5700 s) is used while within it, then 120 minutes, then 160;
        // e.g. 6000 s selects 7200 s. Other sports use a fixed 7200 s.
        return if (isFootball) {
            when {
                currentTime <= FOOTBALL_MATCH -> FOOTBALL_MATCH
                currentTime <= FOOTBALL_MATCH_ADDITIONAL -> FOOTBALL_MATCH_ADDITIONAL
                else -> FOOTBALL_MATCH_PENALTY
            }
        } else 120 * SECONDS
    }

    companion object {
        /**
         * Used as seconds per minute, and in update() also as minutes per hour.
         */
        private var SECONDS = 60
        private var FOOTBALL_MATCH = 95 * SECONDS
        private var FOOTBALL_MATCH_ADDITIONAL = 120 * SECONDS
        private var FOOTBALL_MATCH_PENALTY = 160 * SECONDS
        /**
         * Event types that showEvents draws; any other type is skipped.
         */
        private val SUPPORTED = arrayOf(SRConstEventTypes.EVENTTYPE_YELLOW_CARD,
                SRConstEventTypes.EVENTTYPE_RED_CARD,
                SRConstEventTypes.EVENTTYPE_RED_CARD_AFTER_SECOND_YELLOW,
                SRConstEventTypes.EVENTTYPE_SCORE_AFTER_NORMAL,
                SRConstEventTypes.EVENTTYPE_SCORE_AFTER_EXTRATIME,
                SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PENALTIES,
                SRConstEventTypes.EVENTTYPE_SCORE_CHANGED,
                SRConstEventTypes.EVENTTYPE_SCORE_IN_EXTRA_PERIOD_1,
                SRConstEventTypes.EVENTTYPE_SCORE_IN_EXTRA_PERIOD_2)
        /**
         * Read once when the companion loads, through the application instance rather than the
         * view's context.
         */
        private val EVENT_LINE_HEIGHT = LSApplication.getInstance().getResources().getDimension(R.dimen.timeline_player_line_height).toInt()
        private val EVENT_LINE_WIDTH = LSApplication.getInstance().getResources().getDimension(R.dimen.timeline_player_event_width).toInt()
        private val EVENT_YELLOW = ContextCompat.getColor(LSApplication.getInstance(), R.color.player_yellow)
        private val EVENT_RED = ContextCompat.getColor(LSApplication.getInstance(), R.color.player_red)
        private val EVENT_GREEN = ContextCompat.getColor(LSApplication.getInstance(), R.color.player_green)
        private val EVENT_ICON_MAX_HEIGHT = LSApplication.getInstance().getResources().getDimension(R.dimen.timeline_player_event_icon_height).toInt()
    }
}
