/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.models.SRException;

import java.util.List;

public interface ISRDataCallback<T> {
    /** aTimestamp is the delivery time in milliseconds; aError is null on success. */
    void dataReceived(List<T> aData, long aTimestamp, SRException aError);
}
