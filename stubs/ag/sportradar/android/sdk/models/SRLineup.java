/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import java.util.List;

/** Lineup of one side of a match: its players in the server's order. */
public class SRLineup {

    private final List<SRPlayer> mPlayers;

    public SRLineup(List<SRPlayer> aPlayers) {
        mPlayers = aPlayers;
    }

    public List<SRPlayer> getPlayers() {
        return mPlayers;
    }
}
