/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** Points in the current tennis game: 0, 15, 30, 40, and above 40 for an advantage. */
public class SRGamePoints {

    private final int mTeam1Score;
    private final int mTeam2Score;

    public SRGamePoints(int aTeam1Score, int aTeam2Score) {
        mTeam1Score = aTeam1Score;
        mTeam2Score = aTeam2Score;
    }

    public int getTeam1Score() {
        return mTeam1Score;
    }

    public int getTeam2Score() {
        return mTeam2Score;
    }
}
