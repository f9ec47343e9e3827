package ru.talvinex.ui.event

import ag.sportradar.android.sdk.models.SRMatch
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.line.Event
import ru.talvinex.api.model.line.Score
import ru.talvinex.api.model.line.Type
import ru.talvinex.common.SlidingActivity
import ru.talvinex.helper.LSEventType
import ru.talvinex.srstatistic.LSEmblemCache
import ru.talvinex.srstatistic.LSSRContentInfo
import ru.talvinex.srstatistic.LSSRDataType
import ru.talvinex.ui.MainActivity
import ru.talvinex.ui.base.BaseFragment
import ru.talvinex.ui.common.view.LSEventTabLayout
import ru.talvinex.ui.common.view.LSScoreListView
import ru.talvinex.ui.event.srevent.SRBaseFragment
import ru.talvinex.ui.event.srevent.SRTeamTableFragment
import ru.talvinex.utils.MenuTintUtils
import ru.talvinex.utils.score.DefaultScoreDisplayStrategy
import ru.talvinex.utils.score.TennisScoreDisplayStrategy

/**
 * One event: its header (teams, score, time), its markets, and the statistics and video tabs.
 * A tab is offered once data of its kind has arrived; the active tab's page is shown above the
 * markets in portrait and beside them in landscape. The markets are filtered from the sliding
 * menu. The presenter reads the arguments made by getBundle.
 */
class EventFragment : BaseFragment<EventPresenter>(), EventView {

    companion object {
        /**
         * Fragment tag to use in the fragment manager.
         */
        const val FRAGMENT_TAG = "EventFragment"

        /**
         * Event nid.
         */
        const val ARG_ID = "arg_nid"

        /**
         * External (statistics) id of the event.
         */
        const val ARG_EXT_ID = "arg_ext_nid"

        /**
         * Event id.
         */
        const val ARG_E_ID = "arg_id"

        /**
         * Ordinal of the LSEventType.
         */
        const val ARG_ORDINAL = "arg_ordinal"

        /**
         * Id of the event's sport type.
         */
        const val ARG_SPORT_ID = "arg_sport_id"

        /**
         * Whether a line event waits for fresh data before its markets are shown.
         */
        private const val ARG_IS_RELOAD = "arg_is_reload"

        /**
         * Height of the statistics page per pixel of width in portrait (16:9).
         */
        const val PORT_RATIO = 0.5625f

        /**
         * Width of the statistics page per pixel of height in landscape on phones.
         */
        const val LAND_RATIO = 1.0f

        /**
         * Width of the statistics page per pixel of height in landscape on tablets.
         */
        const val LAND_RATIO_TABLET = 0.8f

        @JvmStatic
        fun newInstance(event: Event, eventType: LSEventType, isNeedReload: Boolean): EventFragment {
            return newInstance(getBundle(event, eventType, isNeedReload))
        }

        @JvmStatic
        fun newInstance(bundle: Bundle?): EventFragment {
            val fragment = EventFragment()
            fragment.arguments = bundle
            // Required for the event menu.
            fragment.setHasOptionsMenu(true)
            return fragment
        }

        /**
         * The sport id is stored only when the event has a sport type above it, and the external
         * id only when there is one; both then read back as -1.
         */
        @JvmStatic
        fun getBundle(event: Event, eventType: LSEventType, isNeedReload: Boolean): Bundle {
            val args = Bundle()
            event.getParent(Type::class.java)?.let { args.putLong(ARG_SPORT_ID, it.id) }
            if (event.extId != -1) {
                args.putInt(ARG_EXT_ID, event.extId)
            }
            args.putLong(ARG_E_ID, event.id)
            args.putString(ARG_ID, event.nid)
            args.putInt(ARG_ORDINAL, eventType.ordinal)
            args.putBoolean(ARG_IS_RELOAD, isNeedReload)
            return args
        }
    }

    private var eventType = LSEventType.Line
    private var blockAdapter: EventBlockAdapter? = null
    private var filterAdapter: EventFilterAdapter? = null

    /**
     * Set between the first showEvent of a line event opened for reloading and the next one.
     */
    private var awaitingReload = false

    /**
     * True once the presenter knows the event, so the menu may ask it about the event.
     */
    private var isEventReady = false

    /**
     * Content of the active statistics tab, null when none is active.
     */
    private var selectedContent: LSSRContentInfo? = null

    /**
     * Kinds of statistics data received so far; their tabs are shown.
     */
    private val receivedTypes = HashSet<LSSRDataType>()

    override fun createPresenter(): EventPresenter = EventPresenterImpl()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments
        if (args == null) {
            // Nothing to show: back to where the line was opened.
            activity?.supportFragmentManager?.popBackStack("ls_line_back_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return
        }

        eventType = LSEventType.fromOrdinal(args.getInt(ARG_ORDINAL))
        awaitingReload = eventType == LSEventType.Line && args.getBoolean(ARG_IS_RELOAD)

        setupActionBar()
        initFilterMenu()

        // A statistics page kept from an earlier view has lost its active tab, so it is dropped.
        childFragmentManager.findFragmentById(R.id.eventStatisticsContent)?.let {
            childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        selectedContent = null
        receivedTypes.clear()

        view.findViewById<LSEventTabLayout>(R.id.eventStatisticsTabs)!!
                .setOnTabClickListener { content: LSSRContentInfo? -> showStatisticContent(content) }

        // The statistics page is sized once the body has its measurements.
        val bodyView = view.findViewById<View>(R.id.eventBodyView)!!
        bodyView.viewTreeObserver.addOnGlobalLayoutListener(ViewCreatedLayoutListener(this, bodyView, this))

        presenter?.onViewCreated(args)
        isEventReady = true
    }

    override fun onDestroyView() {
        isEventReady = false
        blockAdapter = null
        filterAdapter = null
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val bodyView = view?.findViewById<View>(R.id.eventBodyView) ?: return
        bodyView.viewTreeObserver.addOnGlobalLayoutListener(ConfigurationChangedLayoutListener(this, bodyView, this))
        currentStatisticFragment()?.updateLayoutOnOrientationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (menu == null || inflater == null) return

        // Items of the host screen are replaced by the event's own.
        menu.clear()
        inflater.inflate(R.menu.menu_event, menu)
        context?.let { MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(it, R.color.color_primaryText)) }
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        val presenter = presenter
        if (menu == null || presenter == null || !isEventReady) return

        menu.findItem(R.id.menu_favorite)?.apply {
            isVisible = eventType != LSEventType.Vfl
            isChecked = presenter.isFavorite()
        }
        menu.findItem(R.id.menu_calendar)?.apply {
            isVisible = presenter.isLine()
            isChecked = presenter.isCalendar()
        }
        menu.findItem(R.id.menu_basket)?.let { item ->
            val (count, isEmpty) = presenter.getCartInfo()
            item.isEnabled = !isEmpty
            (item.actionView as? TextView)?.apply {
                isEnabled = !isEmpty
                text = count.toString()
                // The action view takes the taps, so they are passed on to the menu item.
                setOnClickListener { menu.performIdentifierAction(item.itemId, 0) }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return presenter?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }

    /**
     * Opens the coupon over this screen.
     */
    fun openCart() {
        presenter?.openCart()
    }

    /**
     * Sizes the statistics page; in landscape the markets go beside it, otherwise below it.
     */
    fun changeContentLayout(width: Int, height: Int, orientation: Int) {
        val root = view ?: return
        val bodyView = root.findViewById<View>(R.id.eventBodyView)!!

        val content = root.findViewById<View>(R.id.eventStatisticsContent)!!
        val contentParams = content.layoutParams as RelativeLayout.LayoutParams
        contentParams.width = if (bodyView.width > 0) Math.min(width, bodyView.width) else width
        contentParams.height = height
        content.layoutParams = contentParams

        val list = root.findViewById<View>(R.id.eventBlockListView)!!
        val listParams = list.layoutParams as RelativeLayout.LayoutParams
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            listParams.addRule(RelativeLayout.BELOW, 0)
            listParams.addRule(RelativeLayout.RIGHT_OF, R.id.eventStatisticsContent)
        } else {
            listParams.addRule(RelativeLayout.RIGHT_OF, 0)
            listParams.addRule(RelativeLayout.BELOW, R.id.eventStatisticsContent)
        }
        list.layoutParams = listParams
    }

    override fun showEvent(event: Event?, eventType: LSEventType, time: String?, hasVideo: Boolean) {
        this.eventType = eventType
        val root = view ?: return
        val progressView = root.findViewById<View>(R.id.eventProgressView)!!
        val emptyView = root.findViewById<View>(R.id.eventEmptyView)!!
        val listView = root.findViewById<ListView>(R.id.eventBlockListView)!!

        if (event == null) {
            // The line is not loaded yet; the update that loads it brings the event.
            awaitingReload = false
            progressView.setVisible(true)
            emptyView.setVisible(false)
            listView.visibility = View.INVISIBLE
            return
        }

        showHeader(root, event, time, hasVideo)

        val adapter = blockAdapter
        if (adapter == null) {
            val created = EventBlockAdapter(requireActivity(), R.layout.item_event, event.sortedBlocks, eventType)
            blockAdapter = created
            // Filter changes refresh the markets through the adapter's handler.
            filterAdapter?.setHandler(created.handler)
            listView.adapter = created
        } else {
            adapter.updateItems(event.sortedBlocks)
        }

        emptyView.setVisible(false)
        if (awaitingReload) {
            // The cached markets stay hidden until the update asked for on resume arrives.
            awaitingReload = false
            progressView.setVisible(true)
            listView.visibility = View.INVISIBLE
        } else {
            progressView.setVisible(false)
            // INVISIBLE, not GONE: the markets keep their place while betting is off.
            listView.visibility = if (event.isLiveEnabled) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun showEventDeleted() {
        val root = view ?: return
        awaitingReload = false
        blockAdapter?.clear()
        root.findViewById<View>(R.id.eventProgressView)!!.setVisible(false)
        root.findViewById<View>(R.id.eventScoreListView)!!.setVisible(false)
        root.findViewById<TextView>(R.id.eventCommentView)!!.text = null
        root.findViewById<TextView>(R.id.eventEmptyView)!!.apply {
            setText(R.string.event_deleted)
            setVisible(true)
        }
        activity?.invalidateOptionsMenu()
    }

    override fun onStatisticInitialized(tabs: List<LSSRContentInfo>) {
        val tabLayout = view?.findViewById<LSEventTabLayout>(R.id.eventStatisticsTabs) ?: return

        tabLayout.removeAllViews()
        for (info in tabs) {
            val tabView = tabLayout.addTab(tabLayout.newTab()
                    .setIcon(info.icon)
                    .setBackground(R.drawable.list_selector)
                    .setContent(info))
            // A tab is offered once data of its kind has arrived.
            tabView.setVisible(receivedTypes.contains(info.contentDataType))
        }

        // The active page stays if the new tabs still have it.
        val selected = selectedContent
        if (selected != null && tabs.contains(selected)) {
            tabLayout.findTab(selected.contentDataType)?.isActivated = true
        } else {
            showStatisticContent(null)
        }
        updateTabsVisibility(tabLayout)
    }

    override fun onStatisticReceived(type: LSSRDataType, srMatch: SRMatch?) {
        receivedTypes.add(type)
        view?.findViewById<LSEventTabLayout>(R.id.eventStatisticsTabs)?.let { tabLayout ->
            tabLayout.findTab(type)?.setVisible(true)
            updateTabsVisibility(tabLayout)
        }

        val fragment = currentStatisticFragment() ?: return
        when (type) {
            LSSRDataType.MatchData -> fragment.onUpdateMatchData(srMatch)
            LSSRDataType.StatisticData -> fragment.onUpdateStatisticsData(srMatch)
            LSSRDataType.LineupData -> fragment.onUpdateLineupsData(srMatch)
            LSSRDataType.TournamentData -> if (fragment is SRTeamTableFragment) updateTeamTable(fragment, srMatch)
            LSSRDataType.Video -> updateVideo(fragment)
        }
    }

    private fun setupActionBar() {
        val activity = activity as? AppCompatActivity ?: return
        val actionBar = activity.supportActionBar ?: return
        if (LSApplication.getInstance().isTablet) {
            if (activity is MainActivity) {
                activity.setContentHomeAsUpEnabled(true)
            } else {
                actionBar.setDisplayShowHomeEnabled(true)
                actionBar.setDisplayHomeAsUpEnabled(true)
            }
        } else {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setTitle(R.string.event_title)
            (activity as? MainActivity)?.setDrawerToggleEnabled(false)
        }
    }

    /**
     * Puts the market filter into the host's sliding menu.
     */
    private fun initFilterMenu() {
        val activity = activity ?: return
        val slidingMenu = (activity as? SlidingActivity)?.slidingMenu ?: return
        slidingMenu.setMenu(R.layout.layout_filter_menu)

        val adapter = EventFilterAdapter(activity)
        filterAdapter = adapter
        activity.findViewById<ListView>(R.id.filterMenuListView)?.let { listView ->
            listView.divider = null
            listView.adapter = adapter
        }
        activity.findViewById<View>(R.id.filterSelectAllBtn)?.setOnClickListener {
            presenter?.onFilterSelectAll()
            onFilterChanged()
        }
        activity.findViewById<View>(R.id.filterInvertAllBtn)?.setOnClickListener {
            presenter?.onFilterInvertAll()
            onFilterChanged()
        }
    }

    private fun onFilterChanged() {
        filterAdapter?.notifyDataSetChanged()
        blockAdapter?.handler?.sendEmptyMessage(EventBlockAdapter.MSG_UPDATE_BLOCK)
    }

    private fun showHeader(root: View, event: Event, time: String?, hasVideo: Boolean) {
        val team1View = root.findViewById<TextView>(R.id.eventTeam1View)!!
        val team2View = root.findViewById<TextView>(R.id.eventTeam2View)!!
        val team1Emblem = root.findViewById<ImageView>(R.id.eventTeam1EmblemView)!!
        val team2Emblem = root.findViewById<ImageView>(R.id.eventTeam2EmblemView)!!

        if (!event.hasSpecialBlock() && !event.hasSingleTeam()) {
            team1View.setSingleLine(true)
            team1View.text = event.team1
            team2View.text = event.team2
            team2View.setVisible(true)
            if (eventType != LSEventType.Vfl) {
                showEmblems(event, team1Emblem, team2Emblem)
            } else {
                team1Emblem.setVisible(false)
                team2Emblem.setVisible(false)
            }
        } else {
            // Special or single-team events have one name over two lines; a sub-topic is added
            // in brackets.
            team2View.setVisible(false)
            team1Emblem.setVisible(false)
            team2Emblem.setVisible(false)
            team1View.setSingleLine(false)
            team1View.maxLines = 2
            val subTopic = event.subTopic
            team1View.text = if (!subTopic.isNullOrEmpty())
                String.format("%1\$s (%2\$s)", event.team1, subTopic)
            else
                event.team1
        }

        showScores(root.findViewById<LSScoreListView>(R.id.eventScoreListView)!!, event)

        val timeView = root.findViewById<TextView>(R.id.eventTimeView)!!
        val commentView = root.findViewById<TextView>(R.id.eventCommentView)!!
        if (eventType == LSEventType.Live) {
            // Live events show the match time and the comment; the others only their date.
            timeView.text = time
            timeView.setVisible(true)
            commentView.gravity = Gravity.START
            commentView.text = event.comment
        } else {
            timeView.setVisible(false)
            commentView.gravity = Gravity.END
            commentView.text = time
        }

        root.findViewById<View>(R.id.eventLiveLabelView)!!.setVisible(eventType == LSEventType.Live && event.isLive)
        root.findViewById<View>(R.id.eventVideoMarkView)!!.setVisible(hasVideo)
    }

    /**
     * If only one team has an emblem, the other emblem is INVISIBLE so the names stay aligned;
     * with none, both are GONE.
     */
    private fun showEmblems(event: Event, team1Emblem: ImageView, team2Emblem: ImageView) {
        val cache = LSEmblemCache.getInstance()
        val hasEmblem1 = cache.containsImage(event.team1, false)
        val hasEmblem2 = cache.containsImage(event.team2, false)

        if (hasEmblem1) {
            team1Emblem.visibility = View.VISIBLE
            cache.loadImageForTeam(event.team1, false, team1Emblem)
        } else {
            team1Emblem.setImageBitmap(null)
            team1Emblem.visibility = if (hasEmblem2) View.INVISIBLE else View.GONE
        }

        if (hasEmblem2) {
            team2Emblem.visibility = View.VISIBLE
            cache.loadImageForTeam(event.team2, false, team2Emblem)
        } else {
            team2Emblem.setImageBitmap(null)
            team2Emblem.visibility = if (hasEmblem1) View.INVISIBLE else View.GONE
        }
    }

    private fun showScores(scoreView: LSScoreListView, event: Event) {
        // Basketball (sport type 25) shows its own set of periods.
        val scores: List<Score>? = if (event.getParent(Type::class.java)?.id == 25L)
            event.basketbollScores
        else
            event.scores

        if (scores.isNullOrEmpty()) {
            scoreView.setVisible(false)
            return
        }

        val isTennis = presenter?.getTeamsInfo()?.first ?: false
        scoreView.setScoreDisplayStrategy(if (isTennis) TennisScoreDisplayStrategy() else DefaultScoreDisplayStrategy())
        // Server -1 means none is known; 1 is the first team, marked at the top.
        val server = event.server
        scoreView.updateScores(scores, event.fullTimeScore ?: scores[0], server == 1, server != -1)
        scoreView.setVisible(true)
    }

    private fun updateTabsVisibility(tabLayout: LSEventTabLayout) {
        val hasTab = (0 until tabLayout.childCount).any { tabLayout.getChildAt(it).visibility == View.VISIBLE }
        tabLayout.setVisible(hasTab)
    }

    private fun currentStatisticFragment(): SRBaseFragment? {
        if (!isAdded) return null
        return childFragmentManager.findFragmentById(R.id.eventStatisticsContent) as? SRBaseFragment
    }

    /**
     * Shows the page of the activated tab, or hides the page when the tab was switched off.
     */
    private fun showStatisticContent(content: LSSRContentInfo?) {
        val root = view ?: return
        if (!isAdded) return

        selectedContent = content
        val container = root.findViewById<View>(R.id.eventStatisticsContent)!!
        val fragmentManager = childFragmentManager

        if (content == null) {
            fragmentManager.findFragmentById(R.id.eventStatisticsContent)?.let {
                fragmentManager.beginTransaction().remove(it).commitNowAllowingStateLoss()
            }
            container.setVisible(false)
            return
        }

        container.setVisible(true)
        val fragment = Fragment.instantiate(requireContext(), content.contentClass.name) as SRBaseFragment
        // Committed at once, so the page has its views when it gets its data below.
        fragmentManager.beginTransaction()
                .replace(R.id.eventStatisticsContent, fragment, content.contentClass.name)
                .commitNowAllowingStateLoss()
        pushStatistic(fragment)
    }

    /**
     * Gives a page everything known so far.
     */
    private fun pushStatistic(fragment: SRBaseFragment) {
        val match = presenter?.getMatch()
        if (fragment is SRTeamTableFragment) {
            updateTeamTable(fragment, match)
        } else {
            fragment.onUpdateMatchData(match)
            fragment.onUpdateStatisticsData(match)
            fragment.onUpdateLineupsData(match)
            updateVideo(fragment)
        }
    }

    /**
     * The team table shows the tennis ranking for tennis and the live table otherwise.
     */
    private fun updateTeamTable(fragment: SRBaseFragment, match: SRMatch?) {
        val (isTennis, liveTable, tennisTeams) = presenter?.getTeamsInfo() ?: return
        if (isTennis) {
            fragment.onUpdateTennisTournamentData(tennisTeams, match)
        } else {
            fragment.onUpdateTournamentData(liveTable, match)
        }
    }

    private fun updateVideo(fragment: SRBaseFragment) {
        val (info, id, nid) = presenter?.getVideoInfo() ?: return
        fragment.onUpdateVideo(info, id, nid)
    }
}
