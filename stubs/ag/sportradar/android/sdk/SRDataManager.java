/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.sdk.enums.SRConstGender;
import ag.sportradar.android.sdk.enums.SRConstTennisTournamentType;
import ag.sportradar.android.sdk.interfaces.ISRDataCallback;
import ag.sportradar.android.sdk.interfaces.ISRDataManager;
import ag.sportradar.android.sdk.interfaces.ISRModelCallback;
import ag.sportradar.android.sdk.interfaces.ISRTournamentModelCallback;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRTeamTennis;
import ag.sportradar.android.sdk.models.SRTournament;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory registry of matches and tournaments; callbacks run on the calling thread. */
final class SRDataManager implements ISRDataManager {

    private static final Map<Integer, SRMatch> MATCHES = new ConcurrentHashMap<>();
    private static final Map<Integer, SRTournament> TOURNAMENTS = new ConcurrentHashMap<>();

    static void register(SRMatch aMatch) {
        MATCHES.put(aMatch.getMatchId(), aMatch);
        if (aMatch.getTournament() != null) {
            TOURNAMENTS.put(aMatch.getTournamentId(), aMatch.getTournament());
        }
    }

    static SRMatch getMatch(int aMatchId) {
        return MATCHES.get(aMatchId);
    }

    static Collection<SRMatch> getMatches() {
        return MATCHES.values();
    }

    /** Delivers the registered match, or null if the id is unknown. */
    @Override
    public void findMatchById(int aMatchId, ISRModelCallback<SRMatch> aCallback) {
        aCallback.modelReceived(MATCHES.get(aMatchId));
    }

    /** Delivers the registered tournament (null if unknown); there is no second tournament. */
    @Override
    public void findTournamentById(int aTournamentId, ISRTournamentModelCallback aCallback) {
        aCallback.tournamentReceived(TOURNAMENTS.get(aTournamentId), null);
    }

    /** No ranking source exists yet, so an empty list is delivered. */
    @Override
    public void listTennisRanking(SRConstGender aGender, SRConstTennisTournamentType aType, int aLimit,
                                  ISRDataCallback<SRTeamTennis> aCallback) {
        aCallback.dataReceived(new ArrayList<SRTeamTennis>(), System.currentTimeMillis(), null);
    }
}
