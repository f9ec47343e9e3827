/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** A tennis match: its teams are SRTeamTennis players and its tournament an SRTournamentTennis. */
public class SRMatchTennis extends SRMatch {

    public SRMatchTennis(int aMatchId, SRSport aSport, SRTeamTennis aTeam1, SRTeamTennis aTeam2) {
        super(aMatchId, aSport, aTeam1, aTeam2);
    }
}
