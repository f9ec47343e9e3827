/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.helper.SRFixtureStructure;
import ag.sportradar.android.sdk.models.SRCupRoster;
import ag.sportradar.android.sdk.models.SRLiveTableItem;
import ag.sportradar.android.sdk.models.SRPlayerTeamSeason;
import ag.sportradar.android.sdk.models.SRSeason;
import ag.sportradar.android.sdk.models.SRTournament;

import java.util.List;
import java.util.Map;

/** Tournament data from SRTournament.loadAdditionalData; aCode is a status code. */
public interface ISRTournamentListener {

    void liveTableReceived(SRTournament aTournament, List<SRLiveTableItem> aItems);

    void liveTableReceived(SRTournament aTournament, List<SRLiveTableItem> aItems, int aCode);

    void cupRosterReceived(SRTournament aTournament, SRCupRoster aCupRoster);

    void seasonFixturesReceived(SRFixtureStructure aFixtures);

    void seasonTopStatsReceived(SRSeason aSeason, Map<Integer, List<SRPlayerTeamSeason>> aTopStats);
}
