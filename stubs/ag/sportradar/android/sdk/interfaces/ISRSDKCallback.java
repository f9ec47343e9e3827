/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

import ag.sportradar.android.sdk.models.SRException;

public interface ISRSDKCallback {
    void initializationFinished(boolean aSuccess, SRException aError);
}
