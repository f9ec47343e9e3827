/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;

/**
 * A score change: the end of a period (in tennis: of a game) with the period score after it, or a
 * goal with the match score after it.
 */
public class SREventPeriodScoreChange extends SREvent {

    private final SRPeriodScore mPeriodScore;
    private final String mScoreDescription;

    public SREventPeriodScoreChange(SRConstEventTypes aTypeId, int aTime, SRTeam aTeam, String aName,
                                    SRPeriodScore aPeriodScore, String aScoreDescription) {
        super(aTypeId, aTime, aTeam, aName);
        mPeriodScore = aPeriodScore;
        mScoreDescription = aScoreDescription;
    }

    public SRPeriodScore getPeriodScore() {
        return mPeriodScore;
    }

    public String getScoreDescription() {
        return mScoreDescription;
    }
}
