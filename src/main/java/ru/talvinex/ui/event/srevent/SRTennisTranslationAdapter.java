/*
 * Turns a tennis match's event list into RecyclerView rows, newest first: title rows for match
 * start, match end and period start, one row per finished game with its winner, point balls and
 * game count, one row for the game in progress, and a closing footer. The constructor does all
 * grouping once, inserting into mItems and mTypes in parallel at index 0. getItemViewType reads
 * mTypes to pick a row kind, and onBindViewHolder casts the mItems entry back to the shape the
 * constructor stored for that kind. The view holders size their ball rows from the screen width
 * and the measured player names.
 */
package ru.talvinex.ui.event.srevent;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SREventPeriodScoreChange;
import ag.sportradar.android.sdk.models.SREventTennisScore;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRMatchTennis;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.utils.Pair;
import ru.talvinex.utils.Triplet;

public class SRTennisTranslationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row kinds returned by getItemViewType. FOOTER is the one extra position past the last item,
     * and EVENT_CURRENT is the game still in progress.
     */
    private static final int HEADER = 0;
    private static final int EVENT = 1;
    private static final int FOOTER = 2;
    private static final int EVENT_CURRENT = 3;

    /**
     * Event types drawn as a title row showing the event name.
     */
    private static final List<SRConstEventTypes> HEADER_EVENTS = new ArrayList<>(Arrays.asList(
            SRConstEventTypes.EVENTTYPE_MATCH_STARTED,
            SRConstEventTypes.EVENTTYPE_MATCH_ENDED,
            SRConstEventTypes.EVENTTYPE_PERIOD_STARTED
    ));

    /**
     * The constructor skips events of any other type; only membership is checked, so the order
     * here does not matter.
     */
    private static final List<SRConstEventTypes> SUPPORTED_EVENTS = new ArrayList<>(Arrays.asList(
            SRConstEventTypes.EVENTTYPE_MATCH_STARTED,
            SRConstEventTypes.EVENTTYPE_MATCH_ENDED,
            SRConstEventTypes.EVENTTYPE_PERIOD_STARTED,

            SRConstEventTypes.EVENTTYPE_TENNIS_SCORE_CHANGED,

            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_1,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_2,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_3,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_4,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_5,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_6,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_7,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_8,
            SRConstEventTypes.EVENTTYPE_SCORE_AFTER_PERIOD_9
    ));

    /**
     * Row payloads, newest first: an SREvent for title rows, a Triplet for a finished game, or a
     * Pair for the current game. The Triplet holds the period score change, its points and whether
     * player 1 won. The Pair holds the points and whether player 1 served. mTypes holds the
     * matching type at the same index.
     */
    private final List<Object> mItems;
    private final List<SRConstEventTypes> mTypes;
    private final String mPlayer1Name;
    /**
     * Sides are decided by comparing an event team's abbreviation with this value. No player 2
     * abbreviation is kept, so anything that does not match counts as player 2.
     */
    private final String mPlayer1Abbr;
    private final String mPlayer2Name;
    private final int mPlayer1Color;
    private final int mPlayer2Color;
    private final Context mCtx;

    /**
     * The match must be an SRMatchTennis, or the casts throw ClassCastException. Each kept event
     * is inserted at index 0, which reverses the order getEvents returns them in.
     */
    public SRTennisTranslationAdapter(final SRMatch aMatch, final Context aCtx) {
        mItems = new ArrayList<>();
        mTypes = new ArrayList<>();
        mCtx = aCtx;

        mPlayer1Name = ((SRMatchTennis) aMatch).getTeam1().getName();
        mPlayer1Abbr = ((SRMatchTennis) aMatch).getTeam1().getAbbr();
        mPlayer2Name = ((SRMatchTennis) aMatch).getTeam2().getName();

        // Colors for the win marker bar on a finished game row, one per player.
        mPlayer1Color = LSApplication.getInstance().getResources().getColor(R.color.sr_orange_dark);
        mPlayer2Color = LSApplication.getInstance().getResources().getColor(R.color.sr_green_dark);

        // Point events since the last period score change. They become the points of the next
        // finished game, or of the current game if no score change follows.
        final List<SREventTennisScore> events = new ArrayList<>();
        int firstScore = 0;
        // Player 2's period score at the previous score change, starting at 0.
        int secondScore = 0;

        for (SREvent event : aMatch.getEvents()) {
            if (!SUPPORTED_EVENTS.contains(event.getTypeId())) {
                continue;
            }
            if (event instanceof SREventTennisScore) {
                events.add((SREventTennisScore) event);
            } else if (event instanceof SREventPeriodScoreChange) {
                // check score for first team
                final int locFirstScore = ((SREventPeriodScoreChange) event).getPeriodScore().getTeam1Int();
                final int locSecondScore = ((SREventPeriodScoreChange) event).getPeriodScore().getTeam2Int();
                // A drop in the total game count means a new set, where the counts restart from 0.
                final int prevFirstScore = locFirstScore + locSecondScore < firstScore + secondScore ? 0 : firstScore;
                // The list is copied because events is cleared right after. The Boolean is true
                // when player 1's game count changed, meaning player 1 won this game.
                // EVENTTYPE_UNKNOWN makes getItemViewType treat the entry as a finished game row.
                mItems.add(0, Triplet.create(event, new ArrayList(events), locFirstScore != prevFirstScore));
                mTypes.add(0, SRConstEventTypes.EVENTTYPE_UNKNOWN);
                events.clear();
                firstScore = locFirstScore;
                secondScore = locSecondScore;
            } else {
                // Title events are stored unchanged with their own type, which getItemViewType
                // matches against HEADER_EVENTS.
                mItems.add(0, event);
                mTypes.add(0, event.getTypeId());
            }
        }
        // Points left after the last score change form the game in progress. The row is added only
        // when at least one such point exists, and EVENTTYPE_FUN_FACT serves purely as the marker
        // for this row. The Boolean is true when player 1 served the first of these points.
        if (!events.isEmpty()) {
            mItems.add(0, Pair.create(new ArrayList<>(events), mPlayer1Abbr.equals(events.get(0).getService().getAbbr())));
            mTypes.add(0, SRConstEventTypes.EVENTTYPE_FUN_FACT);
        }
    }

    /**
     * Title row for match and period events.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitleView;

        public HeaderViewHolder(final View aRootView) {
            super(aRootView);
            mTitleView = (TextView) aRootView.findViewById(R.id.itemSrTranslationHeaderTitle);
        }
    }

    /**
     * Finished game row: names, game counts, one row of balls per player, the score description,
     * and a colored marker for the winner.
     */
    public static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView mPlayer1Name;
        final View mPlayer1Ball;
        final TextView mPlayer1Score;
        final LinearLayout mPlayer1BallContainer;
        final TextView mPlayer2Name;
        final View mPlayer2Ball;
        final TextView mPlayer2Score;
        final TextView mComment;
        final View mWinMarker;
        final LinearLayout mPlayer2BallContainer;

        public EventViewHolder(final View aRootView, final String aPlayer1Name, final String aPlayer2Name) {
            super(aRootView);

            mPlayer1Name = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer1);
            mPlayer1Name.setText(aPlayer1Name);
            mPlayer1Ball = aRootView.findViewById(R.id.itemSrTranslationPlayer1Ball);

            // Names are measured at 14sp, the size a winner's name gets in onBindViewHolder, then
            // set back to 12sp. Player 1's paint is used to measure both names.
            mPlayer1Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            final float widthTeam1 = mPlayer1Name.getPaint().measureText(aPlayer1Name);
            final float widthTeam2 = mPlayer1Name.getPaint().measureText(aPlayer2Name);
            final DisplayMetrics displayMetrics = LSApplication.getInstance().getResources().getDisplayMetrics();
            // Room left for balls is the screen width minus 100dp and the wider name. For example,
            // at density 2 with 720px width and a 150px name, 720 - 200 - 150 = 370px. That is
            // below the 300dp cap of 600px, so each ball container is 370px wide.
            final float scoreContainerWidth = displayMetrics.widthPixels - 100 * displayMetrics.density - Math.max(widthTeam1, widthTeam2);

            mPlayer1Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mPlayer1Score = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer1Score);
            mPlayer1BallContainer = (LinearLayout) aRootView.findViewById(R.id.itemSrTranslationPlayer1Balls);
            final LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mPlayer1BallContainer.getLayoutParams();
            // Width is set only when the layout already supplies params. Both containers get the
            // same width so the two ball rows line up.
            if (layoutParams1 != null) {
                layoutParams1.width = (int) Math.min(scoreContainerWidth, 300f * displayMetrics.density);
            }

            mPlayer2Name = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer2);
            mPlayer2Name.setText(aPlayer2Name);
            mPlayer2Ball = aRootView.findViewById(R.id.itemSrTranslationPlayer2Ball);
            mPlayer2Score = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer2Score);
            mPlayer2BallContainer = (LinearLayout) aRootView.findViewById(R.id.itemSrTranslationPlayer2Balls);
            final LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mPlayer2BallContainer.getLayoutParams();
            if (layoutParams2 != null) {
                layoutParams2.width = (int) Math.min(scoreContainerWidth, 300f * displayMetrics.density);
            }

            mComment = (TextView) aRootView.findViewById(R.id.itemSrTranslationComment);
            mWinMarker = aRootView.findViewById(R.id.itemSrTranslationPlayerMarker);
        }
    }

    /**
     * Row for the game in progress, showing balls per point and the current game points, with
     * advantage shown as A. Unlike the finished row, the ball spacing depends on how many points
     * fit.
     */
    public static class EventCurrentViewHolder extends RecyclerView.ViewHolder {
        final TextView mPlayer1Name;
        final View mPlayer1Ball;
        final TextView mPlayer1Score;
        final LinearLayout mPlayer1BallContainer;
        final TextView mPlayer2Name;
        final View mPlayer2Ball;
        final TextView mPlayer2Score;
        final LinearLayout mPlayer2BallContainer;
        final float mDensity;
        final int mSpaceWidth;
        final int mImageWidth;
        private final int mMaxBallsWidth;

        public EventCurrentViewHolder(final View aRootView, final String aPlayer1Name, final String aPlayer2Name) {
            super(aRootView);
            mPlayer1Name = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer1);
            mPlayer1Name.setText(aPlayer1Name);
            mPlayer1Ball = aRootView.findViewById(R.id.itemSrTranslationPlayer1Ball);

            final DisplayMetrics displayMetrics = LSApplication.getInstance().getResources().getDisplayMetrics();
            mDensity = displayMetrics.density;
            // Fixed gap between balls and the assumed width of one ball, both converted to pixels.
            mSpaceWidth = (int) (50f * mDensity);
            mImageWidth = (int) (8f * mDensity);

            final float widthTeam1 = mPlayer1Name.getPaint().measureText(aPlayer1Name);
            final float widthTeam2 = mPlayer1Name.getPaint().measureText(aPlayer2Name);
            // Names are measured at the layout's own text size here, and 120dp is reserved instead
            // of 100dp. The result is capped at 280dp.
            final float scoreContainerWidth = displayMetrics.widthPixels - 120 * mDensity - Math.max(widthTeam1, widthTeam2);
            mMaxBallsWidth = (int) Math.min(scoreContainerWidth, 280f * mDensity);

            mPlayer1Score = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer1Score);
            mPlayer1BallContainer = (LinearLayout) aRootView.findViewById(R.id.itemSrTranslationPlayer1Balls);

            mPlayer2Name = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer2);
            mPlayer2Name.setText(aPlayer2Name);
            mPlayer2Ball = aRootView.findViewById(R.id.itemSrTranslationPlayer2Ball);
            mPlayer2Score = (TextView) aRootView.findViewById(R.id.itemSrTranslationPlayer2Score);
            mPlayer2BallContainer = (LinearLayout) aRootView.findViewById(R.id.itemSrTranslationPlayer2Balls);
        }

        /**
         * Adds one ball per point to each player's container, enabled only in the row of the
         * player who scored it, with a Space between neighbours. Expects both containers to be
         * empty; onBindViewHolder clears them first.
         */
        public void updateBallsLayout(final List<SREventTennisScore> aScores, final String aPlayer1Abbr, final Context aCtx) {
            boolean bFirst = true;
            // balls plus the spaces between them
            final int width = mImageWidth * aScores.size() + mSpaceWidth * (aScores.size() - 1);
            final int widthSpace;
            // When the balls do not fit with 50dp gaps, both containers are pinned to the maximum,
            // and widthSpace 0 gives each Space weight 1 to share the leftover width. For example,
            // at density 2 five points need 5*16 + 4*100 = 480px, so a 400px maximum makes the
            // gaps flexible.
            if (mMaxBallsWidth < width) {
                final LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) mPlayer1BallContainer.getLayoutParams();
                if (layoutParams1 != null) {
                    layoutParams1.width = mMaxBallsWidth;
                }
                final LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) mPlayer2BallContainer.getLayoutParams();
                if (layoutParams2 != null) {
                    layoutParams2.width = mMaxBallsWidth;
                }
                widthSpace = 0;
            } else {
                widthSpace = mSpaceWidth;
            }

            for (final SREventTennisScore score : aScores) {
                final boolean isFirstTeam = aPlayer1Abbr.equals(score.getScoringTeam().getAbbr());
                // No Space goes before the first ball, so n points give n balls and n - 1 gaps,
                // matching the width formula above.
                if (!bFirst) {
                    final Space space = new Space(aCtx);
                    mPlayer1BallContainer.addView(space);
                    final LinearLayout.LayoutParams spaceLayoutParams = (LinearLayout.LayoutParams) space.getLayoutParams();
                    if (widthSpace == 0) {
                        spaceLayoutParams.weight = 1;
                    }
                    spaceLayoutParams.width = widthSpace;
                    space.forceLayout();

                    final Space space2 = new Space(aCtx);
                    mPlayer2BallContainer.addView(space2);
                    final LinearLayout.LayoutParams spaceLayoutParams2 = (LinearLayout.LayoutParams) space2.getLayoutParams();
                    if (widthSpace == 0) {
                        spaceLayoutParams2.weight = 1;
                    }
                    spaceLayoutParams2.width = widthSpace;
                    space2.forceLayout();
                }
                bFirst = false;
                final ImageView pin1 = new ImageView(aCtx);
                mPlayer1BallContainer.addView(pin1);
                pin1.setImageResource(R.drawable.bkg_tennis_ball);
                // Both rows get a ball for every point so they stay aligned; the enabled state
                // marks which side won the point.
                pin1.setEnabled(isFirstTeam);
                final ImageView pin2 = new ImageView(aCtx);
                mPlayer2BallContainer.addView(pin2);
                pin2.setImageResource(R.drawable.bkg_tennis_ball);
                pin2.setEnabled(!isFirstTeam);
            }
        }
    }

    /**
     * Footer row; nothing is bound to it.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // The footer position equals mItems.size() because getItemCount adds one. Title types map
        // to HEADER, EVENTTYPE_FUN_FACT maps to EVENT_CURRENT, and every other type maps to EVENT,
        // including the EVENTTYPE_UNKNOWN finished games.
        return position == mItems.size() ? FOOTER : HEADER_EVENTS.contains(mTypes.get(position)) ?
                    HEADER : mTypes.get(position) == SRConstEventTypes.EVENTTYPE_FUN_FACT ? EVENT_CURRENT : EVENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Each view type inflates its own layout without attaching it to the parent. The game rows
        // receive the player names when they are created.
        switch (viewType) {
            case HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_sr_translation_header, parent, false));
            case EVENT:
                return new EventViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_sr_tennis_translation, parent, false), mPlayer1Name, mPlayer2Name);
            case EVENT_CURRENT:
                return new EventCurrentViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_sr_tennis_translation_current, parent, false), mPlayer1Name, mPlayer2Name);
            case FOOTER:
                return new FooterViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_sr_translation_footer, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The footer position has no payload to bind.
        if (position >= mItems.size()) {
            return;
        }
        switch (getItemViewType(position)) {
            case HEADER:
                ((HeaderViewHolder) holder).mTitleView.setText(((SREvent) mItems.get(position)).getName());
                break;
            case EVENT:
                final EventViewHolder placeHolder = (EventViewHolder) holder;
                // The constructor stores finished games as this Triplet; getThird is true when
                // player 1 won the game.
                final Triplet<SREventPeriodScoreChange, List<SREventTennisScore>, Boolean> item = (Triplet) mItems.get(position);
                final List<SREventTennisScore> scores = item.getSecond();
                final SREventPeriodScoreChange scoreChange = item.getFirst();

                // The winner's name and score are enabled, and the winner's name is shown at 14sp;
                // the loser's name is shown at 12sp.
                placeHolder.mPlayer1Name.setEnabled(item.getThird());
                placeHolder.mPlayer1Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getThird() ? 14 : 12);

                placeHolder.mPlayer2Name.setEnabled(!item.getThird());
                placeHolder.mPlayer2Name.setTextSize(TypedValue.COMPLEX_UNIT_SP, !item.getThird() ? 14 : 12);

                placeHolder.mPlayer1Score.setText(String.format("%d", scoreChange.getPeriodScore().getTeam1Int()));
                placeHolder.mPlayer1Score.setEnabled(item.getThird());
                placeHolder.mPlayer2Score.setText(String.format("%d", scoreChange.getPeriodScore().getTeam2Int()));
                placeHolder.mPlayer2Score.setEnabled(!item.getThird());

                // The server defaults to player 1 when no point in the game shows 15-0 or 0-15.
                boolean isFirstPlayer = true;
                boolean bFirst = true;

                // Holders are reused, so balls from an earlier bind are removed before rebuilding.
                placeHolder.mPlayer1BallContainer.removeAllViews();
                placeHolder.mPlayer2BallContainer.removeAllViews();
                placeHolder.mComment.setText(scoreChange.getScoreDescription());
                for (final SREventTennisScore score : scores) {
                    // A 15-0 or 0-15 score is the first point of a game, so its server is taken as
                    // the game's server. If several points match, the last one decides.
                    if (score.getGamePoints().getTeam1Score() == 0 && score.getGamePoints().getTeam2Score() == 15
                            || score.getGamePoints().getTeam2Score() == 0 && score.getGamePoints().getTeam1Score() == 15) {
                        isFirstPlayer = mPlayer1Abbr.equals(score.getService().getAbbr());
                    }
                    final boolean isFirstTeam = mPlayer1Abbr.equals(score.getScoringTeam().getAbbr());
                    if (!bFirst) {
                        final Space space = new Space(mCtx);
                        placeHolder.mPlayer1BallContainer.addView(space);
                        final LinearLayout.LayoutParams spaceLayoutParams = (LinearLayout.LayoutParams) space.getLayoutParams();
                        // Gaps here always use weight 1 and zero width, spreading the balls across
                        // the fixed container width set in the holder.
                        spaceLayoutParams.weight = 1;
                        spaceLayoutParams.width = 0;
                        space.forceLayout();

                        final Space space2 = new Space(mCtx);
                        placeHolder.mPlayer2BallContainer.addView(space2);
                        final LinearLayout.LayoutParams spaceLayoutParams2 = (LinearLayout.LayoutParams) space2.getLayoutParams();
                        spaceLayoutParams2.weight = 1;
                        spaceLayoutParams2.width = 0;
                        space2.forceLayout();
                    }
                    bFirst = false;
                    final ImageView pin1 = new ImageView(mCtx);
                    placeHolder.mPlayer1BallContainer.addView(pin1);
                    pin1.setImageResource(R.drawable.bkg_tennis_ball);
                    pin1.setEnabled(isFirstTeam);
                    final ImageView pin2 = new ImageView(mCtx);
                    placeHolder.mPlayer2BallContainer.addView(pin2);
                    pin2.setImageResource(R.drawable.bkg_tennis_ball);
                    pin2.setEnabled(!isFirstTeam);
                }
                placeHolder.mPlayer1Ball.setVisibility(isFirstPlayer ? View.VISIBLE : View.INVISIBLE);
                placeHolder.mPlayer2Ball.setVisibility(!isFirstPlayer ? View.VISIBLE : View.INVISIBLE);
                // The marker color follows the game winner, using player 1's color when getThird
                // is true.
                placeHolder.mWinMarker.setBackgroundColor(item.getThird() ? mPlayer1Color : mPlayer2Color);
                break;
            case EVENT_CURRENT:
                final EventCurrentViewHolder placeHolderCurrent = (EventCurrentViewHolder) holder;

                final Pair<List<SREventTennisScore>, Boolean> itemCurrent = (Pair) mItems.get(position);
                final List<SREventTennisScore> scoresCurrent = itemCurrent.getFirst();

                // The Pair's Boolean says whether player 1 served the first point of this game.
                placeHolderCurrent.mPlayer1Ball.setVisibility(itemCurrent.getSecond() ? View.VISIBLE : View.INVISIBLE);
                placeHolderCurrent.mPlayer2Ball.setVisibility(!itemCurrent.getSecond() ? View.VISIBLE : View.INVISIBLE);

                placeHolderCurrent.mPlayer1BallContainer.removeAllViews();
                placeHolderCurrent.mPlayer2BallContainer.removeAllViews();

                placeHolderCurrent.updateBallsLayout(scoresCurrent, mPlayer1Abbr, mCtx);

                // The list is never empty here, because the constructor adds this row only when
                // points exist.
                final SREventTennisScore scoreCurrent = scoresCurrent.get(scoresCurrent.size()-1);
                final int team1Score = scoreCurrent.getGamePoints().getTeam1Score();
                final int team2Score = scoreCurrent.getGamePoints().getTeam2Score();
                // Points above 40 mean advantage: the higher side shows A and the other its
                // number. For example, 50 against 40 shows A and 40.
                if (team1Score > 40 || team2Score > 40) {
                    if (team1Score > team2Score) {
                        placeHolderCurrent.mPlayer1Score.setText("A");
                        placeHolderCurrent.mPlayer2Score.setText(String.format("%d", team2Score));
                    } else {
                        placeHolderCurrent.mPlayer1Score.setText(String.format("%d", team1Score));
                        placeHolderCurrent.mPlayer2Score.setText("A");
                    }
                } else {
                    placeHolderCurrent.mPlayer1Score.setText(String.format("%d", team1Score));
                    placeHolderCurrent.mPlayer2Score.setText(String.format("%d", team2Score));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so a match with no kept events still shows the
        // footer.
        return mItems.size() + 1;
    }
}
