/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

public class SRSport {

    private final int mSportId;

    /** aSportId is one of the SRConstSports ids. */
    public SRSport(int aSportId) {
        mSportId = aSportId;
    }

    public int getSportId() {
        return mSportId;
    }
}
