/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.models.SRTournament;

public interface ISRTournamentModelCallback {
    /** aTournament is null when nothing was found; the app ignores aOther. */
    void tournamentReceived(SRTournament aTournament, SRTournament aOther);
}
