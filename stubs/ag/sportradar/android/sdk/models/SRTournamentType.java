/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.sdk.enums.SRConstTennisTournamentType;

public class SRTournamentType {

    private final SRConstTennisTournamentType mId;

    public SRTournamentType(SRConstTennisTournamentType aId) {
        mId = aId;
    }

    public SRConstTennisTournamentType getId() {
        return mId;
    }
}
