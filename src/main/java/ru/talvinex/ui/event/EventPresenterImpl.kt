/*
 * Backs the screen for a single betting event: it reads the event's keys from the fragment
 * arguments, finds the Event in the current Live, Line or Vfl line, and pushes it and its
 * formatted time to the view. During onResume and onPause it listens for line-service broadcasts
 * and re-shows the event, or reports it deleted, whenever the line changes. During onStart and
 * onStop it looks up the SportRadar match, tracks it and its tournament, and fetches a video
 * stream. The SportRadar listener callbacks store the latest match or table data in fields, which
 * the view later reads back through getMatch, getVideoInfo and getTeamsInfo.
 */
package ru.talvinex.ui.event

import ag.sportradar.android.sdk.SRMatchManager
import ag.sportradar.android.sdk.SRSyncManager
import ag.sportradar.android.sdk.models.SREvent
import ag.sportradar.android.sdk.models.SRLiveTableItem
import ag.sportradar.android.sdk.models.SRMatch
import ag.sportradar.android.sdk.models.SRMatchTennis
import ag.sportradar.android.sdk.models.SRTeamTennis
import ag.sportradar.android.sdk.models.SRTournament
import ag.sportradar.android.sdk.models.SRTournamentTennis

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem

import com.cantrowitz.rxbroadcast.RxBroadcast

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

import javax.inject.Inject

import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.callback.LSSrVideoRequestCallback
import ru.talvinex.api.model.line.Event
import ru.talvinex.api.model.line.Line
import ru.talvinex.api.model.line.Topic
import ru.talvinex.cart.LSCartManagerBase
import ru.talvinex.common.SlidingActivity
import ru.talvinex.controller.configaration.GlobalConfiguration
import ru.talvinex.helper.LSCalendarHelper
import ru.talvinex.helper.LSCartManagerHelper
import ru.talvinex.helper.LSEventFilterHelper
import ru.talvinex.helper.LSEventType
import ru.talvinex.helper.LSFavoritesHelper
import ru.talvinex.srstatistic.LSSRContentInfo
import ru.talvinex.srstatistic.LSSRContentType
import ru.talvinex.srstatistic.LSSRDataType
import ru.talvinex.srstatistic.LSSRMatchDataListener
import ru.talvinex.srstatistic.LSSRStatistics
import ru.talvinex.srstatistic.LSSRTournamentDataListener
import ru.talvinex.tablet.TabletEventActivity
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment
import ru.talvinex.ui.base.BasePresenterImpl
import ru.talvinex.ui.coupon.CouponTabsFragment
import ru.talvinex.utils.LSTimeZoneUtils
import ru.talvinex.video.VideoInfo

import rx.Subscription

/**
 * Acts as the presenter and as the SportRadar match and tournament listener, so SDK callbacks land
 * directly in the fields below.
 */
class EventPresenterImpl : BasePresenterImpl<EventView>(), EventPresenter, LSSRMatchDataListener, LSSRTournamentDataListener {

    @Inject
    lateinit var statistics: LSSRStatistics

    @Inject
    lateinit var configuration: GlobalConfiguration

    /**
     * Holds the broadcast subscription created in onResume so that onPause can unsubscribe it; it
     * stays null for event types that register no receiver.
     */
    private var broadCastSubscription: Subscription? = null
    private lateinit var eventType: LSEventType
    private var hasVideo = false
    private var srMatchManager: SRMatchManager? = null
    /**
     * Set in onStop and cleared in onStart, so a match lookup that finishes after the screen has
     * stopped does not start tracking.
     */
    private var isStopped = false
    /**
     * Latest match delivered by SDK callbacks; getMatch prefers it over srMatch, and a null
     * callback value makes getMatch fall back to srMatch.
     */
    private var srUpdatedMatch: SRMatch? = null
    private var srMatch: SRMatch? = null
    private var srVideoInfo: VideoInfo? = null
    private val srContentType = LSSRContentType()
    private var isTennis = false

    private var srTournament: SRTournament? = null
    /**
     * Live table rows, cleared and refilled by liveTableReceived; getTeamsInfo hands out this same
     * list instance.
     */
    private val srOtherTournament = ArrayList<SRLiveTableItem>()
    /**
     * Tennis ranking teams, cleared and refilled by the ranking callback in startTracking;
     * getTeamsInfo also exposes this list directly.
     */
    private val srTennisTournament = ArrayList<SRTeamTennis>()

    /**
     * Extra filter terms, one per sibling event under the same Topic; built in onViewCreated and
     * appended to the line filter in onResume.
     */
    private var allEventsFilter = ""

    private lateinit var dateFormat: SimpleDateFormat
    /**
     * Key used to look up the SportRadar match; -1 when the argument is missing.
     */
    private var extID = -1
    private lateinit var id: String
    private lateinit var nid: String
    private var sportId = -1L

    /**
     * Injection runs at construction so that statistics and configuration are set before any
     * lifecycle method reads them.
     */
    init {
        LSApplication.getInstance().appComponent.inject(this)
    }

    /**
     * Must run before onStart and onResume, because they rely on eventType, nid, id and sportId
     * being set here.
     */
    override fun onViewCreated(args: Bundle) {
        sportId = args.getLong(EventFragment.ARG_SPORT_ID, -1L)
        nid = args.getString(EventFragment.ARG_ID)
        extID = args.getInt(EventFragment.ARG_EXT_ID, -1)
        id = args.getLong(EventFragment.ARG_E_ID).toString()
        eventType = LSEventType.fromOrdinal(args.getInt(EventFragment.ARG_ORDINAL))

        isTennis = statistics.isTennisType(sportId)

        // Live events use a different time pattern from the other types; dateFormat is reused by
        // every formatEventTime call.
        val idFormat = when (eventType) {
            LSEventType.Live -> R.string.event_live_format
            else -> R.string.event_line_format
        }

        dateFormat = SimpleDateFormat(context.getString(idFormat), Locale.getDefault())

        val currentEvent = getCurrentEvent()

        if (currentEvent != null) {
            // Only Line events collect siblings; for example, with Topic children whose nids are
            // a, b and c and current nid b, the filter becomes "&filter=a_0&filter=c_0".
            if (eventType == LSEventType.Line) {
                allEventsFilter = ""

                (currentEvent.getParent() as? Topic?)
                        ?.children
                        ?.filter { !nid.equals(it.nid) }
                        ?.forEach { ttl ->
                            allEventsFilter += "&filter=${ttl.nid}_0"
                        }
            }
        }

        // The view is shown even when currentEvent is null; hasVideo is cached so that later
        // re-shows in handleBroadcast pass the same flag.
        hasVideo = statistics.hasVideoStream(id)
        view?.showEvent(currentEvent, eventType, formatEventTime(currentEvent), hasVideo)
    }

    override fun onStart() {
        super.onStart()
        isStopped = false

        // Runs on every start, so returning to the screen looks the match up again and
        // re-registers tracking that onStop ended.
        requestStatistics()
    }

    override fun onResume() {
        super.onResume()

        // Each branch listens for both the updated and the failed action, so handleBroadcast runs
        // whether the refresh worked or not. Vfl gets no filter and so no subscription.
        val intentFilter = when (eventType) {
            LSEventType.Live -> {
                IntentFilter("ru.talvinex.lsliveservice.line.updated").apply {
                    addAction("ru.talvinex.lsliveservice.line.updated.failed")
                }
            }
            LSEventType.Line -> {
                IntentFilter("ru.talvinex.lslineservice.line.updated").apply {
                    addAction("ru.talvinex.lslineservice.line.updated.failed")
                }.also {
                    // For Line, the filter is this event's nid, its siblings, and the cart,
                    // favorite and calendar filters, so the refresh covers every event those
                    // features show. An update is then requested right away.
                    LSAppHelper.setIsUpdateOnly(true)
                    LSAppHelper.setLineFilter(
                            "filter=$nid" +
                                    allEventsFilter +
                                    LSCartManagerHelper.getCart(LSEventType.Line).filter +
                                    LSFavoritesHelper.getFavoriteFilter() +
                                    LSCalendarHelper.getInstance().calendarFilter
                    )

                    requestLineUpdate(eventType)
                }
            }
            else -> null
        }

        // Both broadcast outcomes go to handleBroadcast; errors from the stream are only printed.
        intentFilter?.let {
            broadCastSubscription =
                    RxBroadcast.fromBroadcast(context, it)
                            .subscribe(
                                    { handleBroadcast() },
                                    { error -> error.printStackTrace() }
                            )
        }
    }

    override fun onPause() {
        super.onPause()

        // Undoes the Line-only global settings made in onResume, so other screens do not inherit
        // this screen's filter.
        if (eventType == LSEventType.Line) {
            LSAppHelper.setIsUpdateOnly(false)
            LSAppHelper.resetLineFilter()
        }

        broadCastSubscription?.let {
            if (!it.isUnsubscribed) it.unsubscribe()
        }
    }

    override fun onStop() {
        super.onStop()
        isStopped = true

        // Stops the match manager and tournament listener started in startTracking; isStopped also
        // blocks a pending lookup from starting them again.
        srMatchManager?.stopTrackingMatch()
        srTournament?.removeTournamentListener(this)

    }

    /**
     * Every branch except home returns true even when there is no current event; home is handled
     * only inside TabletEventActivity and otherwise falls through to false.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val activity = activity

        item?.let {
            when (item.itemId) {
                android.R.id.home -> {
                    if (activity is TabletEventActivity) {
                        activity.finish()
                        return true
                    }
                }
                R.id.menu_basket -> {
                    // On phones the cart replaces the main container; on tablets it opens as a
                    // dialog.
                    if (!isTablet) {
                        openCart()
                    } else {
                        TabletBasketTabDialogFragment.showInstance(activity, activity.supportFragmentManager)
                    }

                    return true
                }

                R.id.menu_favorite -> {
                    val currentEvent = getCurrentEvent()
                    if (currentEvent != null) {
                        // Toggles the favorite state, then invalidates the menu so it is rebuilt
                        // and shows the new state.
                        if (LSFavoritesHelper.isFavorite(currentEvent)) {
                            LSFavoritesHelper.removeFromFavorites(currentEvent)
                        } else {
                            LSFavoritesHelper.addToFavorites(currentEvent, eventType == LSEventType.Live)
                        }

                        activity.invalidateOptionsMenu()
                    }

                    return true
                }

                R.id.menu_calendar -> {
                    val currentEvent = getCurrentEvent()
                    if (currentEvent != null) {
                        val calendarHelper = LSCalendarHelper.getInstance()
                        // Toggles the calendar entry the same way as favorites; adding needs the
                        // activity, removing does not.
                        if (!calendarHelper.isCalendarEvent(currentEvent)) {
                            calendarHelper.addToCalendar(currentEvent, activity)
                        } else {
                            calendarHelper.removeFromCalendar(currentEvent)
                        }

                        activity.invalidateOptionsMenu()
                    }

                    return true
                }

                // Opens or closes the sliding filter menu when the host activity is a
                // SlidingActivity, and does nothing otherwise.
                R.id.menu_line_filter -> {
                    (activity as? SlidingActivity)?.slidingMenu?.toggle()

                    return true
                }
            }
        }

        return false
    }

    /**
     * Returns false when the event is no longer in the current line.
     */
    override fun isFavorite(): Boolean {
        val currentEvent = getCurrentEvent()
        return if (currentEvent != null) {
            LSFavoritesHelper.isFavorite(currentEvent)
        } else {
            false
        }
    }

    override fun isCalendar(): Boolean {
        val currentEvent = getCurrentEvent()
        return if (currentEvent != null) {
            LSCalendarHelper.getInstance().isCalendarEvent(currentEvent)
        } else {
            false
        }
    }

    override fun isLine(): Boolean {
        return eventType == LSEventType.Line
    }

    /**
     * Returns the item count and emptiness of the cart for this screen's event type; the cart is
     * cast to LSCartManagerBase to read these.
     */
    override fun getCartInfo(): Pair<Int, Boolean> {
        val cart = LSCartManagerHelper.getCart(eventType) as LSCartManagerBase
        return Pair(cart.cartCount, cart.isCartEmpty)
    }

    /**
     * Adds the cart to the back stack so Back returns to the event; commitAllowingStateLoss lets
     * the commit go ahead after the state has been saved.
     */
    override fun openCart() {
        val fm = activity.supportFragmentManager
        fm.beginTransaction()
                .replace(
                        R.id.mainContainer,
                        CouponTabsFragment.newInstance(eventType, true),
                        CouponTabsFragment.TAG
                )
                .addToBackStack(null)
                .commitAllowingStateLoss()
    }

    override fun onFilterSelectAll() {
        LSEventFilterHelper.selectAll()
    }

    override fun onFilterInvertAll() {
        LSEventFilterHelper.invertAll()
    }

    /**
     * Prefers the latest callback match, so the view sees live updates once they start and the
     * initially synced match before that.
     */
    override fun getMatch(): SRMatch? {
        return srUpdatedMatch ?: srMatch
    }

    /**
     * Stays null until requestVideo receives a non-null VideoInfo; the event ids are returned
     * alongside it.
     */
    override fun getVideoInfo(): Triple<VideoInfo, String, String>? {
        if (srVideoInfo == null) return null

        return Triple(srVideoInfo!!, id, nid)
    }

    /**
     * Returns the live field lists, not copies, so callers see later refills.
     */
    override fun getTeamsInfo(): Triple<Boolean, ArrayList<SRLiveTableItem>, ArrayList<SRTeamTennis>> {
        return Triple(isTennis, srOtherTournament, srTennisTournament)
    }

    /**
     * Chooses one data type: events win over lineups; a match that has neither notifies nothing,
     * and a null match clears srUpdatedMatch.
     */
    override fun matchEventsReceived(match: SRMatch?, code: Int) {
        srUpdatedMatch = match

        srUpdatedMatch?.let {
            if (!it.events.isNullOrEmpty()) {
                view?.onStatisticReceived(LSSRDataType.MatchData, it)
            } else if (it.hasLineups()) {
                view?.onStatisticReceived(LSSRDataType.LineupData, it)
            }
        }
    }

    /**
     * Only stores the match; the view is not notified for incremental event updates.
     */
    override fun matchEventsUpdateReceived(match: SRMatch?, updatedEvent: MutableList<SREvent>?, code: Int) {
        srUpdatedMatch = match
    }

    override fun matchStatisticsReceived(match: SRMatch?, code: Int) {
        srUpdatedMatch = match

        srUpdatedMatch?.let { view?.onStatisticReceived(LSSRDataType.StatisticData, it) }
    }

    /**
     * Handled like a full events delivery, so the same events-then-lineups choice applies.
     */
    override fun matchUpdateReceived(match: SRMatch?, code: Int) {
        matchEventsReceived(match, code)
    }

    override fun matchLineupsReceived(match: SRMatch?, code: Int) {
        srUpdatedMatch = match

        srUpdatedMatch?.let {
            // Notifies only when both home and away lineups are present.
            if (it.homeLineup != null && srUpdatedMatch?.awayLineup != null) {
                (getMatch())?.let { match ->
                    view?.onStatisticReceived(LSSRDataType.LineupData, match)
                }
            }
        }
    }

    /**
     * This variant also refreshes lineups; an empty list clears the stored table and sends
     * nothing, and a null list leaves it untouched.
     */
    override fun liveTableReceived(tournament: SRTournament?, items: MutableList<SRLiveTableItem>?) {
        items?.let {
            srOtherTournament.clear()
            if (it.isNotEmpty()) {
                srOtherTournament.addAll(it)

                (getMatch())?.let { match ->
                    view?.onStatisticReceived(LSSRDataType.TournamentData, match)
                    view?.onStatisticReceived(LSSRDataType.LineupData, match)
                }
            }
        }
    }

    /**
     * Same as the two-argument variant except that only TournamentData is sent.
     */
    override fun liveTableReceived(tournament: SRTournament?, items: MutableList<SRLiveTableItem>?, code: Int) {
        items?.let {
            srOtherTournament.clear()
            if (it.isNotEmpty()) {
                srOtherTournament.addAll(it)

                (getMatch())?.let { match ->
                    view?.onStatisticReceived(LSSRDataType.TournamentData, match)
                }
            }
        }
    }

    /**
     * Helpers
     */

    private fun requestStatistics() {
        // Three outcomes: if statistics are enabled and supported, the match is looked up; if not
        // but a video exists, tabs are shown at once and the video is fetched; otherwise nothing
        // happens.
        val isSupported = srContentType.isSupportedType(sportId)
        val tabs = srContentType.getTabsForType(sportId)

        if (needShow() and isSupported) {
            // When a match is found, tabs are shown immediately, so requestVideo gets null. When
            // no match is found, the tabs are passed on and appear only if video actually arrives.
            findStatistic(extID) { m ->
                if (isStopped) return@findStatistic
                if (m != null) {
                    // The match is synced through SRSyncManager before tracking starts, and
                    // srMatch keeps the synced result.
                    srMatch = SRSyncManager.sync(m)
                    srMatch?.let { startTracking(it) }

                    view?.onStatisticInitialized(tabs)

                    requestVideo(null)

                } else if (statistics.hasVideoStream(id)) {
                    requestVideo(tabs)
                }
            }

        } else if (statistics.hasVideoStream(id)) {
            view?.onStatisticInitialized(tabs)

            requestVideo(null)
        }
    }

    /**
     * A null tabs argument means the tabs were already shown; errors are ignored, leaving
     * srVideoInfo unchanged.
     */
    private fun requestVideo(tabs: MutableList<LSSRContentInfo>?) {
        statistics.requestVideoStream(id, object : LSSrVideoRequestCallback {
            override fun onComplete(srVideoInfo: VideoInfo?) {
                this@EventPresenterImpl.srVideoInfo = srVideoInfo

                // The view is told about video only for a non-null result; getMatch may still be
                // null here when no match was found.
                if (this@EventPresenterImpl.srVideoInfo != null) {
                    if (tabs != null) {
                        view?.onStatisticInitialized(tabs)
                    }

                    view?.onStatisticReceived(LSSRDataType.Video, getMatch())
                }
            }

            override fun onError(error: String) {}
        })
    }

    /**
     * Configuration switches decide whether statistics are shown for Live and Line; the else
     * branch, Vfl, never shows them.
     */
    private fun needShow(): Boolean {
        return when (eventType) {
            LSEventType.Live -> configuration.liveLivescore
            LSEventType.Line -> configuration.prematchLivescore
            else -> false
        }
    }

    /**
     * Uses the cached match when there is one; otherwise it requests it, and body then runs
     * asynchronously and may receive null.
     */
    private fun findStatistic(extId: Int, body: (m: SRMatch?) -> Unit) {
        val match = statistics.getMatch(extId)

        if (match != null) {
            body.invoke(match)
            return
        }

        statistics.requestMatch(extId, object : LSSRStatistics.LSSRMatchListener {
            override fun onSuccessMatch(m: SRMatch?) {
                body.invoke(m)
            }
        })
    }

    /**
     * Refreshes the cart and menu first, then re-reads the event, because the broadcast may mean
     * the line was replaced.
     */
    private fun handleBroadcast() {
        LSCartManagerHelper.forceUpdate(activity)
        activity.invalidateOptionsMenu()

        val currentLine: Line? = getLine(eventType)

        // A line update is requested only when there is no line or no view to show the result
        currentLine?.let { line ->
            (line.getItemByNid(nid) as? Event)?.let { currentEvent ->
                view?.showEvent(currentEvent, eventType, formatEventTime(currentEvent), hasVideo)
            } ?: view?.showEventDeleted()
        } ?: requestLineUpdate(eventType)
    }

    /**
     * The when has no else, so the compiler requires Vfl, Live and Line to be all the event types.
     */
    private fun getLine(eventType: LSEventType): Line? {
        return when (eventType) {
            LSEventType.Vfl -> LSAppHelper.getVflLine()
            LSEventType.Live -> LSAppHelper.getCurrentLive()
            LSEventType.Line -> LSAppHelper.getCurrentLine()
        }
    }

    /**
     * Returns null when the line is missing, the nid is not in it, or the item found is not an
     * Event.
     */
    private fun getCurrentEvent(): Event? {
        val currentLine: Line? = getLine(eventType)
        return currentLine?.getItemByNid(nid) as? Event?
    }

    /**
     * Asks the matching line service to refresh; its result comes back through the broadcasts
     * subscribed in onResume. Vfl has no service to ask.
     */
    private fun requestLineUpdate(eventType: LSEventType) {
        when (eventType) {
            LSEventType.Live -> {
                context.sendBroadcast(Intent("ru.talvinex.lsliveservice.line.need.update"))
            }
            LSEventType.Line -> {
                context.sendBroadcast(Intent("ru.talvinex.lslineservice.line.need.update"))
            }
            else -> {
            }
        }
    }

    /**
     * A Live event that is in play and has a non-empty matchTime shows that string; every other
     * case shows finBetDate formatted with dateFormat.
     */
    private fun formatEventTime(event: Event?): String? {
        if (event == null) {
            return null
        }
        return when (eventType) {
            LSEventType.Live -> {
                val matchTime = event.matchTime
                if (event.isLive && !matchTime.isNullOrEmpty())
                    matchTime
                else
                    LSTimeZoneUtils.format(dateFormat, event.finBetDate)
            }
            else -> {
                LSTimeZoneUtils.format(dateFormat, event.finBetDate)
            }
        }
    }

    /**
     * Tennis rankings are requested only when the match and its tournament have tennis types; the
     * teams fill srTennisTournament and the view is sent TournamentData.
     */
    private fun startTracking(m: SRMatch) {
        if (statistics.isTennisType(sportId)) {

            if (m is SRMatchTennis && m.tournament is SRTournamentTennis) {
                val tennisTournament = m.tournament as SRTournamentTennis

                statistics.requestTennisRanking(tennisTournament.gender.id,
                        tennisTournament.type.id,
                        object : LSSRStatistics.LSSRTennisRankingListener {
                            override fun onSuccessRanking(aTeams: MutableList<SRTeamTennis>) {
                                srTennisTournament.clear()
                                srTennisTournament.addAll(aTeams)
                                view?.onStatisticReceived(LSSRDataType.TournamentData, m)
                            }
                        })
            }
        }

        // Only Line events track the tournament; the listener registered here is removed in
        // onStop.
        if (eventType == LSEventType.Line) {
            statistics.requestTournament(m.tournamentId, object : LSSRStatistics.LSSRTournamentListener {
                override fun onSuccess(tournament: SRTournament?) {
                    srTournament = tournament
                    if (srTournament != null) {

                        srTournament?.addTournamentListener(this@EventPresenterImpl)

                        // Extra data is loaded only when the tournament has a live table, which
                        // then leads to the liveTableReceived callbacks.
                        var bettingPrior = -1

                        if (srTournament?.hasLiveTable() == true) {
                            bettingPrior = 1
                        }

                        if (bettingPrior != -1) {
                            srTournament?.loadAdditionalData(bettingPrior)
                        }
                    }
                }
            })
        }

        // Creating the manager with this presenter as listener starts the match callbacks; it is
        // kept so that onStop can stop tracking.
        srMatchManager = SRMatchManager(m.matchId, this, true, context, statistics.configuration)

    }
}
