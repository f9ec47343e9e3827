/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.internal.sdk.common;

/** Holds the SDK settings; the crest base URL comes from the system property sportradar.crestBaseUrl. */
public final class SRConfigManager {

    private static final SRConfigManager INSTANCE = new SRConfigManager();

    private SRConfigManager() {
    }

    public static SRConfigManager getInstance() {
        return INSTANCE;
    }

    /** Base URL of the team crest images, without a trailing slash; empty when not configured. */
    public String getCrestBaseUrl() {
        return System.getProperty("sportradar.crestBaseUrl", "");
    }
}
