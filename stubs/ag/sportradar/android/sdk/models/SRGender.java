/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.sdk.enums.SRConstGender;

public class SRGender {

    private final SRConstGender mId;

    public SRGender(SRConstGender aId) {
        mId = aId;
    }

    public SRConstGender getId() {
        return mId;
    }
}
