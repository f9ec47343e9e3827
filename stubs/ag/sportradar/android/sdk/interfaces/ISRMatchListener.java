/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SRMatch;

import java.util.List;

/** Match updates from SRMatchManager; aCode is a status code. */
public interface ISRMatchListener {

    void matchEventsReceived(SRMatch aMatch, int aCode);

    void matchEventsUpdateReceived(SRMatch aMatch, List<SREvent> aUpdatedEvents, int aCode);

    void matchStatisticsReceived(SRMatch aMatch, int aCode);

    void matchCommentaryReceived(SRMatch aMatch, int aCode);

    void matchUpdateReceived(SRMatch aMatch, int aCode);

    void matchHead2HeadReceived(SRMatch aMatch, int aCode);

    void matchLineupsReceived(SRMatch aMatch, int aCode);

    void matchBetMarketsReceived(SRMatch aMatch, long aTimestamp, int aCode);
}
