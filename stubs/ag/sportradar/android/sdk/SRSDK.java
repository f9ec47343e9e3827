/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.sdk.interfaces.ISRDataManager;
import ag.sportradar.android.sdk.interfaces.ISRSDKCallback;
import ag.sportradar.android.sdk.models.SRMatch;

import android.content.Context;

/** SDK entry point. Data comes only from matches passed to register. */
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

    /** Makes a match, and its tournament if set, known to the data manager and the other managers. */
    public static void register(SRMatch aMatch) {
        SRDataManager.register(aMatch);
    }
}
