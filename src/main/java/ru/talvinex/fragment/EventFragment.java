/*
 * Shows one betting event (live, line or VFL) as a list of bet blocks under a header with team
 * names, emblems, scores and time, with optional bet radar statistics tabs between the header and
 * the list. newInstance or getBundle packs the event's ids into arguments. onViewCreated reads
 * them, and initEventControls looks the event up by nid in the data set that LSAppHelper holds for
 * its type. While resumed, mReceiver turns line-update broadcasts into MSG_UPDATE_EVENT on
 * mHandler, and mStaticHandler re-reads the event and refreshes the header and blocks, clears the
 * screen, or leaves. Bet radar match and tournament callbacks store the newest data, forward it to
 * the selected tab fragment and reveal tabs whose data arrived. onResume and onPause pair receiver
 * registration, line filters and bet radar subscriptions.
 */
package ru.talvinex.fragment;

import ag.sportradar.android.sdk.SRMatchManager;
import ag.sportradar.android.sdk.SRSyncManager;
import ag.sportradar.android.sdk.helper.SRFixtureStructure;
import ag.sportradar.android.sdk.interfaces.ISRMatchListener;
import ag.sportradar.android.sdk.interfaces.ISRTournamentListener;
import ag.sportradar.android.sdk.models.SRCupRoster;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SRException;
import ag.sportradar.android.sdk.models.SRLiveTableItem;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRMatchTennis;
import ag.sportradar.android.sdk.models.SRPlayerTeamSeason;
import ag.sportradar.android.sdk.models.SRSeason;
import ag.sportradar.android.sdk.models.SRTeamTennis;
import ag.sportradar.android.sdk.models.SRTournament;
import ag.sportradar.android.sdk.models.SRTournamentTennis;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSSrVideoRequestCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.common.SlidingActivity;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventFilterHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.srstatistic.LSSRContentInfo;
import ru.talvinex.srstatistic.LSSRContentType;
import ru.talvinex.srstatistic.LSSRDataType;
import ru.talvinex.srstatistic.LSSRStatistics;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.ui.event.EventBlockAdapter;
import ru.talvinex.ui.event.EventFilterAdapter;
import ru.talvinex.ui.event.srevent.SRBaseFragment;
import ru.talvinex.ui.event.srevent.SRTeamTableFragment;
import ru.talvinex.utils.LSTimeZoneUtils;
import ru.talvinex.utils.MenuTintUtils;
import ru.talvinex.utils.Pair;
import ru.talvinex.video.VideoInfo;

/**
 * Class contains information about single event.
 */
public class EventFragment extends ListFragment implements ISRMatchListener, ISRTournamentListener {

    /**
     * Fragment tag to use in fragment manager.
     */
    public final static String FRAGMENT_TAG = EventFragment.class.getSimpleName();

    /**
     * Argument to store event nid.
     */
    public static final String ARG_ID = "arg_nid";

    /**
     * Arguments to store event extern nid.
     */
    private static final String ARG_EXT_ID = "arg_ext_nid";

    /**
     * Argument to store event id.
     */
    private static final String ARG_E_ID = "arg_id";

    /**
     * Argument to store event type ordinal.
     */
    public static final String ARG_ORDINAL = "arg_ordinal";

    /**
     * Argument to store sport id.
     */
    private static final String ARG_SPORT_ID = "arg_sport_id";

    /**
     * Argument to store information about event reload.
     */
    private static final String ARG_IS_RELOAD = "arg_is_reload";

    /**
     * Hidden tab tag.
     */
    private static final String TAG_HIDDEN_TAB = "tag_hidden_tab";
    /**
     * Message for handle received data from line.
     */
    private static final int MSG_UPDATE_EVENT = 0x1001;
    /**
     * Event nid.
     */
    private String mNid;
    /**
     * Event extern nid.
     */
    private int mExtID = -1;
    /**
     * Event id.
     */
    private long mId;
    /**
     * Sport id.
     */
    private long mSportId = -1;
    /**
     * String for get all available event options.
     */
    private String mAllEventsFilter = "";
    /**
     * Handler for update data in list.
     */
    private Handler mHandler;
    /**
     * Adapter.
     */
    private EventBlockAdapter mAdapter;
    /**
     * Adapter for the sliding filter menu list, created in initFilterMenu. Once initEventControls
     * finds the event, it receives the block adapter's handler, so filter changes refresh the bet
     * blocks.
     */
    private EventFilterAdapter mFilterAdapter;
    /**
     * Type of event.
     */
    private LSEventType mEventType;
    /**
     * Formatter for event date.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * View for display event time.
     */
    private TextView mTimeView;
    /**
     * View for display event comment.
     */
    private TextView mCommentView;
    /**
     * Layout to display event score.
     */
    private LinearLayout mScoresContainer;
    /**
     * Inflater.
     */
    private LayoutInflater mInflater;
    /**
     * Image view to display server.
     */
    private ImageView mServerView;
    /**
     * Size of image for server.
     */
    private int mServerViewSize;
    /**
     * Margin for elements of score layout.
     */
    private int mScoreLeftMargin;
    /**
     * Whether the scores are hidden.
     */
    private boolean mIsScoreHide = false;
    /**
     * Progress bar for display downloading data for live event.
     */
    private View mEventProgressView;
    /**
     * Tennis match.
     */
    private boolean mIsTennis;
    /**
     * Latest live table rows from liveTableReceived. Each callback replaces the list wholesale and
     * onPause empties it. It is passed to a SRTeamTableFragment tab when the sport is not tennis.
     */
    private final List<SRLiveTableItem> mUpdatedTournament = new ArrayList<>();
    /**
     * Content height for bet radar info.
     */
    private int mSrContentHeight = 0;
    /**
     * Tabhost for tabs contain bet radar fragments.
     */
    private TabHost mTabHost;
    /**
     * Tennis ranking rows from requestTennisRanking, replaced on every response. The team table
     * tab receives this list instead of mUpdatedTournament when mIsTennis is set.
     */
    private final List<SRTeamTennis> mTennisTeams = new ArrayList<>();
    /**
     * Video stream info.
     */
    private VideoInfo mStreamInfo = null;
    /**
     * View for contains bet radar fragment .
     */
    private View mSrContent;
    /**
     * View for prevent scrolling to contain while content at the top.
     */
    private View mSrHeader;
    /**
     * Set in onResume when mReceiver is registered for the current event type and cleared at the
     * end of onPause. It keeps onPause from unregistering a receiver that was never registered,
     * for example when the fragment was not added or the type matched no branch.
     */
    private boolean mReceiverRegistered = false;
    /**
     * Answers, per sport id, whether bet radar content is supported and which tabs it has
     * (fragment class, title, data type). updateBetRadarTabs builds tabs in this list's order, and
     * onLSSRDataReceived finds a tab by its position in the same list, so the two depend on one
     * ordering.
     */
    private final LSSRContentType mSRContentType = new LSSRContentType();
    /**
     * Application-wide statistics component, taken from the app component when the fragment is
     * constructed. It serves the match, tournament, tennis ranking and video stream requests used
     * below.
     */
    private final LSSRStatistics mStatistics = LSApplication.getInstance().getAppComponent().getStatistics();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context context, @NonNull Intent intent) {
            // Each of the six update and update-failed actions (live, line, VFL) triggers the same
            // refresh. Only the two actions registered in onResume for the current event type can
            // actually arrive here.
            if ("ru.talvinex.lsliveservice.line.updated".equals(intent.getAction())
                    || "ru.talvinex.lslineservice.line.updated".equals(intent.getAction())
                    || "ru.talvinex.lsliveservice.line.updated.failed".equals(intent.getAction())
                    || "ru.talvinex.lslineservice.line.updated.failed".equals(intent.getAction())
                    || "ru.talvinex.lsvflservice.line.updated".equals(intent.getAction())
                    || "ru.talvinex.lsvflservice.line.updated.failed".equals(intent.getAction())) {
                // The refresh itself runs later in mStaticHandler through this message, not inside
                // onReceive.
                mHandler.sendEmptyMessage(MSG_UPDATE_EVENT);
            }
        }
    };
    /**
     * Called by TabManager after every tab selection. For a real tab it reveals the spacer header
     * and content area at mSrContentHeight. It then scrolls to the top, records the tab's
     * fragment, and 200 ms later pushes the current data to that fragment.
     */
    private final OnTabChangeListener mListener = new OnTabChangeListener() {
        @Override
        public void onTabChanged(int aIdx, SRBaseFragment aSelectedFragment) {
            // The last index always belongs to the hidden tab that addFakeTab appends, and it
            // means "no statistics shown". Example: three real tabs give getTabCount() 4, and
            // index 3 is the hidden one, so nothing is revealed for it.
            if (aIdx != mTabManager.getTabCount() - 1) {
                if (mSrHeader.getVisibility() != View.VISIBLE) {
                    mSrHeader.setVisibility(View.VISIBLE);
                    // The spacer header reserves room in the list under the overlaid mSrContent.
                    // Giving both the same mSrContentHeight keeps the list rows starting below the
                    // statistics content.
                    AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mSrHeader.getLayoutParams();
                    if (lp != null) {
                        lp.height = mSrContentHeight;
                        mSrHeader.requestLayout();
                    }
                    mSrContent.setVisibility(View.VISIBLE);
                }
            }
            // Jumping to the first row makes the spacer fully visible, which is the state the
            // onScroll handler in updateBetRadarTabs measures the content height against.
            getListView().setSelectionFromTop(0, 0);

            mSelectedFragment = aSelectedFragment;
            // TabManager commits its fragment transaction with commitAllowingStateLoss, which runs
            // asynchronously. The 200 ms post lets the new fragment attach before it is handed
            // data. aIdx is checked again inside because the runnable only captured it.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // getMatchData prefers the match delivered by the latest callback and falls
                    // back to the match loaded when tabs were set up.
                    final SRMatch match = getMatchData();
                    if (aIdx != mTabManager.getTabCount() - 1) {
                        if (mSelectedFragment != null) {
                            // A team table tab receives tournament rows, or tennis rankings when
                            // mIsTennis is set. Every other tab receives the match, statistics,
                            // lineups and video stream info in one go.
                            if (!(mSelectedFragment instanceof SRTeamTableFragment)) {
                                mSelectedFragment.onUpdateMatchData(match);
                                mSelectedFragment.onUpdateStatisticsData(match);
                                mSelectedFragment.onUpdateLineupsData(match);
                                // The event id is turned into a string by concatenating it with an
                                // empty literal, matching how it is passed to the statistics video
                                // requests.
                                mSelectedFragment.onUpdateVideo(mStreamInfo, "" + mId, mNid);
                            } else {
                                if (!mIsTennis) {
                                    mSelectedFragment.onUpdateTournamentData(
                                            mUpdatedTournament, match);
                                } else {
                                    mSelectedFragment.onUpdateTennisTournamentData(mTennisTeams, match);
                                }
                            }
                        }
                    }
                }
            }, 200);
        }
    };
    /**
     * Fragment in SRTab for receiving data.
     */
    private SRBaseFragment mSelectedFragment;
    /**
     * ImageView for type emblem.
     */
    private ImageView mTeam1Emblem;
    /**
     * ImageView for type emblem.
     */
    private ImageView mTeam2Emblem;
    /**
     * Bet radar match.
     */
    private SRMatch mSrMatch;
    /**
     * Bet radar update listener.
     */
    private SRMatchManager mSrMatchManager;
    /**
     * Bet radar tournament.
     */
    private SRTournament mSrTournament;
    /**
     * Bet radar tab manager.
     */
    private TabManager mTabManager;
    /**
     * Bet radar new match.
     */
    private SRMatch mUpdatedMatch;
    private Map<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> mSpecs;
    /**
     * Handler.
     */
    private final DPStaticHandler mStaticHandler = new DPStaticHandler() {
        // Acts only on MSG_UPDATE_EVENT and only while the fragment is added, since it uses the
        // activity and views. It refreshes the cart and menu, looks the event up by mNid in the
        // data set for mEventType, then refreshes in place, rebuilds controls, or clears the
        // screen.
        @Override
        public void handleMessage(Message msg) {
            if (MSG_UPDATE_EVENT == msg.what && isAdded()) {
                Ttl aEvent = null;
                // The basket menu items read cart counts, so the cart is refreshed before
                // invalidateOptionsMenu rebuilds the menu from it.
                LSCartManagerHelper.forceUpdate(getActivity());
                getActivity().invalidateOptionsMenu();

                if (mEventType == LSEventType.Live) {
                    // When no live data set is loaded yet, a need-update broadcast asks for one.
                    // aEvent stays null on this pass, so it ends in clearEvent until new data
                    // arrive.
                    if (LSAppHelper.getCurrentLive() != null) {
                        aEvent = LSAppHelper.getCurrentLive().getItemByNid(mNid);
                    } else {
                        EventFragment.this.getActivity().sendBroadcast(
                                new Intent("ru.talvinex.lsliveservice.line.need.update"));
                    }
                } else if (mEventType == LSEventType.Line) {
                    if (LSAppHelper.getCurrentLine() != null) {
                        aEvent = LSAppHelper.getCurrentLine().getItemByNid(mNid);
                    } else {
                        EventFragment.this.getActivity().sendBroadcast(
                                new Intent("ru.talvinex.lslineservice.line.need.update"));
                    }
                } else if (mEventType == LSEventType.Vfl) {
                    // For VFL the fragment pops itself off the back stack when there is no VFL
                    // data, when the event is no longer in it, or when its parent Topic reports
                    // isBroadcasting. In the broadcasting case aEvent is still set, so the refresh
                    // below runs as well.
                    if (LSAppHelper.getVflLine() != null) {
                        if (LSAppHelper.getVflLine().getItemByNid(mNid) != null) {
                            aEvent = LSAppHelper.getVflLine().getItemByNid(mNid);
                            if (aEvent != null && aEvent.getParent() != null
                                    && ((Topic) aEvent.getParent()).isBroadcasting()) {
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    } else {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }

                // Three outcomes follow. An Event with mAdapter already built is refreshed in
                // place. A found item with no adapter yet, or one that is not an Event, goes to
                // initEventControls. Nothing found clears the screen and shows the deleted label.
                if (aEvent != null && aEvent instanceof Event && mAdapter != null) {
                    final Event event = (Event) aEvent;
                    // A null list adapter here means initEventControls held it back for a
                    // reloading non-live event. The first successful update hides the progress
                    // view and attaches mAdapter.
                    if (getListAdapter() == null) {
                        mEventProgressView.setVisibility(View.GONE);
                        setListAdapter(mAdapter);
                    }

                    if (mEventType == LSEventType.Live) {
                        mCommentView.setText(event.getComment());
                        // Live events show the running match time while live and when it is
                        // non-empty; otherwise they show the final bet date formatted with
                        // mDateFormat.
                        mTimeView.setText(event.isLive() && !TextUtils.isEmpty(event.getMatchTime()) ? event.getMatchTime()
                                : LSTimeZoneUtils.format(mDateFormat, event.getFinBetDate()));
                    } else {
                        mCommentView.setText(LSTimeZoneUtils.format(mDateFormat, event.getFinBetDate()));
                    }
                    updateHeader(event);
                    // updateHeader recreates every score view as visible, so the user's collapsed
                    // state is applied again right after.
                    hideHeader(mIsScoreHide);

                    // When live betting is disabled the list becomes INVISIBLE rather than GONE,
                    // so it keeps its layout space.
                    getListView().setVisibility(event.isLiveEnabled() ? View.VISIBLE : View.INVISIBLE);
                    // The adapter's item list is replaced first. The handler message then makes
                    // EventBlockAdapter apply the new blocks.
                    mAdapter.updateItems(event.getSortedBlocks());
                    // Notify the adapter that the blocks have changed
                    mAdapter.getHandler().sendEmptyMessage(EventBlockAdapter.MSG_UPDATE_BLOCK);
                } else if ((aEvent != null)) {
                    // Reached when the item exists but mAdapter is still null, for example after
                    // onViewCreated skipped setup because no data set was loaded yet, or when the
                    // item is not an Event. Reload is passed as false here.
                    initEventControls(getView(), false, mSportId);
                } else {
                    // The event has vanished from the current data set.
                    clearEvent();
                    ((TextView) getView().findViewById(R.id.layout_empty_labelView)).
                            setText(R.string.event_deleted);
                }
            }
        }
    };

    /**
     * Create new EventFragment.
     *
     * @param aEvent          topic to display.
     * @param aIsNeedReload   need to reload event data.
     * @param aEventType      type of event.
     * @return fragment.
     */
    public static EventFragment newInstance(final Event aEvent, final LSEventType aEventType,
                                            boolean aIsNeedReload) {
        // The sport id is stored only when the event has a parent Type, and the extern id only
        // when it is not -1. Readers treat a missing key as -1 for both. ARG_ORDINAL holds the
        // enum ordinal, which onViewCreated decodes with LSEventType.fromOrdinal.
        final Bundle arg = new Bundle();

        final Ttl type = aEvent.getParent(Type.class);
        if (type != null) {
            arg.putLong(EventFragment.ARG_SPORT_ID, type.getId());
        }
        if (aEvent.getExtId() != -1) {
            arg.putInt(EventFragment.ARG_EXT_ID, aEvent.getExtId());
        }

        arg.putLong(EventFragment.ARG_E_ID, aEvent.getId());
        arg.putString(EventFragment.ARG_ID, aEvent.getNid());
        arg.putInt(EventFragment.ARG_ORDINAL, aEventType.ordinal());
        arg.putBoolean(ARG_IS_RELOAD, aIsNeedReload);

        final EventFragment fragment = new EventFragment();
        fragment.setArguments(arg);
        // setHasOptionsMenu makes the host call onCreateOptionsMenu and onOptionsItemSelected on
        // this fragment.
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    /**
     * Create new EventFragment.
     *
     * @return fragment.
     */
    public static EventFragment newInstance(final Bundle aBundle) {
        // Expects a bundle in the shape getBundle builds. With a null bundle, onViewCreated pops
        // the line back stack instead of showing anything.
        final EventFragment fragment = new EventFragment();
        fragment.setArguments(aBundle);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    /**
     * Create Bundle contain information for create new EventFragment.
     *
     * @param aEvent        topic to display.
     * @param aIsNeedReload need to reload topic data.
     * @param aEventType    type of event.
     * @return Bundle.
     */
    public static Bundle getBundle(final Event aEvent, final LSEventType aEventType, boolean aIsNeedReload) {
        // Builds the same keys and optional entries as newInstance(Event, LSEventType, boolean),
        // for callers that need the arguments without a fragment, such as passing them on to
        // another screen.
        final Bundle arg = new Bundle();

        final Ttl type = aEvent.getParent(Type.class);
        if (type != null) {
            arg.putLong(EventFragment.ARG_SPORT_ID, type.getId());
        }
        if (aEvent.getExtId() != -1) {
            arg.putInt(EventFragment.ARG_EXT_ID, aEvent.getExtId());
        }
        arg.putLong(EventFragment.ARG_E_ID, aEvent.getId());
        arg.putString(EventFragment.ARG_ID, aEvent.getNid());
        arg.putInt(EventFragment.ARG_ORDINAL, aEventType.ordinal());
        arg.putBoolean(ARG_IS_RELOAD, aIsNeedReload);

        return arg;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only views and sizes are cached here. Which event to show is unknown until onViewCreated
        // reads the arguments.
        final View root = inflater.inflate(R.layout.layout_event, container, false);

        if (root != null) {
            // Find the views
            mScoresContainer = (LinearLayout) root.findViewById(R.id.eventScoresViewContainer);

            // 5 dp converted to pixels; for example density 2.0 gives 10 px. updateHeader uses it
            // as the left margin between score columns.
            mScoreLeftMargin = (int) (5 * getResources().getDisplayMetrics().density);

            mTimeView = (TextView) root.findViewById(R.id.eventTimeView);
            mCommentView = (TextView) root.findViewById(R.id.eventCommentView);
            mInflater = inflater;

            mServerView = (ImageView) root.findViewById(R.id.eventScoreImageView);

            mEventProgressView = root.findViewById(R.id.eventProgressContainer);

            // getDimension returns pixels as a float, and the cast truncates it. The value sizes
            // the square server icon in updateHeader.
            mServerViewSize = (int) getResources().getDimension(R.dimen.score_image_size);
            mSrContent = root.findViewById(R.id.realtabcontent);
            // The statistics area starts hidden. It only becomes visible when a real bet radar tab
            // is selected.
            mSrContent.setVisibility(View.GONE);

            mTeam1Emblem = (ImageView) root.findViewById(R.id.eventTeam1EmblemView);
            mTeam2Emblem = (ImageView) root.findViewById(R.id.eventTeam2EmblemView);
        }
        return root;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Create handler
        mHandler = DPStaticHandlerFactory.create(mStaticHandler);
        // The filter menu must exist before initEventControls, because that method hands
        // mAdapter's handler to mFilterAdapter. mHandler is created just before it, since
        // initEventControls and the receiver both post to it.
        initFilterMenu();

        // Assumes the host is an AppCompatActivity. On phones it also assumes MainActivity, to
        // disable the drawer toggle so the up arrow can show.
        final ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // On tablets inside MainActivity, the activity's own content up button is used. Tablet
            // hosts of other types, such as TabletEventActivity, enable the action bar's up button
            // directly.
            if (LSApplication.getInstance().isTablet()) {
                if (getActivity() instanceof MainActivity) {
                    // Show home button
                    ((MainActivity) getActivity()).setContentHomeAsUpEnabled(true);
                } else {
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                // Show home button
                ab.setDisplayShowHomeEnabled(true);
                ab.setDisplayHomeAsUpEnabled(true);
                // Show title
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(R.string.event_title);
                ((MainActivity) getActivity()).setDrawerToggleEnabled(false);
            }
        }

        // Init event from arguments
        final Bundle args = getArguments();
        if (args != null) {
            // Missing sport and extern ids read as -1 and a missing event id as 0. The extern id
            // selects the bet radar match, and the event id selects the video stream.
            mSportId = args.getLong(ARG_SPORT_ID, -1);

            mNid = args.getString(ARG_ID);
            mExtID = args.getInt(ARG_EXT_ID, -1);
            mId = args.getLong(ARG_E_ID);
            mEventType = LSEventType.fromOrdinal(args.getInt(ARG_ORDINAL));

            // Live events use the live date pattern; line and VFL events share the line pattern.
            // It is formatted in the default locale.
            mDateFormat = new SimpleDateFormat(
                    LSApplication.getInstance().getString(mEventType == LSEventType.Live ? R.string.event_live_format : R.string.event_line_format),
                    Locale.getDefault());

            // When the data set for this type is not loaded yet, setup is skipped here. The first
            // MSG_UPDATE_EVENT that finds the event builds the controls, because mAdapter is still
            // null then.
            if (hasEvents()) {
                initEventControls(view, args.getBoolean(ARG_IS_RELOAD), mSportId);
            }
        } else {
            // With no arguments there is nothing to show, so everything up to and including the
            // "ls_line_back_stack" entry is popped.
            getActivity().getSupportFragmentManager().popBackStack(
                    "ls_line_back_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        getListView().setBackgroundColor(Color.WHITE);
    }

    /**
     * Replaces the main container with the line coupon tabs and keeps this screen on the back
     * stack. commitAllowingStateLoss lets it run even after the activity has saved its state.
     */
    public void openCart() {
        getFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, CouponTabsFragment.newInstance(LSEventType.Line, true), "tag_baskettabsfragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Init event screen controls and show data.
     *
     * @param view        View.
     * @param aIsReload   need to reload event data.
     * @param aSportID    sport id.
     */
    private void initEventControls(View view, final boolean aIsReload, final long aSportID) {
        final ListView listView = getListView();
        // A one-shot layout listener measures the list once it has been laid out, because its
        // height is still zero at this point.
        ViewTreeObserver vto = listView.getViewTreeObserver();
        if (vto.isAlive()) {

            // register an observer
            vto.addOnGlobalLayoutListener((new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // make sure we don't get deprecation warnings
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // The statistics area takes 70% of the list's measured height; for example a
                    // 1000 px list gives 700 px. The listener removes itself first, so it only
                    // runs on this one layout pass.
                    mSrContentHeight = (int) (listView.getHeight() * 0.7);
                }
            }));
        }

        // mIsTennis is set before the tabs are built, so tab updates pick the tennis data path.
        mIsTennis = mStatistics.isTennisType(aSportID);

        // The bet radar spacer header is added before the event lookup. On the first call mAdapter
        // is still null, so the header can go straight onto the list.
        initBetRadarTabs(view, aSportID);
        final Event event = getEvent(mNid);

        // Live events put the comment on the left next to the match time. Line and VFL events use
        // the comment view for the right-aligned date.
        mCommentView.setGravity(mEventType == LSEventType.Live ? Gravity.LEFT : Gravity.RIGHT);
        if (event != null) {
            view.findViewById(R.id.eventHeaderView).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(@NonNull View aView) {
                    // Tapping the header toggles every score column except the first; see
                    // hideHeader.
                    mIsScoreHide = !mIsScoreHide;

                    hideHeader(mIsScoreHide);
                }
            });

            // For line events, adds a term "&filter=<nid>_0" for every sibling event in the same
            // Topic; onResume appends these to the line filter. Example: siblings "a" and "b" give
            // "&filter=a_0&filter=b_0". The field is appended to, not reset, on each call.
            if (mEventType == LSEventType.Line) {
                Collection<Event> events = ((Topic) event.getParent()).getChildren();
                for (Event e : events) {
                    if (!mNid.equals(e.getNid())) {
                        mAllEventsFilter += "&filter=" + e.getNid() + "_0";
                    }
                }
            }

            // Events with two teams show both names and, except for VFL, team emblems from
            // LSEmblemCache.
            if (!event.hasSpecialBlock() && !event.hasSingleTeam()) {
                ((TextView) view.findViewById(R.id.eventTeam1View)).setText(event.getTeam1());
                ((TextView) view.findViewById(R.id.eventTeam2View)).setText(event.getTeam2());

                // If either team has a cached emblem, the side without one becomes INVISIBLE so
                // the names stay aligned. If neither has one, both are GONE. Example: only team 2
                // has an emblem, so team 1 ends INVISIBLE and team 2 VISIBLE.
                boolean team1Emblem = false;
                if (mEventType != LSEventType.Vfl) {
                    if (LSEmblemCache.getInstance().containsImage(event.getTeam1(), false)) {
                        team1Emblem = true;
                        mTeam1Emblem.setVisibility(View.VISIBLE);
                        LSEmblemCache.getInstance().loadImageForTeam(event.getTeam1(), false, mTeam1Emblem);
                    } else {
                        mTeam1Emblem.setVisibility(View.GONE);
                        mTeam1Emblem.setImageBitmap(null);
                    }
                    if (LSEmblemCache.getInstance().containsImage(event.getTeam2(), false)) {
                        if (!team1Emblem) {
                            mTeam1Emblem.setImageBitmap(null);
                            mTeam1Emblem.setVisibility(View.INVISIBLE);
                        }
                        mTeam2Emblem.setVisibility(View.VISIBLE);
                        LSEmblemCache.getInstance().loadImageForTeam(event.getTeam2(), false, mTeam2Emblem);
                    } else {
                        mTeam2Emblem.setImageBitmap(null);
                        if (team1Emblem) {
                            mTeam2Emblem.setVisibility(View.INVISIBLE);
                        } else {
                            mTeam2Emblem.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // Special-block or single-team events show one title with multiple lines and hide
                // the team 2 view. The sub topic is added in parentheses when present. Otherwise
                // the title is fixed at two lines with 2 dp of extra line spacing.
                view.findViewById(R.id.eventTeam2View).setVisibility(View.GONE);
                TextView team1View = ((TextView) view.findViewById(R.id.eventTeam1View));
                team1View.setSingleLine(false);

                if (!TextUtils.isEmpty(event.getSubTopic())) {
                    team1View.setText(String.format("%1$s (%2$s)", event.getTeam1(), event.getSubTopic()));
                } else {
                    team1View.setLines(2);
                    team1View.setMaxLines(2);
                    team1View.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                            2, getResources().getDisplayMetrics()), 1);
                    team1View.setText(event.getTeam1());
                }
            }

            // Same text rules as the update handler. Non-live events hide the time view, because
            // their date is in the comment view.
            if (mEventType == LSEventType.Live) {
                mCommentView.setText(event.getComment());
                mTimeView.setText(event.isLive() && !TextUtils.isEmpty(event.getMatchTime()) ? event.getMatchTime()
                        : LSTimeZoneUtils.format(mDateFormat, event.getFinBetDate()));
            } else {
                mCommentView.setText(LSTimeZoneUtils.format(mDateFormat, event.getFinBetDate()));
                mTimeView.setVisibility(View.GONE);
            }

            // The "live" label appears only for live-type events that report isLive.
            view.findViewById(R.id.eventLiveLabelView).setVisibility(
                    mEventType == LSEventType.Live && event.isLive() ? View.VISIBLE : View.GONE);

            final ImageButton btnFavorite = (ImageButton) view.findViewById(R.id.eventFavoriteBtn);
            if (btnFavorite != null) {
                // VFL events have no favorites button.
                if (mEventType != LSEventType.Vfl) {
                    btnFavorite.setSelected(LSFavoritesHelper.isFavorite(event));
                    btnFavorite.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View aView) {
                            // The button's selected state is flipped first and then decides the
                            // action: add to favorites (flagged live when the type is Live) or
                            // remove.
                            aView.setSelected(!aView.isSelected());

                            if (aView.isSelected()) {
                                LSFavoritesHelper.addToFavorites(event,
                                        mEventType == LSEventType.Live);
                            } else {
                                LSFavoritesHelper.removeFromFavorites(event);
                            }
                        }
                    });
                } else {
                    btnFavorite.setVisibility(View.GONE);
                }
            }

            final ImageView btnCalendar = (ImageView) view.findViewById(R.id.eventCalendarBtn);
            if (btnCalendar != null) {
                // Only line events can be added to the calendar. The selected state is flipped
                // first and then decides between add and remove.
                if (mEventType == LSEventType.Line) {
                    btnCalendar.setVisibility(View.VISIBLE);

                    btnCalendar.setSelected(LSCalendarHelper.getInstance().isCalendarEvent(event));
                    btnCalendar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(@NonNull View aView) {
                            aView.setSelected(!aView.isSelected());

                            if (aView.isSelected()) {
                                LSCalendarHelper.getInstance().addToCalendar(event, getActivity());
                            } else {
                                LSCalendarHelper.getInstance().removeFromCalendar(event);
                            }
                        }
                    });
                } else {
                    btnCalendar.setVisibility(View.GONE);
                }
            }

            updateHeader(event);

            // A new adapter is built on every call from the event's sorted blocks.
            // MSG_UPDATE_EVENT later feeds it new block lists.
            mAdapter = new EventBlockAdapter(getActivity(),
                    R.layout.item_event, event.getSortedBlocks(), mEventType);
            if (mEventType == LSEventType.Vfl) {
                setListAdapter(mAdapter);
            } else {
                // VFL attaches the adapter at once. A reloading line event shows the progress view
                // and leaves the list without an adapter until the first update brings fresh data.
                // Everything else attaches immediately and hides the list when live betting is
                // disabled.
                if (mEventType != LSEventType.Live && aIsReload) {
                    mEventProgressView.setVisibility(View.VISIBLE);
                    setListAdapter(null);
                } else {
                    setListAdapter(mAdapter);
                    getListView().setVisibility(event.isLiveEnabled() ? View.VISIBLE : View.INVISIBLE);
                }
            }
            // Filter menu actions post to the same handler the block adapter uses for its own
            // updates.
            mFilterAdapter.setHandler(mAdapter.getHandler());
        } else {
            // The event is missing from the loaded data set, so the line back stack is unwound.
            getFragmentManager().popBackStack("ls_line_back_stack", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation, the statistics height is recomputed on the next layout from the list's
        // new height, and the spacer and content follow it.
        final ListView listView = getListView();
        ViewTreeObserver vto = listView.getViewTreeObserver();
        if (vto.isAlive()) {

            // register an observer
            vto.addOnGlobalLayoutListener((new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // make sure we don't get deprecation warnings
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        listView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    mSrContentHeight = (int) (listView.getHeight() * 0.7);
                    if (mTabHost != null) {

                        // A real tab is showing: the spacer and content are resized, the list
                        // returns to the top, and the selected fragment adapts its own layout. On
                        // the hidden tab, only the content frame is resized and it stays hidden.
                        if (mTabHost.getCurrentTab() != mTabManager.getTabCount() - 1) {

                            AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mSrHeader.getLayoutParams();
                            if (lp != null) {
                                lp.height = mSrContentHeight;
                                mSrHeader.requestLayout();
                            }
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSrContent.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.height = mSrContentHeight;
                                mSrContent.requestLayout();
                            }
                            listView.setSelectionFromTop(0, 0);

                            if (mSelectedFragment != null) {
                                mSelectedFragment.updateLayoutOnOrientationChanged(newConfig);
                            }
                        } else {
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSrContent.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.height = mSrContentHeight;
                                mSrContent.requestLayout();
                            }
                            mSrContent.setVisibility(View.GONE);
                        }
                    }
                }
            }));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isAdded()) {
            // Live registers mReceiver with the activity for the two live actions.
            if (mEventType == LSEventType.Live) {
                IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
                intentFilter.addAction("ru.talvinex.lsliveservice.line.updated.failed");

                getActivity().registerReceiver(mReceiver, intentFilter);
                mReceiverRegistered = true;
            } else if (mEventType == LSEventType.Line) {
                // Line switches the line service to update-only mode, sets a filter for this
                // screen, registers for line actions, and requests an update at once. onPause
                // undoes the mode and the filter.
                LSAppHelper.setIsUpdateOnly(true);
                // The filter combines this event, its siblings, and the cart, favorites and
                // calendar filters. Example: nid "123", one sibling "124" and empty other parts
                // give "filter=123&filter=124_0".
                LSAppHelper.setLineFilter("filter=" + mNid + mAllEventsFilter
                        + LSCartManagerHelper.getCart(LSEventType.Line).getFilter()
                        + LSFavoritesHelper.getFavoriteFilter() + LSCalendarHelper.getInstance().getCalendarFilter());

                IntentFilter intentFilter = new IntentFilter("ru.talvinex.lslineservice.line.updated");
                intentFilter.addAction("ru.talvinex.lslineservice.line.updated.failed");

                getActivity().registerReceiver(mReceiver, intentFilter);
                mReceiverRegistered = true;
                getActivity().sendBroadcast(new Intent("ru.talvinex.lslineservice.line.need.update"));
            } else if (mEventType == LSEventType.Vfl) {
                // VFL narrows the VFL line to this event plus the VFL cart. Its receiver is
                // registered with LocalBroadcastManager, so onPause must unregister it through the
                // same manager.
                LSAppHelper.setVflLineFilter("filter=" + mNid + LSCartManagerHelper.getCart(LSEventType.Vfl).getFilter());

                IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsvflservice.line.updated");
                intentFilter.addAction("ru.talvinex.lsvflservice.line.updated.failed");
                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, intentFilter);
                // The need-update request goes out as an activity broadcast right after
                // registration, so fresh data are asked for without waiting.
                getActivity().sendBroadcast(new Intent("ru.talvinex.lsvflservice.line.need.update"));
                mReceiverRegistered = true;
            }
            // onPause stopped the bet radar subscriptions of a tracked match; they start again.
            if (mSrMatch != null && mSrMatchManager == null) {
                subscribe();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Table rows are dropped while paused. liveTableReceived fills them again after onResume
        // subscribes.
        mUpdatedTournament.clear();

        // Line mode returns to full, unfiltered updates for other screens.
        if (mEventType == LSEventType.Line) {
            LSAppHelper.setIsUpdateOnly(false);
            LSAppHelper.resetLineFilter();
        }
        // Unregistering uses the same mechanism as registering: the activity for live and line,
        // LocalBroadcastManager for VFL.
        if (mEventType != LSEventType.Vfl) {
            if (mReceiverRegistered) {
                getActivity().unregisterReceiver(mReceiver);
            }
        } else {
            LSAppHelper.resetVflLineFilter();
            if (mReceiverRegistered) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
            }
        }

        // Stops bet radar match tracking and tournament callbacks while paused; onResume starts them again.
        unsubscribe();
        // Reset last, so the next onResume registers afresh.
        mReceiverRegistered = false;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // When the menu has a live basket item, its action view shows the live cart count and is
        // disabled while the live cart is empty.
        final MenuItem itemBasket = menu.findItem(R.id.menu_live_basket);
        if (itemBasket != null) {
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            final TextView view = (TextView) itemBasket.getActionView();
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            view.setText(String.format("%d", LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));

            // Clicks on the action view are forwarded as a menu action, so they still reach
            // onOptionsItemSelected.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing first leaves only the items from menu_filter in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_filter, menu);

        // The line basket shows the line cart count; concatenating with "" turns the number into
        // text.
        final MenuItem itemBasket = menu.findItem(R.id.menu_basket);

        if (itemBasket != null) {
            itemBasket.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Line).isCartEmpty());
            final TextView view = (TextView) itemBasket.getActionView();
            view.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Line).isCartEmpty());
            view.setText(LSCartManagerHelper.getCart(LSEventType.Line).getCartCount() + "");

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.performIdentifierAction(itemBasket.getItemId(), 0);
                }
            });
        }
        // All menu icons are tinted with the primary text color.
        MenuTintUtils.INSTANCE.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true when an item is handled. The home item returns false outside
        // TabletEventActivity, so the host activity handles the up action.
        boolean result = true;

        final FragmentActivity activity = getActivity();

        switch (item.getItemId()) {
            case android.R.id.home:
                if (activity instanceof TabletEventActivity) {
                    activity.finish();
                } else {
                    result = false;
                }
                break;
            // Phones open the coupon tabs in the main container; tablets show the basket as a
            // dialog.
            case R.id.menu_basket:
                if (!LSApplication.getInstance().isTablet()) {
                    openCart();
                } else {
                    TabletBasketTabDialogFragment.showInstance(getActivity(), getFragmentManager());
                }
                break;
            // Assumes the host is a SlidingActivity and opens or closes its filter menu.
            case R.id.menu_line_filter:
                ((SlidingActivity) activity).getSlidingMenu().toggle();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Getter for event nid
     *
     * @return nid
     */
    public String getNid() {
        return mNid;
    }

    /**
     * Getter for updated match
     *
     * @return - sr match
     */
    public SRMatch getMatchData() {
        // Returns the match from the newest bet radar callback when there is one, otherwise the
        // match loaded in initBetRadarTabs. The result may be null when neither exists.
        return mUpdatedMatch != null ? mUpdatedMatch : mSrMatch;
    }

    /**
     * Init operation on filter menu.
     */
    private void initFilterMenu() {

        // Puts the filter layout into the host's sliding menu and binds mFilterAdapter to its
        // list. The select-all and invert buttons change the global LSEventFilterHelper state and
        // then refresh both the filter list and the blocks. Those click handlers use mAdapter,
        // which exists only once initEventControls has found the event.
        final SlidingActivity activity = (SlidingActivity) getActivity();
        if (activity != null) {
            activity.getSlidingMenu().setMenu(R.layout.layout_filter_menu);
            mFilterAdapter = new EventFilterAdapter(getActivity());
            final Activity hostActivity = (Activity) activity;
            final ListView listView = (ListView) hostActivity.findViewById(R.id.filterMenuListView);
            if (listView != null) {
                listView.setDivider(null);
                listView.setAdapter(mFilterAdapter);
            }

            final View selectAll = hostActivity.findViewById(R.id.filterSelectAllBtn);
            selectAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(@NonNull View aView) {
                    LSEventFilterHelper.selectAll();
                    mAdapter.getHandler().sendEmptyMessage(EventBlockAdapter.MSG_UPDATE_BLOCK);
                    mFilterAdapter.notifyDataSetChanged();
                }
            });

            final View invertAll = hostActivity.findViewById(R.id.filterInvertAllBtn);
            invertAll.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(@NonNull View aView) {
                    LSEventFilterHelper.invertAll();
                    mFilterAdapter.notifyDataSetChanged();
                    mAdapter.getHandler().sendEmptyMessage(EventBlockAdapter.MSG_UPDATE_BLOCK);
                }
            });
        }
    }

    /**
     * Show/hide header.
     *
     * @param aIsHide visibility.
     */
    private void hideHeader(boolean aIsHide) {
        if (mScoresContainer != null) {
            // Starts at index 1, so the first score column stays visible. For example, with four
            // columns three are toggled.
            for (int i = 1; i < mScoresContainer.getChildCount(); i++) {
                mScoresContainer.getChildAt(i).setVisibility(aIsHide ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Update header information for event.
     *
     * @param aEvent event to display header information.
     */
    private void updateHeader(final Event aEvent) {
        // Needs the score container and scores. The server icon is hidden when getServer() is -1.
        // Otherwise its image comes from the name of the event's grandparent in the line tree, and
        // it sits at the top when getServer() is 1 and at the bottom for any other value.
        if (mScoresContainer != null && aEvent != null && aEvent.getScores() != null) {
            if (aEvent.getServer() == -1) {
                mServerView.setVisibility(View.GONE);
            } else {
                mServerView.setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(aEvent.getParent().getParent().getName()));
                mServerView.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mServerViewSize, mServerViewSize);
                params.gravity = aEvent.getServer() == 1 ? Gravity.TOP : Gravity.BOTTOM;
                mServerView.setLayoutParams(params);
            }

            // Score columns are rebuilt from scratch on every call, which is why hideHeader is
            // applied again after it.
            mScoresContainer.removeAllViews();
            List<Score> scores;
            // Basketball type uses its own scores
            if (aEvent.getParent(Type.class).getId() == 25L) {
                scores = aEvent.getBasketbollScores();
            } else {
                scores = aEvent.getScores();
            }
            for (final Score score : scores) {
                // Inflating with a null parent drops the root layout params from the XML. The
                // first column keeps the container default, and later ones get explicit
                // wrap_content params carrying the left margin.
                final LinearLayout scoreLayout = (LinearLayout) mInflater.inflate(R.layout.item_event_score, null);
                if (scoreLayout != null) {

                    // Position is looked up in getScores() even when the column list came from the
                    // basketball scores, so the margin depends on that list.
                    if (aEvent.getScores().indexOf(score) != 0) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        lp.setMargins(mScoreLeftMargin, 0, 0, 0);
                        scoreLayout.setLayoutParams(lp);
                    }
                    scoreLayout.setTag(score.getNid());
                    // The full-time column is marked selected by reference equality with
                    // getFullTimeScore().
                    scoreLayout.setSelected(score == aEvent.getFullTimeScore());

                    if (mIsTennis) {
                        // Tennis scores are parsed as integers, and Integer.valueOf throws
                        // NumberFormatException for text that is not a number.
                        int score1 = Integer.valueOf(score.getScoreTeam1());
                        int score2 = Integer.valueOf(score.getScoreTeam2());
                        // Scores above 40 mean an advantage
                        if (score1 <= 40 && score2 <= 40) {
                            ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam1View)).setText(score.getScoreTeam1());
                            ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam2View)).setText(score.getScoreTeam2());
                        } else {
                            // The higher side is shown as "A". Example: 50 against 40 gives "A"
                            // and "40"; 40 against 50 gives "40" and "A". Equal values above 40,
                            // such as 50 and 50, take the else branch and mark team 2.
                            if (score1 > score2) {
                                ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam1View)).setText("A");
                                ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam2View)).setText(score.getScoreTeam2());
                            } else {
                                ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam1View)).setText(score.getScoreTeam1());
                                ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam2View)).setText("A");
                            }
                        }
                    } else {
                        ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam1View)).setText(score.getScoreTeam1());
                        ((TextView) scoreLayout.findViewById(R.id.eventScoreTeam2View)).setText(score.getScoreTeam2());
                    }
                    mScoresContainer.addView(scoreLayout);
                }
            }
        }
    }

    /**
     * Clear event data.
     */
    private void clearEvent() {
        // Used when the event has disappeared: it empties the blocks, disables the favorites
        // button and clears the comment, scores and server icon. Team names stay as they were.
        if (mAdapter != null) {
            mAdapter.clear();
        }

        final ImageButton btnFavorite = (ImageButton) getView().findViewById(R.id.eventFavoriteBtn);
        if (btnFavorite != null) {
            btnFavorite.setSelected(false);
            btnFavorite.setEnabled(false);
        }

        // Clear score
        mCommentView.setText(null);
        mScoresContainer.removeAllViews();
        mServerView.setVisibility(View.GONE);
    }

    /**
     * Check for live/line/vfl object.
     *
     * @return true if exist.
     */
    private boolean hasEvents() {
        // && binds tighter than ||, so each clause pairs one event type with its own data set. Any
        // other type yields false.
        return mEventType == LSEventType.Live && LSAppHelper.getCurrentLive() != null
                || mEventType == LSEventType.Line && LSAppHelper.getCurrentLine() != null
                || mEventType == LSEventType.Vfl && LSAppHelper.getVflLine() != null;
    }

    /**
     * Get event.
     *
     * @param aNid nid event.
     * @return event if exist.
     */
    private Event getEvent(String aNid) {
        // Expects the data set for mEventType to be loaded (see hasEvents), because it is
        // dereferenced without a check. Returns null for an unknown nid or any other type. The
        // cast requires the item to be an Event.
        return mEventType == LSEventType.Live ? (Event) LSAppHelper.getCurrentLive().getItemByNid(aNid)
                : mEventType == LSEventType.Line ? (Event) LSAppHelper.getCurrentLine().getItemByNid(aNid)
                : mEventType == LSEventType.Vfl  ? (Event) LSAppHelper.getVflLine().getItemByNid(aNid) : null;
    }

    /**
     * Init bet radar tabs.
     *
     * @param aRootView root view.
     * @param aSportID  sport id.
     */
    private void initBetRadarTabs(final View aRootView, final long aSportID) {
        // Statistics tabs are shown when the sport is supported and the configuration enables
        // livescore for this phase (live or prematch). Otherwise tabs still appear when a video
        // stream exists for the event id. In both cases a spacer header is added to the list.
        boolean needShow = false;

        GlobalConfiguration conf = LSApplication.getInstance()
                        .getConfiguration();

        if (mEventType == LSEventType.Live) {
            needShow = conf.getLiveLivescore();
        } else {
            needShow = conf.getPrematchLivescore();
        }

        if (mSRContentType.isSupportedType(aSportID) && needShow) {
            mSrHeader = new View(getActivity());
            mSrHeader.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            // When an adapter is already attached, it is removed and set again around
            // addHeaderView, so the list picks up the new header.
            if (mAdapter == null) {
                getListView().addHeaderView(mSrHeader);
            } else {
                setListAdapter(null);
                getListView().addHeaderView(mSrHeader);
                setListAdapter(mAdapter);
            }

            // The cached match is looked up by extern id, which is -1 when the arguments had none.
            // On a cache miss the match is requested asynchronously, and the callback checks
            // isAdded before touching views.
            mSrMatch = mStatistics.getMatch(mExtID);
            if (mSrMatch == null) {

                mStatistics.requestMatch(mExtID, new LSSRStatistics.LSSRMatchListener() {
                            @Override
                            public void onSuccessMatch(SRMatch aMatch) {
                                if (isAdded()) {
                                    // When the synced match is null, the spacer stays only if
                                    // there is a video stream, and in that case the tabs are built
                                    // anyway.
                                    mSrMatch = SRSyncManager.sync(aMatch);
                                    if (mSrMatch != null) {
                                        subscribe();
                                        updateBetRadarTabs(aRootView, aSportID);
                                    } else {
                                        if (!mStatistics.hasVideoStream("" + mId)) {
                                            getListView().removeHeaderView(mSrHeader);
                                        } else {
                                            updateBetRadarTabs(aRootView, aSportID);
                                        }
                                    }
                                }
                            }
                        }
                );
            } else {
                // A cached match is synced as well. If syncing returns null, no subscription or
                // tabs are set up on this path.
                mSrMatch = SRSyncManager.sync(mSrMatch);
                if (mSrMatch != null) {
                    subscribe();
                    updateBetRadarTabs(aRootView, aSportID);
                }
            }
        } else if (mStatistics.hasVideoStream("" + mId)) {
            mSrHeader = new View(getActivity());
            mSrHeader.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
            if (mAdapter == null) {
                getListView().addHeaderView(mSrHeader);
            } else {
                setListAdapter(null);
                getListView().addHeaderView(mSrHeader);
                setListAdapter(mAdapter);
            }
            updateBetRadarTabs(aRootView, aSportID);
        }
    }

    /**
     * Subscribe to match updates.
     */
    private void subscribe() {
        // Needs mSrMatch to be non-null. For line events it also requests the match's tournament,
        // registers this fragment for tournament callbacks, and asks for extra data only when the
        // tournament has a live table.
        if (mEventType == LSEventType.Line) {
            mStatistics.requestTournament(mSrMatch.getTournamentId(),
                    new LSSRStatistics.LSSRTournamentListener() {
                        @Override
                        public void onSuccess(SRTournament tournament) {
                            mSrTournament = tournament;
                            if (mSrTournament != null) {
                                mSrTournament.addTournamentListener(EventFragment.this);
                                // flags stays -1 when there is no live table, so no additional
                                // data are requested.
                                int flags = -1;
                                if (mSrTournament != null && mSrTournament.hasLiveTable()) {
                                    // Live table data
                                    flags = 1;
                                }
                                if (flags != -1) {
                                    mSrTournament.loadAdditionalData(flags);
                                }
                            }
                        }
                    });
        }

        // Starts match tracking with this fragment as listener. If SRException is thrown,
        // mSrMatchManager stays null, and the next onResume calls subscribe again.
        try {
            mSrMatchManager = new SRMatchManager(
                    mSrMatch.getMatchId(),
                    this, true, LSApplication.getInstance(),
                    mStatistics.getConfiguration());
        } catch (SRException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribe from match updates.
     */
    private void unsubscribe() {
        // Removes this fragment from the tournament's listeners and stops match tracking. Setting
        // the manager to null is what lets onResume resubscribe.
        if (mSrTournament != null) {
            mSrTournament.removeTournamentListener(this);
        }
        if (mSrMatchManager != null) {
            mSrMatchManager.stopTrackingMatch();
            mSrMatchManager = null;
        }
    }

    /**
     * Update bet radar specifications with new match data.
     *
     * @param aRootView root view.
     * @param aSportId  sport id.
     */
    private void updateBetRadarTabs(View aRootView, final long aSportId) {
        // A TabHost found by id must have setup() called before tabs can be added.
        mTabHost = (TabHost) aRootView.findViewById(android.R.id.tabhost);
        mTabHost.setVisibility(View.VISIBLE);
        mTabHost.setup();

        // The LinkedHashMap keeps the order of getTabsForType, which onLSSRDataReceived relies on
        // to turn a content index into a tab view index.
        mSpecs = new LinkedHashMap<>();


        List<LSSRContentInfo> aContentList = mSRContentType.getTabsForType(aSportId);

        for (LSSRContentInfo item : aContentList) {
            addBetRadarTab(item.getContentClass(), item.getContentTitle());
        }

        // For tennis, rankings for the tournament's gender and type are requested. Their arrival
        // replaces mTennisTeams and reveals the tournament tab.
        if (mStatistics.isTennisType(aSportId)) {
            if (mSrMatch instanceof SRMatchTennis) {
                SRMatchTennis srMatchTennis = (SRMatchTennis) mSrMatch;
                SRTournamentTennis tournamentTennis = (SRTournamentTennis) srMatchTennis.getTournament();
                if (tournamentTennis != null) {
                    mStatistics.requestTennisRanking(
                            tournamentTennis.getGender().getId(),
                            tournamentTennis.getType().getId(),
                            new LSSRStatistics.LSSRTennisRankingListener() {
                                @Override
                                public void onSuccessRanking(List<SRTeamTennis> aTeams) {
                                    mTennisTeams.clear();
                                    mTennisTeams.addAll(aTeams);
                                    onLSSRDataReceived(LSSRDataType.TournamentData);
                                }
                            });
                }
            }
        }

        // The tabs are built in a posted runnable that first checks isAdded. It creates a new
        // TabManager, re-adds every spec in order, and selects the hidden tab so nothing shows.
        // Every real tab stays hidden until onLSSRDataReceived reveals it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    mTabManager = new TabManager(getActivity(), mTabHost);
                    mTabHost.clearAllTabs();
                    int idx = 0;
                    for (Map.Entry<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> entry : mSpecs.entrySet()) {
                        mTabManager.addTab(entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond(), idx++);
                    }
                    mTabManager.addFakeTab();
                    mTabHost.setCurrentTab(mTabManager.getTabCount() - 1);
                    mSrContent.setVisibility(View.GONE);
                    mSrHeader.setVisibility(View.GONE);

                    mTabManager.setListener(mListener);
                    // The scroll listener below captures and reuses this same params instance.
                    final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSrContent.getLayoutParams();
                    layoutParams.height = mSrContentHeight;
                    mSrContent.requestLayout();

                    // While the spacer is the first visible row, the content shrinks by how far
                    // the spacer has scrolled off the top. Example: height 700 with the spacer top
                    // at -200 gives 500. Once row 1 is first, the content and spacer are hidden,
                    // the spacer collapses to 0 and the hidden tab is selected.
                    getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            View c = getListView().getChildAt(0);
                            if (c != null && firstVisibleItem == 0) {
                                int scrolly = c.getTop();
                                layoutParams.height = mSrContentHeight - Math.abs(scrolly);
                                mSrContent.requestLayout();
                            } else if (firstVisibleItem == 1) {
                                mSrContent.setVisibility(View.GONE);
                                layoutParams.topMargin = 0;
                                mSrContent.requestLayout();

                                mSrHeader.setVisibility(View.GONE);
                                AbsListView.LayoutParams lp = (AbsListView.LayoutParams) mSrHeader.getLayoutParams();
                                lp.height = 0;
                                mSrHeader.requestLayout();

                                mTabHost.setCurrentTab(mTabManager.getTabCount() - 1);
                            }
                        }
                    });

                    // A non-null stream reveals the video tab. Errors are ignored, so the tab
                    // simply stays hidden.
                    mStatistics.requestVideoStream("" + mId, new LSSrVideoRequestCallback() {
                        @Override
                        public void onComplete(VideoInfo aInfo) {
                            mStreamInfo = aInfo;
                            if (mStreamInfo != null) {
                                onLSSRDataReceived(LSSRDataType.Video);
                            }
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Add tab to bet radar tab manager with fragment data.
     *
     * @param aActivityClass fragment class to instantiate in the SRTab.
     * @param aTitle         tab title.
     */
    private void addBetRadarTab(final Class<? extends Fragment> aActivityClass, final String aTitle) {
        // Each tab gets an inflated indicator with its title. The class name is used as the tab
        // tag, which TabManager also uses as the fragment tag and map key, so two tabs with one
        // class would share a key. The args bundle starts empty.
        View vLt = LayoutInflater.from(getActivity()).inflate(R.layout.tab_item_small, null);

        ((TextView) vLt.findViewById(R.id.tabTitleView)).setText(aTitle);

        final TabHost.TabSpec localSpec = mTabHost.newTabSpec(aActivityClass.getName()).setIndicator(vLt);
        final Bundle args = new Bundle();
        mSpecs.put(localSpec, new Pair<>(aActivityClass, args));

    }

    @Override
    public void matchEventsReceived(SRMatch srMatch, int i) {
        // Stores the newest match and forwards it to the selected fragment. It reveals the match
        // data tab when the match has events, otherwise the lineup tab when lineups exist.
        mUpdatedMatch = srMatch;
        if (mSelectedFragment != null) {
            mSelectedFragment.onUpdateMatchData(srMatch);
        }
        if (mUpdatedMatch != null) {
            if (mUpdatedMatch.getEvents() != null && !mUpdatedMatch.getEvents().isEmpty()) {
                onLSSRDataReceived(LSSRDataType.MatchData);
            } else if (mUpdatedMatch.hasLineups()) {
                onLSSRDataReceived(LSSRDataType.LineupData);
            }
        }
    }

    @Override
    public void matchEventsUpdateReceived(SRMatch srMatch, List<SREvent> list, int i) {
        // Only the stored match is updated. Fragments see it the next time a tab is selected,
        // through getMatchData.
        mUpdatedMatch = srMatch;
    }

    @Override
    public void matchStatisticsReceived(SRMatch srMatch, int i) {
        // Forwards statistics to the selected fragment and reveals the statistics tab for any
        // non-null match.
        mUpdatedMatch = srMatch;
        if (mSelectedFragment != null) {
            mSelectedFragment.onUpdateStatisticsData(srMatch);
        }

        if (srMatch != null) {
            onLSSRDataReceived(LSSRDataType.StatisticData);
        }

    }

    @Override
    public void matchCommentaryReceived(SRMatch srMatch, int i) {
        // Commentary is delivered to fragments as match data and reveals the match data tab.
        mUpdatedMatch = srMatch;
        if (mSelectedFragment != null) {
            mSelectedFragment.onUpdateMatchData(srMatch);
        }
        if (srMatch != null) {
            onLSSRDataReceived(LSSRDataType.MatchData);
        }
    }

    @Override
    public void matchUpdateReceived(SRMatch srMatch, int i) {
        // Same handling as matchEventsReceived: the events tab first, then the lineup tab as a
        // fallback.
        mUpdatedMatch = srMatch;
        if (mSelectedFragment != null) {
            mSelectedFragment.onUpdateMatchData(srMatch);
        }
        if (mUpdatedMatch != null) {
            if (mUpdatedMatch.getEvents() != null && !mUpdatedMatch.getEvents().isEmpty()) {
                onLSSRDataReceived(LSSRDataType.MatchData);
            } else if (mUpdatedMatch.hasLineups()) {
                onLSSRDataReceived(LSSRDataType.LineupData);
            }
        }
    }

    @Override
    public void matchHead2HeadReceived(SRMatch srMatch, int i) {
        // Not used
    }

    @Override
    public void matchLineupsReceived(SRMatch srMatch, int i) {
        // The lineup tab is revealed only when at least one side's lineup is present.
        mUpdatedMatch = srMatch;
        if (mSelectedFragment != null) {
            mSelectedFragment.onUpdateLineupsData(srMatch);
        }

        if (srMatch != null && (srMatch.getHomeLineup() != null || srMatch.getAwayLineup() != null)) {
            onLSSRDataReceived(LSSRDataType.LineupData);
        }
    }

    @Override
    public void matchBetMarketsReceived(SRMatch srMatch, long l, int i) {
        // Not used
    }

    @Override
    public void liveTableReceived(SRTournament srTournament, List<SRLiveTableItem> list, int i) {
        // A null list is ignored. Any other list replaces the stored rows and goes to the selected
        // fragment. A non-empty list reveals the tournament tab.
        if (list != null) {
            mUpdatedTournament.clear();
            mUpdatedTournament.addAll(list);

            if (mSelectedFragment != null) {
                mSelectedFragment.onUpdateTournamentData(mUpdatedTournament, getMatchData());
            }

            if (!list.isEmpty()) {
                onLSSRDataReceived(LSSRDataType.TournamentData);
            }
        }
    }

    @Override
    public void liveTableReceived(SRTournament srTournament, List<SRLiveTableItem> list) {
        // Same as the variant with an int argument, except that a non-empty list reveals both the
        // lineup and tournament tabs.
        if (list != null) {
            mUpdatedTournament.clear();
            mUpdatedTournament.addAll(list);

            if (mSelectedFragment != null) {
                mSelectedFragment.onUpdateTournamentData(mUpdatedTournament, getMatchData());
            }

            if (!list.isEmpty()) {
                onLSSRDataReceived(LSSRDataType.LineupData);
                onLSSRDataReceived(LSSRDataType.TournamentData);
            }
        }
    }

    @Override
    public void cupRosterReceived(SRTournament srTournament, SRCupRoster srCupRoster) {
        // Not used
    }

    @Override
    public void seasonFixturesReceived(SRFixtureStructure srFixtureStructure) {
        // Not used
    }

    @Override
    public void seasonTopStatsReceived(SRSeason srSeason, Map<Integer, List<SRPlayerTeamSeason>> map) {
        // Not used
    }

    /**
     * Show the tab whose content matches the received data type.
     *
     * @param aDataType received data type.
     */
    private void onLSSRDataReceived(LSSRDataType aDataType) {
        // Reveals only the first tab whose content type matches aDataType. Its tab view index is
        // its position in the content list, which matches the order used to build the tabs.
        // Example: types [MatchData, StatisticData, TournamentData] and TournamentData reveal
        // child 2.
        List<LSSRContentInfo> aContentList = mSRContentType.getTabsForType(mSportId);
        for (LSSRContentInfo item : aContentList) {
            if (item.getContentDataType() != aDataType) {
                continue;
            }
            if (mTabHost != null && isAdded()) {
                View view = mTabHost.getTabWidget().getChildTabViewAt(aContentList.indexOf(item));
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
    }

    /**
     * Tab manager interface.
     */
    private interface OnTabChangeListener {

        /**
         * aSelectedFragment is null for the hidden tab and for a real tab whose fragment was never
         * created.
         */
        void onTabChanged(int aIdx, SRBaseFragment aSelectedFragment);
    }

    /**
     * Tab manager class for TabHost
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        /**
         * Holds the activity weakly, and every fragment transaction goes through it, so the
         * activity must still be alive when tabs change.
         */
        private final WeakReference<Activity> mActivity;
        private final TabHost mTabHost;
        /**
         * Tab info keyed by tag, in insertion order, mirroring the TabHost's tabs. Its size is the
         * tab count the fragment uses to find the hidden last tab.
         */
        private final Map<String, TabInfo> mTabs = new LinkedHashMap<>();
        /**
         * A weak reference; EventFragment keeps the listener strongly in its mListener field, so
         * it lives as long as the fragment.
         */
        private WeakReference<OnTabChangeListener> mListener;
        /**
         * The tab whose fragment is currently attached. It is left unchanged when the hidden tab
         * is selected.
         */
        private TabInfo mLastTab;

        /**
         * Registers itself as the TabHost's change listener, replacing any previous one.
         */
        public TabManager(Activity activity, TabHost tabHost) {
            mActivity = new WeakReference<>(activity);
            mTabHost = tabHost;
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * Forgets the tab info and last selection but leaves the TabHost's own tabs in place.
         */
        public void clear() {
            mTabs.clear();
            mLastTab = null;
        }

        /**
         * Content is an empty dummy view, because the fragment is shown in R.id.realtabcontent
         * instead. A fragment with this tag left from an earlier manager is detached, so only the
         * selected tab's fragment stays attached. The new tab's view starts GONE.
         */
        public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args, int aIdx) {
            tabSpec.setContent(new DummyTabFactory(mActivity.get()));
            String tag = tabSpec.getTag();

            EventFragment.TabManager.TabInfo info = new EventFragment.TabManager.TabInfo(tag, clss, args, aIdx);
            info.fragment = (SRBaseFragment) ((AppCompatActivity) mActivity.get()).getSupportFragmentManager().findFragmentByTag(tag);
            if ((info.fragment != null) && !info.fragment.isDetached()) {
                FragmentTransaction ft = ((AppCompatActivity) mActivity.get()).getSupportFragmentManager().beginTransaction();
                ft.detach(info.fragment);
                ft.commitAllowingStateLoss();
            }

            mTabs.put(tag, info);
            mTabHost.addTab(tabSpec);
            // After the put, mTabs.size() - 1 is the new tab's index in the TabWidget, provided
            // the tags are unique and the TabHost was cleared before the first addTab.
            mTabHost.getTabWidget().getChildTabViewAt(mTabs.size() - 1).setVisibility(View.GONE);
        }

        public void addFakeTab() {
            // The hidden tab's index equals the count of real tabs, making it the last one. It has
            // no class or args, so onTabChanged never creates a fragment for it.
            mTabs.put(TAG_HIDDEN_TAB, new TabInfo(TAG_HIDDEN_TAB, null, null, mTabs.size()));
            mTabHost.addTab(mTabHost.newTabSpec(TAG_HIDDEN_TAB).setIndicator("").setContent(
                    new DummyTabFactory(mActivity.get())));
            mTabHost.getTabWidget().getChildTabViewAt(mTabs.size() - 1).setVisibility(View.GONE);
        }

        public int getTabCount() {
            return mTabs.size();
        }

        public void setListener(OnTabChangeListener aListener) {
            mListener = new WeakReference<>(aListener);
        }

        @Override
        public void onTabChanged(String tabId) {
            // For a real tab that differs from the last one, the previous fragment is detached and
            // the new one is created on first use or attached again. Selecting the hidden tab runs
            // no transaction. The listener is told in every case, with the fragment null for the
            // hidden tab.
            EventFragment.TabManager.TabInfo newTab = this.mTabs.get(tabId);
            if (!TAG_HIDDEN_TAB.equals(tabId)) {
                if (mLastTab != newTab) {
                    FragmentTransaction ft = ((AppCompatActivity) this.mActivity.get())
                            .getSupportFragmentManager()
                            .beginTransaction();
                    if (mLastTab != null && mLastTab.fragment != null) {
                        ft.detach(mLastTab.fragment);
                    }
                    if (newTab.fragment == null) {
                        // The fragment is instantiated by class name with the tab's args. The cast
                        // requires every real tab class to extend SRBaseFragment.
                        newTab.fragment = (SRBaseFragment) Fragment.instantiate(this.mActivity.get(),
                                newTab.clss.getName(), newTab.args);
                        newTab.fragment.setHasOptionsMenu(true);
                        ft.add(R.id.realtabcontent,
                                newTab.fragment,
                                newTab.tag);
                    } else {
                        ft.attach(newTab.fragment);
                    }

                    mLastTab = newTab;
                    ft.commitAllowingStateLoss();
                }
            }
            if (mListener != null && mListener.get() != null) {
                mListener.get().onTabChanged(newTab.tabIdx,
                        newTab.fragment);
            }
        }

        static final class TabInfo {
            private final String tag;
            private final Class<?> clss;
            private final Bundle args;
            private final int tabIdx;
            /**
             * Filled either from a fragment found in addTab or when the tab is first opened.
             */
            private SRBaseFragment fragment;

            TabInfo(String tagName, Class<?> tabClass, Bundle tabArgs, int tabIndex) {
                this.tag = tagName;
                this.clss = tabClass;
                this.args = tabArgs;
                this.tabIdx = tabIndex;
            }
        }

        static final class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context mContext;

            public DummyTabFactory(Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(String tag) {
                // Zero-size placeholder content, which TabHost requires for each tab.
                View v = new View(mContext);
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }


    }

}
