/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.models.SRMatch;

public interface ISRMatchListFilter {
    /** Returns true to keep the match in the list. */
    boolean filterMatch(SRMatch aMatch);
}
