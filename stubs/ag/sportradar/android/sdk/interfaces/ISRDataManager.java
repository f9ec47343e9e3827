/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.enums.SRConstGender;
import ag.sportradar.android.sdk.enums.SRConstTennisTournamentType;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRTeamTennis;

public interface ISRDataManager {

    void findMatchById(int aMatchId, ISRModelCallback<SRMatch> aCallback);

    void findTournamentById(int aTournamentId, ISRTournamentModelCallback aCallback);

    void listTennisRanking(SRConstGender aGender, SRConstTennisTournamentType aType, int aLimit,
                           ISRDataCallback<SRTeamTennis> aCallback);
}
