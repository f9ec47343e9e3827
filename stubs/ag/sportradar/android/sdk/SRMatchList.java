/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.sdk.interfaces.ISRMatchListCallback;
import ag.sportradar.android.sdk.interfaces.ISRMatchListFilter;
import ag.sportradar.android.sdk.models.SRMatch;

import java.util.ArrayList;
import java.util.List;

/**
 * Delivers the registered matches accepted by the filter once, as a full update, from the
 * constructor. The two int arguments are accepted and ignored.
 */
public final class SRMatchList {

    public SRMatchList(ISRMatchListCallback aCallback, ISRMatchListFilter aFilter, int aFromDay, int aToDay) {
        final List<SRMatch> matches = new ArrayList<>();
        for (SRMatch match : SRDataManager.getMatches()) {
            if (aFilter == null || aFilter.filterMatch(match)) {
                matches.add(match);
            }
        }
        aCallback.fullUpdateReceived(matches, null);
    }

    /** Nothing is held after the constructor, so there is nothing to release. */
    public void destroy() {
    }
}
