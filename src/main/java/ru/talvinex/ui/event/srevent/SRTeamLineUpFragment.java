/*
 * Shows both teams of a match side by side: the name, the country code, whether a line-up exists,
 * and a text list of players. onUpdateLineupsData keeps the latest non-null match, and showLineups
 * binds it whenever the views exist, including from onViewCreated, so data pushed early is not
 * lost. bindSide fills one side and is called once for team 1 with the home line-up and once for
 * team 2 with the away line-up.
 */
package ru.talvinex.ui.event.srevent;

import ag.sportradar.android.sdk.models.SRLineup;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRPlayer;
import ag.sportradar.android.sdk.models.SRTeam;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.talvinex.R;

/**
 * Line-ups tab: the home side on the left and the away side on the right, each with its name,
 * country, whether its line-up has been announced and its players.
 */
public class SRTeamLineUpFragment extends SRBaseFragment {

    private TextView mTeam1Name;
    private TextView mTeam1Country;
    private TextView mTeam1Status;
    private TextView mTeam1Players;
    private TextView mTeam2Name;
    private TextView mTeam2Country;
    private TextView mTeam2Status;
    private TextView mTeam2Players;
    /**
     * The last match pushed by the event screen; shown once the view exists.
     */
    private SRMatch mMatch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sr_team_line_up, container, false);

        mTeam1Name = (TextView) view.findViewById(R.id.srLineUpTeam1Name);
        mTeam1Country = (TextView) view.findViewById(R.id.srLineUpTeam1Country);
        mTeam1Status = (TextView) view.findViewById(R.id.srLineUpTeam1Status);
        mTeam1Players = (TextView) view.findViewById(R.id.srLineUpTeam1Players);
        mTeam2Name = (TextView) view.findViewById(R.id.srLineUpTeam2Name);
        mTeam2Country = (TextView) view.findViewById(R.id.srLineUpTeam2Country);
        mTeam2Status = (TextView) view.findViewById(R.id.srLineUpTeam2Status);
        mTeam2Players = (TextView) view.findViewById(R.id.srLineUpTeam2Players);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showLineups();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the views are released; mMatch is kept for the next view.
        mTeam1Name = null;
        mTeam1Country = null;
        mTeam1Status = null;
        mTeam1Players = null;
        mTeam2Name = null;
        mTeam2Country = null;
        mTeam2Status = null;
        mTeam2Players = null;
    }

    /**
     * A null match keeps what is shown.
     */
    @Override
    public void onUpdateLineupsData(final SRMatch aData) {
        if (aData != null) {
            mMatch = aData;
            showLineups();
        }
    }

    private void showLineups() {
        // mTeam1Name stands for all eight views, as they are found and cleared together.
        if (mTeam1Name == null || mMatch == null) {
            return;
        }
        // Team 1 is paired with the home line-up and team 2 with the away line-up; swapping these
        // would put players under the other team's name.
        bindSide(mMatch.getTeam1(), mMatch.getHomeLineup(), mTeam1Name, mTeam1Country, mTeam1Status, mTeam1Players);
        bindSide(mMatch.getTeam2(), mMatch.getAwayLineup(), mTeam2Name, mTeam2Country, mTeam2Status, mTeam2Players);
    }

    private static void bindSide(@Nullable final SRTeam aTeam, @Nullable final SRLineup aLineup,
                                 final TextView aNameView, final TextView aCountryView, final TextView aStatusView,
                                 final TextView aPlayersView) {
        aNameView.setText(aTeam != null ? aTeam.getName() : "");

        // A missing team or country gives a null code, which hides the country view; an empty code
        // hides it too.
        final String countryCode = aTeam != null && aTeam.getCountry() != null ? aTeam.getCountry().getCountryCode() : null;
        aCountryView.setText(countryCode);
        aCountryView.setVisibility(countryCode != null && !countryCode.isEmpty() ? View.VISIBLE : View.GONE);

        // Any non-null line-up counts as announced, even one with no players.
        aStatusView.setText(aLineup != null ? R.string.sr_line_up_announced : R.string.sr_line_up_not_announced);

        // One player a line: shirt number and name.
        final StringBuilder players = new StringBuilder();
        if (aLineup != null && aLineup.getPlayers() != null) {
            for (final SRPlayer player : aLineup.getPlayers()) {
                // The separator goes before every player but the first, so there is no trailing
                // newline; for example shirt numbers 1 and 9 give two lines starting "1 " and "9
                // ".
                players.append(players.length() > 0 ? "\n" : "").append(player.getShirtNumber()).append(' ').append(player.getName());
            }
        }
        // An empty builder clears the text, so a side without players shows nothing.
        aPlayersView.setText(players);
    }
}
