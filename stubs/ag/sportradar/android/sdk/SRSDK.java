/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.sdk.interfaces.ISRDataManager;
import ag.sportradar.android.sdk.interfaces.ISRSDKCallback;

import android.content.Context;

/**
 * SDK entry point. Match data comes from the server of the system property talvinex.server (see
 * SRServer).
 */
public final class SRSDK {

    private static final SRSDK INSTANCE = new SRSDK();

    private final ISRDataManager mDataManager = new SRDataManager();
    private volatile SRConfiguration mConfiguration;

    private SRSDK() {
    }

    /** Stores the configuration and reports success at once, on the calling thread. */
    public static void start(Context aContext, SRConfiguration aConfiguration, ISRSDKCallback aCallback) {
        INSTANCE.mConfiguration = aConfiguration;
        if (aCallback != null) {
            aCallback.initializationFinished(true, null);
        }
    }

    public static SRSDK getInstance() {
        return INSTANCE;
    }

    public ISRDataManager getDataManager() {
        return mDataManager;
    }
}
