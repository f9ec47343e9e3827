/*
 * Abstract fragment base whose hooks for lineup, statistics, match, tournament, tennis tournament
 * and video updates, and for orientation changes, do nothing by default. A caller can push every
 * kind of update to any subclass, and each subclass overrides only the updates it actually shows.
 */
package ru.talvinex.ui.event.srevent;

import ag.sportradar.android.sdk.models.SRLiveTableItem;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRTeamTennis;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.talvinex.video.VideoInfo;

public abstract class SRBaseFragment extends Fragment {

    public void onUpdateLineupsData(final SRMatch aData) {
    }

    public void onUpdateStatisticsData(final SRMatch aData) {
    }

    public void onUpdateMatchData(final SRMatch aData) {
    }

    public void onUpdateTournamentData(final List<SRLiveTableItem> aData, final SRMatch aMatch) {
    }

    public void onUpdateTennisTournamentData(final List<SRTeamTennis> aData, final SRMatch aMatch) {
    }

    public void onUpdateVideo(final VideoInfo aInfo, final String aId, final String aNid) {
    }
    
    public void updateLayoutOnOrientationChanged(Configuration newConfig) {
    }
}
