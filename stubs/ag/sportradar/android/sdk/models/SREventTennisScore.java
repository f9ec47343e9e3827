/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;

/** A tennis point: the game points after it, who scored it and who served. */
public class SREventTennisScore extends SREvent {

    private final SRGamePoints mGamePoints;
    private final SRTeam mScoringTeam;
    private final SRTeam mService;

    public SREventTennisScore(SRConstEventTypes aTypeId, int aTime, SRTeam aTeam, String aName,
                              SRGamePoints aGamePoints, SRTeam aScoringTeam, SRTeam aService) {
        super(aTypeId, aTime, aTeam, aName);
        mGamePoints = aGamePoints;
        mScoringTeam = aScoringTeam;
        mService = aService;
    }

    public SRGamePoints getGamePoints() {
        return mGamePoints;
    }

    public SRTeam getScoringTeam() {
        return mScoringTeam;
    }

    public SRTeam getService() {
        return mService;
    }
}
