/*
 * Lists either a tournament table or a tennis ranking in a RecyclerView, depending on which update
 * arrived last. Each update copies its rows into one of two lists, sets mIsRanking and keeps the
 * match. showTable then builds a fresh TableAdapter holding a copy of the active list, with the
 * other list passed as null. The adapter decides per row from which list is non-null: table rows
 * show place, team and points, ranking rows show index plus one, name and country code. Teams of
 * the current match are shown in bold.
 */
package ru.talvinex.ui.event.srevent;

import ag.sportradar.android.sdk.models.SRLiveTableItem;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRTeam;
import ag.sportradar.android.sdk.models.SRTeamTennis;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.R;

/**
 * Table tab: the tournament's live table, or for tennis the players' ranking, one row per place.
 * Ranking rows name the player and the country; the players of this match are shown in bold.
 * The event screen pushes tournament rows here instead of match data.
 */
public class SRTeamTableFragment extends SRBaseFragment {

    private RecyclerView mListView;
    private TextView mEmptyView;

    /**
     * The rows last pushed, kept for a view created later. Exactly one of the two lists is used:
     * the one of the last update.
     */
    private final List<SRLiveTableItem> mTableItems = new ArrayList<>();
    private final List<SRTeamTennis> mRanking = new ArrayList<>();
    /**
     * True after onUpdateTennisTournamentData and false after onUpdateTournamentData; it selects
     * which list showTable reads.
     */
    private boolean mIsRanking;
    /**
     * The match whose teams are shown in bold; a null match makes no row bold.
     */
    private SRMatch mMatch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sr_team_table, container, false);

        mListView = (RecyclerView) view.findViewById(R.id.srTableList);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mEmptyView = (TextView) view.findViewById(R.id.srTableEmpty);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showTable();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mListView = null;
        mEmptyView = null;
    }

    /**
     * The list is copied, since the caller keeps filling its own list.
     */
    @Override
    public void onUpdateTournamentData(final List<SRLiveTableItem> aData, final SRMatch aMatch) {
        // The ranking list keeps its old rows but is ignored while mIsRanking is false.
        mIsRanking = false;
        mTableItems.clear();
        if (aData != null) {
            mTableItems.addAll(aData);
        }
        mMatch = aMatch;
        showTable();
    }

    @Override
    public void onUpdateTennisTournamentData(final List<SRTeamTennis> aData, final SRMatch aMatch) {
        mIsRanking = true;
        mRanking.clear();
        if (aData != null) {
            mRanking.addAll(aData);
        }
        mMatch = aMatch;
        showTable();
    }

    private void showTable() {
        // Updates before onCreateView or after onDestroyView only store the rows, and
        // onViewCreated shows them later.
        if (mListView == null) {
            return;
        }
        final int count = mIsRanking ? mRanking.size() : mTableItems.size();
        // A new adapter is built on each update and fed copies, so later changes to the fragment's
        // lists do not reach rows already shown. Copying also widens the ranking to List<SRTeam>.
        mListView.setAdapter(new TableAdapter(mIsRanking ? new ArrayList<SRTeam>(mRanking) : null,
                mIsRanking ? null : new ArrayList<>(mTableItems), count, mMatch));
        // A count of 0 shows the empty text, for example after an update with a null list.
        mEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * One row per place: a live table row shows its place, team and points, a ranking row the
     * player and the country.
     */
    private static class TableAdapter extends RecyclerView.Adapter<TableViewHolder> {

        @Nullable
        private final List<SRTeam> mTeams;
        @Nullable
        private final List<SRLiveTableItem> mItems;
        /**
         * mCount comes from the caller and must not exceed the size of the non-null list, or
         * binding reads past its end.
         */
        private final int mCount;
        @Nullable
        private final SRMatch mMatch;

        TableAdapter(@Nullable final List<SRTeam> aTeams, @Nullable final List<SRLiveTableItem> aItems,
                     final int aCount, @Nullable final SRMatch aMatch) {
            mTeams = aTeams;
            mItems = aItems;
            mCount = aCount;
            mMatch = aMatch;
        }

        @Override
        public TableViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Every row uses the same layout; there is no view type.
            return new TableViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sr_team_table, parent, false));
        }

        @Override
        public void onBindViewHolder(final TableViewHolder holder, final int position) {
            final SRLiveTableItem item = mItems != null ? mItems.get(position) : null;
            // A table row shows its own position, and a ranking row shows its index plus one; for
            // example the third ranked player shows 3.
            holder.mPlaceView.setText(String.valueOf(item != null ? item.getPosition() : position + 1));

            final SRTeam team = item != null ? item.getTeam() : mTeams != null ? mTeams.get(position) : null;
            final String countryCode = team != null && team.getCountry() != null ? team.getCountry().getCountryCode() : null;
            holder.mNameView.setText(team != null ? team.getName() : "");
            // The third column holds points for a table row and the country code for a ranking
            // row, or empty text when the team has no code.
            holder.mCountryView.setText(item != null ? String.valueOf(item.getPoints()) : countryCode != null ? countryCode : "");

            // Rows are reused, so the style is set on every bind.
            final int style = isMatchTeam(team) ? Typeface.BOLD : Typeface.NORMAL;
            holder.mPlaceView.setTypeface(null, style);
            holder.mNameView.setTypeface(null, style);
        }

        @Override
        public int getItemCount() {
            return mCount;
        }

        private boolean isMatchTeam(@Nullable final SRTeam aTeam) {
            if (aTeam == null || mMatch == null) {
                return false;
            }
            // Teams are matched by team id, so equal teams held in different model objects are
            // still found.
            return (mMatch.getTeam1() != null && mMatch.getTeam1().getTeamId() == aTeam.getTeamId())
                    || (mMatch.getTeam2() != null && mMatch.getTeam2().getTeamId() == aTeam.getTeamId());
        }
    }

    private static class TableViewHolder extends RecyclerView.ViewHolder {
        final TextView mPlaceView;
        final TextView mNameView;
        final TextView mCountryView;

        TableViewHolder(final View aRootView) {
            super(aRootView);
            mPlaceView = (TextView) aRootView.findViewById(R.id.srTablePlace);
            mNameView = (TextView) aRootView.findViewById(R.id.srTableName);
            mCountryView = (TextView) aRootView.findViewById(R.id.srTableCountry);
        }
    }
}
