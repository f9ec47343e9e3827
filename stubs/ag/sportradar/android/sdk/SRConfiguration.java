/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import java.util.TimeZone;

/** SDK settings, built with chained setters. */
public final class SRConfiguration {

    private String mAppKey;
    private TimeZone mTimezone;
    private String mLanguageCode;

    public SRConfiguration setAppKey(String aAppKey) {
        mAppKey = aAppKey;
        return this;
    }

    public SRConfiguration setTimezone(TimeZone aTimezone) {
        mTimezone = aTimezone;
        return this;
    }

    public SRConfiguration setLanguageCode(String aLanguageCode) {
        mLanguageCode = aLanguageCode;
        return this;
    }
}
