package ru.talvinex.ui.event.srevent;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;
import ag.sportradar.android.sdk.enums.SRConstSports;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SREventPeriodScoreChange;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRMatchTennis;
import ag.sportradar.android.sdk.models.SRTeam;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.talvinex.R;

/**
 * Match tracker tab: the match events, newest first. Tennis matches use SRTennisTranslationAdapter
 * (games with their points); other sports list each event under the minute it happened, on the
 * side of the team it belongs to, with events of no team (start, end, periods) as title rows.
 */
public class SRTranslationFragment extends SRBaseFragment {

    private RecyclerView mListView;
    private TextView mEmptyView;
    /**
     * The last match pushed by the event screen. It can arrive before the view exists and is shown
     * once the view is created.
     */
    private SRMatch mMatch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sr_translation, container, false);

        mListView = (RecyclerView) view.findViewById(R.id.srTranslationList);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mEmptyView = (TextView) view.findViewById(R.id.srTranslationEmpty);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showMatch();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
        mEmptyView = null;
    }

    /**
     * A null match keeps what is shown.
     */
    @Override
    public void onUpdateMatchData(final SRMatch aData) {
        if (aData != null) {
            mMatch = aData;
            showMatch();
        }
    }

    private void showMatch() {
        if (mListView == null || mMatch == null || getActivity() == null) {
            return;
        }

        // The tennis adapter needs the tennis model; a tennis sport id alone is not enough.
        if (mMatch instanceof SRMatchTennis) {
            mListView.setAdapter(new SRTennisTranslationAdapter(mMatch, getActivity()));
        } else {
            mListView.setAdapter(new EventAdapter(mMatch));
        }
        mEmptyView.setVisibility(mMatch.getEvents().isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Events of any sport but tennis. Events with no team become title rows holding the event's
     * name; the rest are placed on their team's side with the minute between the sides.
     */
    private static class EventAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TITLE = 0;
        private static final int EVENT = 1;

        private final List<SREvent> mItems = new ArrayList<>();
        private final SRTeam mTeam1;
        private final boolean mIsFootball;

        EventAdapter(final SRMatch aMatch) {
            mTeam1 = aMatch.getTeam1();
            mIsFootball = aMatch.getSportId() == SRConstSports.SPORT_SOCCER;
            // getEvents keeps the order of the match, so inserting at the top gives newest first.
            for (final SREvent event : aMatch.getEvents()) {
                if (event.getTypeId() != SRConstEventTypes.EVENTTYPE_UNKNOWN) {
                    mItems.add(0, event);
                }
            }
        }

        @Override
        public int getItemViewType(final int position) {
            return mItems.get(position).getTeam() == null ? TITLE : EVENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == TITLE) {
                return new TitleViewHolder(inflater.inflate(R.layout.item_sr_translation_header, parent, false));
            }
            return new EventViewHolder(inflater.inflate(R.layout.item_sr_translation_event, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final SREvent event = mItems.get(position);
            if (holder instanceof TitleViewHolder) {
                ((TitleViewHolder) holder).mTitleView.setText(getText(event));
                return;
            }

            final EventViewHolder eventHolder = (EventViewHolder) holder;
            // The same comparison as the player timeline: the team id decides the side.
            final boolean isTeam1 = mTeam1 != null && mTeam1.getTeamId() == event.getTeam().getTeamId();
            final int icon = getIcon(event.getTypeId());

            eventHolder.mTimeView.setText(event.getTime() >= 0
                    ? String.format(Locale.getDefault(), "%d'", event.getTime())
                    : "");

            // The row is reused, so the other side is cleared every time.
            bindSide(eventHolder.mTeam1Text, eventHolder.mTeam1Icon, isTeam1 ? event : null, icon);
            bindSide(eventHolder.mTeam2Text, eventHolder.mTeam2Icon, isTeam1 ? null : event, icon);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        private void bindSide(final TextView aTextView, final ImageView aIconView, @Nullable final SREvent aEvent, final int aIcon) {
            if (aEvent == null) {
                aTextView.setText("");
                aIconView.setVisibility(View.INVISIBLE);
            } else {
                aTextView.setText(getText(aEvent));
                if (aIcon != 0) {
                    aIconView.setImageResource(aIcon);
                    aIconView.setVisibility(View.VISIBLE);
                } else {
                    aIconView.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * A score event also shows the score after it, for example "Goal 2:1".
         */
        private static String getText(final SREvent aEvent) {
            final String name = aEvent.getName() != null ? aEvent.getName() : "";
            if (aEvent instanceof SREventPeriodScoreChange && ((SREventPeriodScoreChange) aEvent).getPeriodScore() != null) {
                final SREventPeriodScoreChange scoreChange = (SREventPeriodScoreChange) aEvent;
                final String score = String.format(Locale.getDefault(), "%d:%d",
                        scoreChange.getPeriodScore().getTeam1Int(), scoreChange.getPeriodScore().getTeam2Int());
                return name.isEmpty() ? score : name + " " + score;
            }
            return name;
        }

        /**
         * Cards get their card, score events the ball or puck the player timeline uses, and other
         * events no icon (0).
         */
        private int getIcon(final SRConstEventTypes aType) {
            if (aType == SRConstEventTypes.EVENTTYPE_YELLOW_CARD) {
                return R.drawable.player_yellow_card;
            }
            if (aType.compareTo(SRConstEventTypes.EVENTTYPE_RED_CARD) >= 0
                    && aType.compareTo(SRConstEventTypes.EVENTTYPE_RED_CARD_AFTER_SECOND_YELLOW) <= 0) {
                return R.drawable.player_red_card;
            }
            switch (aType) {
                case EVENTTYPE_SCORE_CHANGED:
                case EVENTTYPE_SCORE_AFTER_NORMAL:
                case EVENTTYPE_SCORE_AFTER_EXTRATIME:
                case EVENTTYPE_SCORE_AFTER_PENALTIES:
                case EVENTTYPE_SCORE_IN_EXTRA_PERIOD_1:
                case EVENTTYPE_SCORE_IN_EXTRA_PERIOD_2:
                    return mIsFootball ? R.drawable.icon_football : R.drawable.icon_hockey;
                default:
                    return 0;
            }
        }
    }

    private static class TitleViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleView;

        TitleViewHolder(final View aRootView) {
            super(aRootView);
            mTitleView = (TextView) aRootView.findViewById(R.id.itemSrTranslationHeaderTitle);
        }
    }

    private static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView mTeam1Text;
        final ImageView mTeam1Icon;
        final TextView mTimeView;
        final TextView mTeam2Text;
        final ImageView mTeam2Icon;

        EventViewHolder(final View aRootView) {
            super(aRootView);
            mTeam1Text = (TextView) aRootView.findViewById(R.id.srEventTeam1Text);
            mTeam1Icon = (ImageView) aRootView.findViewById(R.id.srEventTeam1Icon);
            mTimeView = (TextView) aRootView.findViewById(R.id.srEventTime);
            mTeam2Text = (TextView) aRootView.findViewById(R.id.srEventTeam2Text);
            mTeam2Icon = (ImageView) aRootView.findViewById(R.id.srEventTeam2Icon);
        }
    }
}
