/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import java.util.List;

public class SRTournamentTennis extends SRTournament {

    private final SRGender mGender;
    private final SRTournamentType mType;

    public SRTournamentTennis(int aTournamentId, List<SRLiveTableItem> aLiveTable, SRGender aGender,
                              SRTournamentType aType) {
        super(aTournamentId, aLiveTable);
        mGender = aGender;
        mType = aType;
    }

    public SRGender getGender() {
        return mGender;
    }

    public SRTournamentType getType() {
        return mType;
    }
}
