/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

public class SRCountry {

    private final String mCountryCode;

    public SRCountry(String aCountryCode) {
        mCountryCode = aCountryCode;
    }

    public String getCountryCode() {
        return mCountryCode;
    }
}
