/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.models.SRException;
import ag.sportradar.android.sdk.models.SRMatch;

import java.util.List;

public interface ISRMatchListCallback {

    void fullUpdateReceived(List<SRMatch> aMatches, SRException aError);

    void partialUpdateReceived(List<SRMatch> aMatches, SRException aError);
}
