/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.sdk.models.SRMatch;

public final class SRSyncManager {

    private SRSyncManager() {
    }

    /** Returns the kept (fetched) version of the match, the match itself if none, or null for null. */
    public static SRMatch sync(SRMatch aMatch) {
        if (aMatch == null) {
            return null;
        }
        final SRMatch known = SRDataManager.getMatch(aMatch.getMatchId());
        return known != null ? known : aMatch;
    }
}
