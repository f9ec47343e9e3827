/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** Score of a period (in tennis: games in the set). */
public class SRPeriodScore {

    private final int mTeam1;
    private final int mTeam2;

    public SRPeriodScore(int aTeam1, int aTeam2) {
        mTeam1 = aTeam1;
        mTeam2 = aTeam2;
    }

    public int getTeam1Int() {
        return mTeam1;
    }

    public int getTeam2Int() {
        return mTeam2;
    }
}
