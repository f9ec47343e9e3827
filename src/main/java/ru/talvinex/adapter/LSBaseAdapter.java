/*
 * Binds a flat list of Topic and Event items to list rows: a header layout for each Topic and one
 * of two event layouts for each Event. Subclasses fill mItems through buildList, which the
 * constructor and the favorite and calendar buttons call. Two protected checks, checkIfAllSpecial
 * and checkIfAllSpecialOneOutcome, set the flags that pick the special layout. On every getView
 * the adapter recomputes how many outcome column groups fit the screen width. It re-inflates any
 * recycled row whose layout no longer matches the orientation, then binds teams, emblems, times,
 * scores and the first matching block into a cached ViewHolder. The header methods give the list
 * fragment the title, image and visibility of the header for any position.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.ui.common.view.LSGroupListFragment;
import ru.talvinex.ui.common.view.LSOutcomeView;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.utils.LSTimeZoneUtils;

public abstract class LSBaseAdapter extends BaseAdapter implements LSGroupListFragment.LSGroupListAdapter {

    /**
     * Width in dp kept for the title column; calculateVisibleOutcomes subtracts it before fitting
     * outcome columns.
     */
    private static final int TITLE_WIDTH = 150;

    /**
     * View type for Topic rows; getItemViewType returns it for any Topic in mItems.
     */
    protected static final int TYPE_TOPIC = 0;
    /**
     * View type for every non-Topic item in mItems.
     */
    protected static final int TYPE_EVENT = 1;
    /**
     * Returned for positions past the end of mItems; getView then binds nothing and returns the
     * incoming view unchanged.
     */
    protected static final int TYPE_UNDEF = -1;

    /**
     * Clock format shown for live favorites that have no match time.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Pattern comes from a string resource, so LSApplication.getInstance() must already return a
     * working instance when this class is first loaded.
     */
    private static final SimpleDateFormat FORMAT_NOT_LIVE = new SimpleDateFormat(LSApplication.getInstance().getString(R.string.event_line_format), Locale.getDefault());

    /**
     * Mixed rows in display order, Topics and Events together, rebuilt by the subclass in
     * buildList; every getView and header method indexes into it.
     */
    protected final List<Ttl> mItems = new ArrayList<Ttl>();

    /**
     * Pixels taken off the screen width in calculateVisibleOutcomes; nothing in this class assigns
     * it, so it stays 0 unless a subclass sets it.
     */
    protected int mPanelWidth;
    /**
     * Number of outcome column groups (0 to 4) that fit on screen; recomputed on every getView and
     * read when showing header and outcome rows.
     */
    private int mOutcomesCount;
    /**
     * Position whose header content is shown, or -1 when none; setContentVisibility writes it and
     * Topic rows compare their own position to it.
     */
    protected int mVisibleContentHeaderIdx;
    /**
     * Layout resource inflated for Topic rows.
     */
    private final int mHeaderLayout;
    /**
     * True when every block of the checked events is a special case; selects item_event_special in
     * landscape and drops the total, double and fora lookups in ViewHolder.
     */
    protected boolean mIsAllSpecial;
    /**
     * True when, on top of mIsAllSpecial, each block has exactly one child; buildBlockSpecialCase
     * then hides the second outcome view.
     */
    protected boolean mIsAllSpecialOneOutcome;
    protected final boolean mIsTablet;
    /**
     * When set on a tablet, the double group shows only in landscape and the fora group never
     * shows, and isNeedReLayout uses eventTotalAd rather than eventFora1 as its layout marker.
     */
    private final boolean mHideLastGroup;
    protected final Activity mActivity;
    /**
     * Back stack name used when the phone path opens EventFragment.
     */
    private final String mBackStack;

    public LSBaseAdapter(Activity activity, String aBackStack) {
        // Uses the live topic header layout and keeps the last group.
        this(activity, aBackStack, R.layout.item_live_topic_header, false);
    }

    public LSBaseAdapter(Activity aActivity, String aBackStack, int aHeaderLayout, boolean aHideLastGroup) {
        mHideLastGroup = aHideLastGroup;
        mHeaderLayout = aHeaderLayout;
        mBackStack = aBackStack;
        mActivity = aActivity;
        mIsTablet = LSApplication.getInstance().isTablet();
        // buildList runs here, before any subclass constructor body or field initializer has run,
        // so an override must not rely on subclass fields being set yet.
        buildList();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end give null instead of throwing.
        return i < mItems.size() ? mItems.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so row ids cannot tell items apart.
        return 0;
    }
    @Override
    public int getViewTypeCount() {
        // Matches the two real view types, TYPE_TOPIC and TYPE_EVENT.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a Topic counts as an event row.
        return position < mItems.size() ? ( mItems.get(position) instanceof Topic ? TYPE_TOPIC : TYPE_EVENT ) :
                TYPE_UNDEF;
    }

    @Override
    public View getView(final int i, View view, @NonNull ViewGroup viewGroup) {
        // Orientation is read on every call because a recycled view may have been inflated for the
        // other orientation.
        final int orientation = mActivity.getResources().getConfiguration().orientation;
        ViewHolder holder = null;

        // For positions past the end of mItems this is TYPE_UNDEF, which matches no case below.
        final int viewTypeId = getItemViewType(i);
        switch (viewTypeId) {

            case TYPE_TOPIC:
                // Topic rows carry no holder, so holder stays null and only direct findViewById
                // calls bind them.
                if (view == null || isNeedReLayout(orientation, view)) {
                    view = mActivity.getLayoutInflater().inflate(
                            mHeaderLayout, viewGroup, false);
                }
                break;

            case TYPE_EVENT:
                if (view == null || isNeedReLayout(orientation, view)) {
                    // The special layout is used only in landscape; in portrait even all-special
                    // lists use the base layout.
                    final boolean isSpec = mIsAllSpecial && orientation == Configuration.ORIENTATION_LANDSCAPE;

                    final int resId = isSpec ? R.layout.item_event_special :
                            R.layout.item_event_base;
                    view = mActivity.getLayoutInflater().inflate(
                            resId, viewGroup, false);
                    // The holder looks up only the views that this orientation, device class and
                    // special flag imply; the rest stay null.
                    holder = new ViewHolder(view, orientation, mIsAllSpecial, mIsTablet);
                    view.setTag(holder);
                } else {
                    // A reused event view keeps the holder that was attached when it was inflated.
                    holder = (ViewHolder) view.getTag();
                }
                break;
        }
        // Recomputed on every bind so mOutcomesCount follows the current screen width before
        // headers and outcome groups are shown.
        calculateVisibleOutcomes();
        int visibility;
        if (view != null) {
            switch (viewTypeId) {
                case TYPE_TOPIC:
                    // Header columns within mOutcomesCount become INVISIBLE and the rest GONE, so
                    // hidden columns still reserve space.
                    hideNotVisibleHeader(view, View.INVISIBLE);
                    Topic topic = (Topic) mItems.get(i);
                    // Only the row whose position was stored by setContentVisibility shows its
                    // header content; all other topic rows keep the space but hide it.
                    visibility = mVisibleContentHeaderIdx == i ? View.VISIBLE : View.INVISIBLE;
                    view.findViewById(R.id.liveHeaderContainer).setVisibility(visibility);
                    ((TextView) view.findViewById(R.id.liveHeaderTitle)).setText(topic.getTitle());
                    ((ImageView) view.findViewById(R.id.liveHeaderImage)).setImageResource(
                            TypeImageHelper.getResourceIdByTypeName(topic.getParent().getName()));
                    break;
                case TYPE_EVENT:
                    if (holder != null) {
                        final Event event = (Event) mItems.get(i);
                        // The holder is recycled, so every outcome slot is reset to INVISIBLE
                        // first; the block builders below make visible only the slots they fill.
                        holder.eventRateContainer.setVisibility(View.INVISIBLE);
                        holder.eventOutcome0.setVisibility(View.INVISIBLE);
                        holder.eventOutcome1.setVisibility(View.INVISIBLE);
                        holder.eventOutcome2.setVisibility(View.INVISIBLE);
                        // These views are reused across rows, and buildBlockSpecialCase sets their
                        // width; the widths recorded when the holder was created are passed back
                        // here.
                        SearchAdapter.restoreOutcomeWidth(holder.eventOutcome0, holder.eventOutcome0Width);
                        SearchAdapter.restoreOutcomeWidth(holder.eventOutcome2, holder.eventOutcome2Width);
                        if (mIsTablet) {
                            // The totals exist on tablets only for non-special holders, matching
                            // the condition under which ViewHolder looks them up.
                            if (!mIsAllSpecial) {
                                holder.eventTotalAd.setVisibility(View.INVISIBLE);
                                holder.eventTotal1.setVisibility(View.INVISIBLE);
                                holder.eventTotal2.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            // On phones the totals exist only in landscape, non-special holders,
                            // so the same condition guards them here.
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE && !mIsAllSpecial) {
                                holder.eventTotalAd.setVisibility(View.INVISIBLE);
                                holder.eventTotal1.setVisibility(View.INVISIBLE);
                                holder.eventTotal2.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Tracks whether the first team has an emblem, so the second emblem can
                        // keep space for alignment.
                        boolean isAddView = false;
                        // Outcomes: both cached gives two visible emblems; only team 1 leaves team
                        // 2 INVISIBLE; only team 2 leaves team 1 INVISIBLE; neither makes both
                        // GONE.
                        if (LSEmblemCache.getInstance().containsImage(event.getTeam1(), false)) {
                            isAddView = true;
                            holder.eventTeam1Emblem.setVisibility(View.VISIBLE);
                            LSEmblemCache.getInstance().loadImageForTeam(event.getTeam1(), false,
                                    holder.eventTeam1Emblem);
                        }
                        else{
                            // The bitmap is cleared so a recycled row does not show the previous
                            // team's emblem.
                            holder.eventTeam1Emblem.setImageBitmap(null);
                            holder.eventTeam1Emblem.setVisibility(View.GONE);
                        }

                        if (LSEmblemCache.getInstance().containsImage(event.getTeam2(), false)) {
                            // Team 1 had no emblem but team 2 does, so team 1 becomes INVISIBLE
                            // rather than GONE to keep the two names aligned.
                            if (isAddView == false) {
                                holder.eventTeam1Emblem.setImageBitmap(null);
                                holder.eventTeam1Emblem.setVisibility(View.INVISIBLE);
                            }
                            holder.eventTeam2Emblem.setVisibility(View.VISIBLE);
                            LSEmblemCache.getInstance().loadImageForTeam(event.getTeam2(), false,
                                    holder.eventTeam2Emblem);
                        }
                        else {
                            holder.eventTeam2Emblem.setImageBitmap(null);
                            if (isAddView == false) {
                                // Neither team has an emblem, so both collapse.
                                holder.eventTeam2Emblem.setVisibility(View.GONE);
                            } else {
                                // Team 1 has an emblem, so team 2 keeps its space empty.
                                holder.eventTeam2Emblem.setVisibility(View.INVISIBLE);
                            }
                        }

                        // Normal two-team events use one line per team; special or single-team
                        // events put the whole text on up to two lines in the first view and drop
                        // the second.
                        if (!event.hasSpecialBlock() && !event.hasSingleTeam() ) {
                            holder.eventTeam1View.setSingleLine(true);
                            holder.eventTeam1View.setLines(1);
                            holder.eventTeam1View.setMaxLines(1);
                            holder.eventTeam1View.setText(event.getTeam1());
                            holder.eventTeam2View.setText(event.getTeam2());
                            holder.eventTeam2View.setVisibility(View.VISIBLE);
                        } else {
                            holder.eventTeam1View.setSingleLine(false);
                            holder.eventTeam1View.setLines(2);
                            holder.eventTeam1View.setMaxLines(2);
                            // Adds 2dp of extra spacing between the two lines, converted to pixels
                            // with the display density.
                            holder.eventTeam1View.setLineSpacing(
                                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                                            mActivity.getResources().getDisplayMetrics()), 1f);
                            holder.eventTeam1View.setText(event.getTeam1());
                            holder.eventTeam2View.setVisibility(View.GONE);
                        }

                        // Disables the row's content when the event is not live-enabled;
                        // ImageButtons are skipped, so favorite and calendar stay usable.
                        enabled(holder.rootView, event.isLiveEnabled());
                        // The status text appears only when the event is not live-enabled.
                        visibility = event.isLiveEnabled() ? View.GONE : View.VISIBLE;
                        holder.statusView.setVisibility(visibility);
                        // Decides between the live look (clock or match time, no calendar button)
                        // and the scheduled look (date text and calendar toggle).
                        final boolean isLiveEvent = LSFavoritesHelper.isLiveFavorite(event);
                        if (isLiveEvent) {
                            holder.btnCalendar.setVisibility(View.GONE);
                            holder.eventTimeView.setVisibility(View.VISIBLE);
                            // A live event with a non-empty match time shows that time; otherwise
                            // the final bet date is shown in HH:mm.
                            holder.eventTimeView.setText(event.isLive() && !TextUtils.isEmpty(event.getMatchTime()) ?
                                    event.getMatchTime() : LSTimeZoneUtils.format(FORMAT, event.getFinBetDate()));
                        } else {
                            String time = LSTimeZoneUtils.format(FORMAT_NOT_LIVE, event.getFinBetDate());
                            // A formatted date whose first character is "0" is shown without that
                            // character; any other text is shown as is.
                            holder.eventTimeView.setText(time.startsWith("0") ? time.substring(1) : time);
                            holder.btnCalendar.setVisibility(View.VISIBLE);
                            // The button's selected state mirrors whether the calendar helper
                            // already holds this event.
                            holder.btnCalendar.setSelected(LSCalendarHelper.getInstance().isCalendarEvent(event));
                            holder.btnCalendar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(@NonNull View view) {
                                    // The selection is flipped first, and the new state then
                                    // decides whether to add or remove, so the button and the
                                    // calendar stay in step.
                                    view.setSelected(!view.isSelected());
                                    if (view.isSelected()) {
                                        LSCalendarHelper.getInstance().addToCalendar(event, mActivity);
                                    } else {
                                        LSCalendarHelper.getInstance().removeFromCalendar(event);
                                    }
                                    // The subclass rebuilds mItems against the changed calendar
                                    // state, and the list redraws.
                                    buildList();
                                    notifyDataSetChanged();
                                }
                            });
                        }
                        // The video marker needs all three: the event is live, it is a live
                        // favorite, and the statistics component reports a stream for the event id
                        // as text.
                        holder.mVideoView.setVisibility(event.isLive() && isLiveEvent &&
                                LSApplication.getInstance().getAppComponent()
                                        .getStatistics().hasVideoStream(event.getId() + "") ? View.VISIBLE : View.GONE);
                        if (event.isLive() && isLiveEvent) {
                            holder.eventLiveView.setText(R.string.event_live);
                        } else {
                            // Cleared explicitly so a recycled row loses a previous live label.
                            holder.eventLiveView.setText("");
                        }
                        // For live events a non-empty match time replaces any time set above,
                        // whether or not the event is a live favorite.
                        if (event.isLive() && !TextUtils.isEmpty(event.getMatchTime())) {
                            holder.eventTimeView.setText(event.getMatchTime());
                        }
                        holder.btnFavorite.setSelected(LSFavoritesHelper.isFavorite(event));
                        holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View view) {
                                // The favorite state is read again at click time, not taken from
                                // the selected state bound earlier.
                                if (LSFavoritesHelper.isFavorite(event)) {
                                    LSFavoritesHelper.removeFromFavorites(event);
                                } else {
                                    LSFavoritesHelper.addToFavorites(event, event.isLive());
                                }
                                // Favorites can change which rows exist, so mItems is rebuilt and
                                // the list redraws.
                                buildList();
                                notifyDataSetChanged();
                            }
                        });
                        // A null full-time score clears both texts so a recycled row shows no
                        // stale score.
                        final Score scoreFull = event.getFullTimeScore();
                        if (scoreFull != null) {
                            holder.eventScoreTeam1View.setText(scoreFull.getScoreTeam1());
                            holder.eventScoreTeam2View.setText(scoreFull.getScoreTeam2());
                        } else {
                            holder.eventScoreTeam1View.setText("");
                            holder.eventScoreTeam2View.setText("");
                        }
                        if (event.getBlocks() != null) {
                            boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                            // In tablet mode with the last group hidden, the fora views are
                            // removed in landscape; the double views become INVISIBLE in landscape
                            // and GONE in portrait.
                            if (mIsTablet && mHideLastGroup) {
                                if (isLandscape) {
                                    // Null checks follow ViewHolder, which looks the fora views up
                                    // only for tablet landscape non-special rows.
                                    if (holder.eventFora1 != null) {
                                        holder.eventFora1.setVisibility(View.GONE);
                                        holder.eventForaAd1.setVisibility(View.GONE);
                                        holder.eventFora2.setVisibility(View.GONE);
                                        holder.eventForaAd2.setVisibility(View.GONE);
                                    }
                                }
                                if (holder.eventDbl0 != null) {
                                    visibility = isLandscape ? View.INVISIBLE : View.GONE;
                                    holder.eventDbl0.setVisibility(visibility);
                                    holder.eventDbl1.setVisibility(visibility);
                                    holder.eventDbl2.setVisibility(visibility);
                                }
                            }
                            // The rate container stays INVISIBLE unless one of the two builders
                            // below shows it.
                            holder.eventRateContainer.setVisibility(View.INVISIBLE);
                            // Only the first matching block in sorted order is shown. A
                            // live-enabled, full-time block with children goes through
                            // buildBlockBaseCase; otherwise a special-case block goes through
                            // buildBlockSpecialCase; other blocks are skipped.
                            for (final Block block : event.getSortedBlocks()) {
                                if (block.isLiveEnabled() && block.isFullTime() && block.getChildren() != null) {
                                    buildBlockBaseCase(isLandscape, holder, block);
                                    break;
                                } else if (block.isSpecialCase()) {
                                    buildBlockSpecialCase(holder, block);
                                    break;
                                }
                            }
                        }
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(@NonNull View it) {
                                // A favorite is treated as live by the favorites helper; otherwise
                                // the event counts as live when the current live list holds an
                                // item with its nid.
                                final boolean isLive = LSFavoritesHelper.isFavorite(event) ?
                                        LSFavoritesHelper.isLiveFavorite(event) :
                                            ( LSAppHelper.getCurrentLive() != null && LSAppHelper.getCurrentLive().getItemByNid(event.getNid()) != null );
                                // Phones swap EventFragment into mainContainer and push it onto
                                // the mBackStack entry; tablets start TabletEventActivity with the
                                // nid and the ordinal of the event type.
                                if (!LSApplication.getInstance().isTablet()) {
                                    ((AppCompatActivity)mActivity).getSupportFragmentManager().beginTransaction().replace(
                                            R.id.mainContainer,
                                            EventFragment.newInstance(event, isLive ? LSEventType.Live :
                                                    LSEventType.Line, true), EventFragment.FRAGMENT_TAG)
                                            .addToBackStack(mBackStack).commit();
                                } else {
                                    Intent intent = new Intent(mActivity, TabletEventActivity.class);
                                    intent.putExtra("arg_nid", event.getNid());
                                    intent.putExtra("arg_ordinal", isLive ?
                                            LSEventType.Live.ordinal() :
                                                LSEventType.Line.ordinal());
                                    mActivity.startActivity(intent);
                                }
                            }
                        });
                    }
                    break;
            }
        }
        return view;
    }

    private void buildBlockBaseCase(boolean isLandscape, @NonNull ViewHolder holder, @NonNull Block block) {
        // Every outcome group first becomes INVISIBLE within mOutcomesCount and GONE beyond it;
        // the groups filled below are then set VISIBLE.
        hideNotVisibleOutcome(holder);
        holder.eventRateContainer.setVisibility(View.VISIBLE);
        // Each flag makes sure only the first group of its kind fills its slots; later groups of
        // the same kind are ignored.
        boolean isWinFilled = false;
        boolean isTotalFilled = false;
        boolean isDblFilled = false;
        boolean isForaFilled = false;
        // The else-if chain gives each group at most one role, tested in the order win, total,
        // double, fora.
        for (final Group group : block.getSortedChildren()) {
            if (group.isWin() && group.hasChildren() && !isWinFilled) {
                isWinFilled = true;
                // Win outcomes map by side: team 1 to eventOutcome0, no winner to eventOutcome1,
                // team 2 to eventOutcome2; an outcome matching none is skipped.
                for (Outcome o : group.getSortedChildren()) {
                    LSOutcomeView outcomeView = null;
                    if (o.isTeam1()) {
                        outcomeView = holder.eventOutcome0;
                        outcomeView.setVisibility(View.VISIBLE);
                    } else if (o.isTeam2()) {
                        outcomeView = holder.eventOutcome2;
                        outcomeView.setVisibility(View.VISIBLE);
                    } else if (o.isNoWinner()) {
                        outcomeView = holder.eventOutcome1;
                        outcomeView.setVisibility(View.VISIBLE);
                    }
                    if (outcomeView != null) {
                        outcomeView.setVisibility(View.VISIBLE);
                        // Clickability follows the block's live state, not the event's.
                        outcomeView.setEnabled(block.isLiveEnabled());
                        outcomeView.setOutcome(o);
                    }
                }
            } else if (group.isTotal() && group.hasChildren() && !isTotalFilled) {
                isTotalFilled = true;
                // The first total outcome fills eventTotal1 and the ad view; every later outcome
                // is written to eventTotal2, so with three outcomes the third one stays there.
                boolean isFirst = true;
                for (Outcome o : group.getSortedChildren()) {
                    if (isFirst) {
                        isFirst = false;
                        LSOutcomeView outcomeView = holder.eventTotal1;
                        // Total views are null when the holder was built for portrait phones or
                        // special rows, so each is checked.
                        if (outcomeView != null) {
                            outcomeView.setOutcome(o);
                            outcomeView.setVisibility(View.VISIBLE);
                        }
                        outcomeView = holder.eventTotalAd;
                        if (outcomeView != null) {
                            outcomeView.setAdOutcome(o);
                            outcomeView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        LSOutcomeView outcomeView = holder.eventTotal2;

                        if (outcomeView != null) {
                            outcomeView.setOutcome(o);
                            outcomeView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (mIsTablet && (!mHideLastGroup || isLandscape) && group.isDouble() && group.hasChildren()
                    && !isDblFilled) {
                // Double-chance outcomes use the same team1/no-winner/team2 mapping as the win
                // group, into the eventDbl views.
                isDblFilled = true;
                for (Outcome o : group.getSortedChildren()) {
                    LSOutcomeView outcomeView = null;
                    if (o.isTeam1()) {
                        outcomeView = holder.eventDbl0;
                        outcomeView.setVisibility(View.VISIBLE);
                    } else if (o.isTeam2()) {
                        outcomeView = holder.eventDbl2;
                        outcomeView.setVisibility(View.VISIBLE);
                    } else if (o.isNoWinner()) {
                        outcomeView = holder.eventDbl1;
                        outcomeView.setVisibility(View.VISIBLE);
                    }
                    if (outcomeView != null) {
                        outcomeView.setVisibility(View.VISIBLE);
                        outcomeView.setEnabled(block.isLiveEnabled());
                        outcomeView.setOutcome(o);
                    }
                }
            } else if (mIsTablet && !mHideLastGroup && group.isFora() && group.hasChildren() && !isForaFilled) {
                // Index 0 of the sorted outcomes fills eventFora1 and eventForaAd1; every other
                // index writes to eventFora2 and eventForaAd2.
                isForaFilled = true;
                List<Outcome> sortedChildren = group.getSortedChildren();
                for (Outcome o : sortedChildren) {
                    // The index is looked up by value in the same sorted list, so the first
                    // outcome decides which pair is used.
                    int idx = sortedChildren.indexOf(o);
                    LSOutcomeView outcomeView = idx == 0 ? holder.eventFora1 : holder.eventFora2;
                    if (outcomeView != null) {
                        outcomeView.setOutcome(o);
                        outcomeView.setVisibility(View.VISIBLE);
                    }
                    outcomeView = idx == 0 ? holder.eventForaAd1 : holder.eventForaAd2;
                    if (outcomeView != null) {
                        outcomeView.setAdOutcome(o);
                        outcomeView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    private void buildBlockSpecialCase(@NonNull ViewHolder holder, @NonNull Block block) {
        // A block without a special group leaves the row as getView reset it, with the rate
        // container INVISIBLE.
        Group group = block.getSpecialGroup();
        if (group != null) {
            holder.eventRateContainer.setVisibility(View.VISIBLE);
            // The middle slot is dropped so the two remaining slots can be widened to
            // outcome_special_width.
            holder.eventOutcome1.setVisibility(View.GONE);
            int i = 0;
            LSOutcomeView outcomeView;
            // The width change stays on these views when the row is recycled; getView passes the
            // original widths back before binding.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.eventOutcome0.getLayoutParams();
            if (params != null) {
                params.width = (int) mActivity.getResources().getDimension(R.dimen.outcome_special_width);
                holder.eventOutcome0.setLayoutParams(params);
            }
            params = (LinearLayout.LayoutParams)holder.eventOutcome2.getLayoutParams();
            if (params != null) {
                params.width = (int) mActivity.getResources().getDimension(R.dimen.outcome_special_width);
                holder.eventOutcome2.setLayoutParams(params);
            }
            // The first outcome goes to eventOutcome0 and the second to eventOutcome2; any outcome
            // after the second is ignored.
            for (Outcome outcome : group.getSortedChildren()) {
                outcomeView = null;
                if (i == 0) {
                    outcomeView = holder.eventOutcome0;
                    outcomeView.setVisibility(View.VISIBLE);
                    // With one outcome per block expected, the second slot is collapsed; a second
                    // outcome, if present, would still make it visible on the next step.
                    if (mIsAllSpecialOneOutcome) {
                        holder.eventOutcome2.setVisibility(View.GONE);
                    }
                } else if (i == 1) {
                     outcomeView = holder.eventOutcome2;
                    outcomeView.setVisibility(View.VISIBLE);
                }
                if (outcomeView != null) {
                    outcomeView.setVisibility(View.VISIBLE);
                    outcomeView.setEnabled(block.isLiveEnabled());
                    outcomeView.setOutcome(outcome);
                }
                i++;
            }
        }
    }

    /**
     * Must refill mItems; called from the constructor and after every favorite or calendar toggle,
     * each time followed by notifyDataSetChanged except in the constructor.
     */
    public abstract void buildList();

    private void hideNotVisibleHeader(View view, int show) {
        // Each row of ids is one column group of headers, in the same order as the outcome groups
        // in hideNotVisibleOutcome.
        int[][] headers = {
                {R.id.headerVal1, R.id.headerVal2,R.id.headerVal3},
                {R.id.headerVal4, R.id.headerVal5,R.id.headerVal6},
                {R.id.headerVal7, R.id.headerVal8,R.id.headerVal9},
                {R.id.headerVal10, R.id.headerVal11,R.id.headerVal12, R.id.headerVal13}};
        int i = 0;
        for (int[] headerIds : headers) {
            ++i;
            for (int headerId : headerIds) {
                if (view.findViewById(headerId) != null) {
                    // Group i, counted from 1, gets the given visibility when i <= mOutcomesCount,
                    // else GONE; with mOutcomesCount 2, headerVal1 to headerVal6 get show and
                    // headerVal7 to headerVal13 become GONE. Ids missing from the layout are
                    // skipped.
                    view.findViewById(headerId).setVisibility(i <= mOutcomesCount ? show : View.GONE);
                }
            }
        }
    }

    private void hideNotVisibleOutcome(ViewHolder holder) {
        // Groups are win, total, double and fora; entries the holder never looked up are null and
        // skipped below.
        LSOutcomeView[][] outcomes = {
                {holder.eventOutcome0, holder.eventOutcome1,holder.eventOutcome2},
                {holder.eventTotalAd, holder.eventTotal1,holder.eventTotal2},
                {holder.eventDbl0, holder.eventDbl1,holder.eventDbl2},
                {holder.eventFora1, holder.eventForaAd1, holder.eventFora2, holder.eventForaAd2}};
        int i = 0;
        int show = View.INVISIBLE;
        for (LSOutcomeView[] outcomeViews : outcomes) {
            ++i;
            for (LSOutcomeView outcomeView : outcomeViews) {
                if (outcomeView != null) {
                    // Same 1-based rule as the headers: with mOutcomesCount 3 the fora views
                    // become GONE and the rest INVISIBLE.
                    outcomeView.setVisibility(i <= mOutcomesCount ? show : View.GONE);
                }
            }
        }
    }

    // Counts how many outcome column groups fit beside the side panel and the title column.
    private void calculateVisibleOutcomes() {
        final Resources r = LSApplication.getInstance().getResources();
        int width = r.getDisplayMetrics().widthPixels;
        float density = r.getDisplayMetrics().density;
        // Widths in dp of the four column groups, in header order: win, total, double, fora.
        int[] mOutcomesWidthDp = {145, 155, 155, 195};
        // Example: a 1280px wide screen at density 2 with mPanelWidth 0 gives 640dp, minus 150 for
        // the title, leaving 490dp.
        int outcomesWidthDp = (int) ((width - mPanelWidth) / density) - TITLE_WIDTH;
        mOutcomesCount = 0;
        for (int size : mOutcomesWidthDp) {
            // Continuing the example: 490-145 leaves 345, 345-155 leaves 190, 190-155 leaves 35,
            // and 35-195 is not positive, so mOutcomesCount is 3. A group that would leave exactly
            // 0 does not count.
            if (outcomesWidthDp - size > 0) {
                outcomesWidthDp -= size;
                ++mOutcomesCount;
            }
        }
    }

    protected void checkIfAllSpecial(Collection<Event> aItems) {
        // Any non-special block clears the flag and stops the scan; an empty collection, or events
        // with no blocks, leave the flag as it was.
        for(Event event : aItems) {
            for (Block block : event.getBlocks()) {
                if (block.isSpecialCase()) {
                    mIsAllSpecial = true;
                } else {
                    mIsAllSpecial = false;
                    return;
                }
            }
        }
    }

    protected void checkIfAllSpecialOneOutcome(Collection<Event> aItems) {
        // Runs only when mIsAllSpecial is set; otherwise mIsAllSpecialOneOutcome keeps its
        // previous value.
        if (mIsAllSpecial) {
            for (Event event : aItems) {
                for (Block block : event.getBlocks()) {
                    // Every block must be special and have exactly one child; the first block that
                    // fails clears the flag and stops the scan.
                    if (block.isSpecialCase() && block.getChildrenCount() == 1) {
                        mIsAllSpecialOneOutcome = true;
                    } else {
                        mIsAllSpecialOneOutcome = false;
                        return;
                    }
                }
            }
        }
    }

    private boolean isNeedReLayout(int aOrientation, @NonNull View aView) {
        boolean isNeed;
        // The marker view shows which layout variant a recycled view came from: eventFora1 for
        // tablets that keep the last group, eventTotalAd otherwise.
        if (mIsTablet && !mHideLastGroup) {
            // A landscape request needs a view that has the marker and a portrait request needs
            // one without it; any other orientation value never forces a new inflate.
            isNeed = aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventFora1) == null ||
                    (aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventFora1) != null);
        } else {
            isNeed = aOrientation == Configuration.ORIENTATION_LANDSCAPE && aView.findViewById(R.id.eventTotalAd) == null ||
                    (aOrientation == Configuration.ORIENTATION_PORTRAIT && aView.findViewById(R.id.eventTotalAd) != null);
        }
        return isNeed;
    }

    private static void enabled(ViewGroup layout, boolean aEnabled) {
        layout.setEnabled(false);
        // Walks the tree depth-first, so nested containers pass the same flag to their leaves.
        for(int idx = 0; idx < layout.getChildCount(); ++idx) {
            View child = layout.getChildAt(idx);
            if (child instanceof ViewGroup) {
                enabled((ViewGroup) child, aEnabled);
            } else if (!(child instanceof ImageButton)) {
                child.setEnabled(aEnabled);
            }
        }
    }

    @Override
    public boolean isHeaderItemViewType(int aPosition) {
        // Only Topic rows are headers; positions past the end give TYPE_UNDEF and so false.
        return getItemViewType(aPosition) == TYPE_TOPIC;
    }

    @Override
    public String getHeaderTitle(int aPosition) {
        if (aPosition < mItems.size()) {
            switch (getItemViewType(aPosition)) {

                case TYPE_TOPIC:
                    return mItems.get(aPosition).getTitle();

                case TYPE_EVENT:
                    // For an event row, the title comes from its nearest Topic ancestor, or null
                    // when it has none.
                    Ttl ttl = mItems.get(aPosition).getParent(Topic.class);
                    return ttl != null ? ttl.getTitle() : null;

                default:
                    break;
            }
        }
        return null;
    }

    @Override
    public int getHeaderImage(int aPosition) {
        if (aPosition < mItems.size()) {
            // The image comes from the item's Type ancestor, for topic and event rows alike.
            Ttl parent = mItems.get(aPosition).getParent(Type.class);
            if (parent != null) {
                return TypeImageHelper.getResourceIdByTypeName(parent.getName());
            }
        }
        // 0 means no image resource, returned for positions past the end or items without a Type
        // ancestor.
        return 0;
    }

    @Override
    public void setContentVisibility(@NonNull View aView, int aPosition, int aVisibility) {
        // The stored position drives later Topic binds in getView, so rows redrawn afterwards
        // agree with the header shown here.
        mVisibleContentHeaderIdx = aVisibility == View.VISIBLE ? aPosition : -1;
        View headerView = aView.findViewById(R.id.liveHeaderContainer);
        if (headerView != null) {
            headerView.setVisibility(mVisibleContentHeaderIdx != -1 ? View.VISIBLE : View.INVISIBLE);
        }
        // Refreshes the column headers of the given view against the latest mOutcomesCount.
        hideNotVisibleHeader(aView, View.INVISIBLE);
    }

    /**
     * Cached lookups for one event row; fields stay null when the layout variant chosen at
     * creation does not carry that view.
     */
    private static class ViewHolder {

        final LinearLayout rootView;
        final View eventRateContainer;
        final LSOutcomeView eventOutcome0, eventOutcome1, eventOutcome2;
        /**
         * Widths from the layout params at creation, or 0 when there are none; getView passes them
         * back before each bind.
         */
        final int eventOutcome0Width, eventOutcome2Width;
        final TextView eventTeam1View, eventTeam2View;
        final ImageView eventTeam1Emblem, eventTeam2Emblem;
        final TextView eventTimeView, eventLiveView;
        final View mVideoView;
        final ImageButton btnFavorite, btnCalendar;
        final TextView eventScoreTeam1View, eventScoreTeam2View;
        final TextView statusView;

        final LSOutcomeView eventTotalAd, eventTotal1, eventTotal2;
        final LSOutcomeView eventDbl0, eventDbl1, eventDbl2;
        final LSOutcomeView eventFora1, eventForaAd1, eventFora2,eventForaAd2;

        public ViewHolder(@NonNull View aRootView, int aOrientation, boolean aSpecial, boolean aTablet) {
            // The row body container, which enabled walks to grey out rows that are not
            // live-enabled.
            rootView = (LinearLayout)aRootView.findViewById(R.id.itemBodyContainer);
            eventRateContainer = aRootView.findViewById(R.id.eventRateContainer);
            eventOutcome0 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome0);
            eventOutcome1 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome1);
            eventOutcome2 = (LSOutcomeView) aRootView.findViewById(R.id.eventOutcome2);
            eventOutcome0Width = eventOutcome0.getLayoutParams() != null ? eventOutcome0.getLayoutParams().width : 0;
            eventOutcome2Width = eventOutcome2.getLayoutParams() != null ? eventOutcome2.getLayoutParams().width : 0;
            eventTeam1View = (TextView) aRootView.findViewById(R.id.eventTeam1View);
            eventTeam2View = (TextView) aRootView.findViewById(R.id.eventTeam2View);
            eventTeam1Emblem = (ImageView) aRootView.findViewById(R.id.eventTeam1Emblem);
            eventTeam2Emblem = (ImageView) aRootView.findViewById(R.id.eventTeam2Emblem);
            eventTimeView = (TextView) aRootView.findViewById(R.id.eventTimeView);
            eventLiveView = (TextView) aRootView.findViewById(R.id.tvLiveTxt);
            mVideoView = aRootView.findViewById(R.id.videoView);
            btnFavorite = (ImageButton) aRootView.findViewById(R.id.eventFavoriteBtn);
            btnCalendar = (ImageButton) aRootView.findViewById(R.id.eventCalendarBtn);
            eventScoreTeam1View = (TextView) aRootView.findViewById(R.id.eventScoreTeam1View);
            eventScoreTeam2View = (TextView) aRootView.findViewById(R.id.eventScoreTeam2View);
            statusView = (TextView) aRootView.findViewById(R.id.eventStatusView);

            // Totals exist in landscape or on tablets, but never for special rows.
            if ((aOrientation == Configuration.ORIENTATION_LANDSCAPE || aTablet) && !aSpecial) {
                eventTotalAd = (LSOutcomeView) aRootView.findViewById(R.id.eventTotalAd);
                eventTotal1 = (LSOutcomeView) aRootView.findViewById(R.id.eventTotal1);
                eventTotal2 = (LSOutcomeView) aRootView.findViewById(R.id.eventTotal2);
            } else {
                eventTotalAd = null;
                eventTotal1 = null;
                eventTotal2 = null;
            }
            // Double-chance views are looked up only on tablets for non-special rows.
            if (aTablet && !aSpecial) {
                eventDbl0 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl0);
                eventDbl1 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl1);
                eventDbl2 = (LSOutcomeView) aRootView.findViewById(R.id.eventDbl2);
            } else {
                eventDbl0 = null;
                eventDbl1 = null;
                eventDbl2 = null;
            }
            // Fora views need a tablet in landscape and a non-special row; in every other case
            // they are null and callers must check.
            if (aTablet && aOrientation == Configuration.ORIENTATION_LANDSCAPE && !aSpecial) {
                eventFora1 = (LSOutcomeView) aRootView.findViewById(R.id.eventFora1);
                eventForaAd1 = (LSOutcomeView) aRootView.findViewById(R.id.eventForaAd1);
                eventFora2 = (LSOutcomeView) aRootView.findViewById(R.id.eventFora2);
                eventForaAd2 = (LSOutcomeView) aRootView.findViewById(R.id.eventForaAd2);
            } else {
                eventFora1 = null;
                eventForaAd1 = null;
                eventFora2 = null;
                eventForaAd2 = null;
            }
        }
    }
}
