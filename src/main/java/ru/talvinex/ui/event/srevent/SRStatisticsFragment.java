/*
 * Builds a table of per-team figures for one match and shows it as inflated rows under two team
 * name headers. Updates from either callback go through updateMatch into mMatch. showStatistics
 * redraws from it whenever both the view and a match exist, so a match pushed before onCreateView
 * is displayed in onViewCreated. Tennis matches are counted by getTennisRows and every other match
 * by getRows; both return (title, team 1, team 2) string rows, and addCountRow decides whether a
 * count row appears.
 */
package ru.talvinex.ui.event.srevent;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;
import ag.sportradar.android.sdk.enums.SRConstSports;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SREventPeriodScoreChange;
import ag.sportradar.android.sdk.models.SREventTennisScore;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRMatchTennis;
import ag.sportradar.android.sdk.models.SRTeam;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.R;
import ru.talvinex.utils.Triplet;

/**
 * Statistics tab: per-team figures of the match, counted from its events. Football shows goals,
 * yellow and red cards; tennis shows points and games won; every sport but tennis also shows the
 * score after each finished period. Rows are (title, team 1 value, team 2 value).
 */
public class SRStatisticsFragment extends SRBaseFragment {

    /**
     * Index i holds the event type whose score is shown as period i + 1, so the array length caps
     * how many period rows can appear.
     */
    private static final SRConstEventTypes[] PERIOD_TYPES = {
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_1,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_2,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_3,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_4,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_5,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_6,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_7,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_8,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_9
    };

    private TextView mTeam1View;
    private TextView mTeam2View;
    private LinearLayout mContainer;
    private TextView mEmptyView;
    /**
     * The last match pushed by the event screen; shown once the view exists.
     */
    private SRMatch mMatch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sr_statistics, container, false);

        mTeam1View = (TextView) view.findViewById(R.id.srStatisticsTeam1);
        mTeam2View = (TextView) view.findViewById(R.id.srStatisticsTeam2);
        mContainer = (LinearLayout) view.findViewById(R.id.srStatisticsContainer);
        mEmptyView = (TextView) view.findViewById(R.id.srStatisticsEmpty);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showStatistics();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the views are dropped with the view hierarchy; mMatch stays, so a recreated view
        // shows the same match again.
        mTeam1View = null;
        mTeam2View = null;
        mContainer = null;
        mEmptyView = null;
    }

    @Override
    public void onUpdateStatisticsData(final SRMatch aData) {
        updateMatch(aData);
    }

    /**
     * The figures are counted from the events, so new events update them too.
     */
    @Override
    public void onUpdateMatchData(final SRMatch aData) {
        updateMatch(aData);
    }

    private void updateMatch(final SRMatch aData) {
        // A null match keeps what is shown.
        if (aData != null) {
            mMatch = aData;
            showStatistics();
        }
    }

    private void showStatistics() {
        // mContainer stands for all four views, since they are set and cleared together; without
        // an activity there is no Context for strings and inflation.
        if (mContainer == null || mMatch == null || getActivity() == null) {
            return;
        }

        mTeam1View.setText(mMatch.getTeam1() != null ? mMatch.getTeam1().getName() : "");
        mTeam2View.setText(mMatch.getTeam2() != null ? mMatch.getTeam2().getName() : "");

        // Tennis is detected by the SRMatchTennis model class, not by the sport id.
        final List<Triplet<String, String, String>> rows = mMatch instanceof SRMatchTennis
                ? getTennisRows(getActivity(), mMatch)
                : getRows(getActivity(), mMatch);

        // The rows are rebuilt from scratch each time, so repeated updates never stack rows.
        mContainer.removeAllViews();
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (final Triplet<String, String, String> row : rows) {
            final View rowView = inflater.inflate(R.layout.item_sr_statistics, mContainer, false);
            ((TextView) rowView.findViewById(R.id.srStatisticsTitle)).setText(row.getFirst());
            ((TextView) rowView.findViewById(R.id.srStatisticsValue1)).setText(row.getSecond());
            ((TextView) rowView.findViewById(R.id.srStatisticsValue2)).setText(row.getThird());
            mContainer.addView(rowView);
        }
        // With no rows, for example a non-football match without goals, cards or finished periods,
        // only the empty text shows.
        mEmptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Goals and cards count the events of each team; events without a team are skipped. Goal and
     * card rows are shown for football always, and for other sports only when such events
     * happened. A period row shows the score of the latest event for that period.
     */
    private static List<Triplet<String, String, String>> getRows(final Context aContext, final SRMatch aMatch) {
        final List<Triplet<String, String, String>> rows = new ArrayList<>();
        final boolean isFootball = aMatch.getSportId() == SRConstSports.SPORT_SOCCER;

        final int[] goals = new int[2];
        final int[] yellowCards = new int[2];
        final int[] redCards = new int[2];
        // periods[i] stays null until an event of PERIOD_TYPES[i] carrying a score is met, and
        // null slots produce no row.
        final SREventPeriodScoreChange[] periods = new SREventPeriodScoreChange[PERIOD_TYPES.length];

        for (final SREvent event : aMatch.getEvents()) {
            final SRConstEventTypes type = event.getTypeId();
            // Period scores are taken before the team check, because the continue below skips the
            // rest of the loop for events without a matching team.
            for (int i = 0; i < PERIOD_TYPES.length; i++) {
                if (PERIOD_TYPES[i] == type && event instanceof SREventPeriodScoreChange
                        && ((SREventPeriodScoreChange) event).getPeriodScore() != null) {
                    periods[i] = (SREventPeriodScoreChange) event;
                }
            }

            final int side = getSide(aMatch, event.getTeam());
            if (side < 0) {
                continue;
            }
            if (type == SRConstEventTypes.EVENTTYPE_SCORE_CHANGED) {
                goals[side]++;
            } else if (type == SRConstEventTypes.EVENTTYPE_YELLOW_CARD) {
                yellowCards[side]++;
            } else if (type.compareTo(SRConstEventTypes.EVENTTYPE_RED_CARD) >= 0
                    && type.compareTo(SRConstEventTypes.EVENTTYPE_RED_CARD_AFTER_SECOND_YELLOW) <= 0) {
                // Red cards cover every event type declared from EVENTTYPE_RED_CARD through
                // EVENTTYPE_RED_CARD_AFTER_SECOND_YELLOW, since enum compareTo follows declaration
                // order, so any type declared between them counts as a red card.
                redCards[side]++;
            }
        }

        // For football the three rows appear even at zero. For other sports a row appears only
        // when a team has a count above zero; for example hockey with goals 2:1 and no cards gives
        // just the goals row.
        addCountRow(rows, aContext.getString(R.string.sr_statistics_goals), goals, isFootball);
        addCountRow(rows, aContext.getString(R.string.sr_statistics_yellow_cards), yellowCards, isFootball);
        addCountRow(rows, aContext.getString(R.string.sr_statistics_red_cards), redCards, isFootball);

        for (int i = 0; i < periods.length; i++) {
            if (periods[i] != null) {
                // The period index is 0-based, so the title is formatted with i + 1; for example
                // periods[1] is shown as period 2.
                rows.add(Triplet.create(aContext.getString(R.string.sr_statistics_period, i + 1),
                        String.valueOf(periods[i].getPeriodScore().getTeam1Int()),
                        String.valueOf(periods[i].getPeriodScore().getTeam2Int())));
            }
        }
        return rows;
    }

    /**
     * A point goes to the scoring player, matched by abbreviation as SRTennisTranslationAdapter
     * does. A game goes to the player whose game count rose since the previous game; when both
     * counts fall (a new set), to the player ahead in the new set.
     */
    private static List<Triplet<String, String, String>> getTennisRows(final Context aContext, final SRMatch aMatch) {
        final List<Triplet<String, String, String>> rows = new ArrayList<>();
        // Without a first-player abbreviation every point goes to the second player.
        final String player1Abbr = aMatch.getTeam1() != null ? aMatch.getTeam1().getAbbr() : null;

        final int[] points = new int[2];
        final int[] games = new int[2];
        boolean hasPoints = false;
        boolean hasGames = false;
        // previous1 and previous2 hold the last period score seen, starting at 0:0 so that the
        // first score change counts as a game.
        int previous1 = 0;
        int previous2 = 0;

        for (final SREvent event : aMatch.getEvents()) {
            if (event instanceof SREventTennisScore) {
                final SRTeam scoring = ((SREventTennisScore) event).getScoringTeam();
                if (scoring != null) {
                    hasPoints = true;
                    points[player1Abbr != null && player1Abbr.equals(scoring.getAbbr()) ? 0 : 1]++;
                }
            } else if (event instanceof SREventPeriodScoreChange && ((SREventPeriodScoreChange) event).getPeriodScore() != null) {
                final int current1 = ((SREventPeriodScoreChange) event).getPeriodScore().getTeam1Int();
                final int current2 = ((SREventPeriodScoreChange) event).getPeriodScore().getTeam2Int();
                // The first player's rise is checked first. Trace: 3:2 then 4:2 gives player 1 a
                // game. 6:4 then 1:0 drops both counts, and the new-set leader, player 1, gets it.
                // 6:4 then 0:1 also drops both, and player 2 gets it. A repeated score, or an
                // equal new-set score such as 0:0, counts nothing.
                if (current1 > previous1) {
                    games[0]++;
                } else if (current2 > previous2) {
                    games[1]++;
                } else if ((current1 != previous1 || current2 != previous2) && current1 != current2) {
                    games[current1 > current2 ? 0 : 1]++;
                }
                // hasGames turns true on any period event with a score, even one that counted no
                // game, so the games row can show 0:0.
                hasGames = true;
                previous1 = current1;
                previous2 = current2;
            }
        }

        addCountRow(rows, aContext.getString(R.string.sr_statistics_points_won), points, hasPoints);
        addCountRow(rows, aContext.getString(R.string.sr_statistics_games_won), games, hasGames);
        return rows;
    }

    /**
     * 0 for the first team, 1 for the second, -1 when the event has no team or a team of neither
     * side.
     */
    private static int getSide(final SRMatch aMatch, @Nullable final SRTeam aTeam) {
        if (aTeam == null) {
            return -1;
        }
        // Teams are matched by id rather than by reference, so a team object taken from an event
        // still matches the match's own team.
        if (aMatch.getTeam1() != null && aMatch.getTeam1().getTeamId() == aTeam.getTeamId()) {
            return 0;
        }
        if (aMatch.getTeam2() != null && aMatch.getTeam2().getTeamId() == aTeam.getTeamId()) {
            return 1;
        }
        return -1;
    }

    private static void addCountRow(final List<Triplet<String, String, String>> aRows, final String aTitle,
                                    final int[] aCounts, final boolean aAlways) {
        // aAlways forces the row; otherwise the row needs a count above zero on at least one side.
        if (aAlways || aCounts[0] > 0 || aCounts[1] > 0) {
            aRows.add(Triplet.create(aTitle,
                    String.valueOf(aCounts[0]),
                    String.valueOf(aCounts[1])));
        }
    }
}
