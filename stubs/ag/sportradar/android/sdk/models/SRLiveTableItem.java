/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** One row of a tournament live table: the place, the team and its points. */
public class SRLiveTableItem {

    private final int mPosition;
    private final SRTeam mTeam;
    private final int mPoints;

    public SRLiveTableItem(int aPosition, SRTeam aTeam, int aPoints) {
        mPosition = aPosition;
        mTeam = aTeam;
        mPoints = aPoints;
    }

    public int getPosition() {
        return mPosition;
    }

    public SRTeam getTeam() {
        return mTeam;
    }

    public int getPoints() {
        return mPoints;
    }
}
