/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** A player of a lineup. */
public class SRPlayer {

    private final int mShirtNumber;
    private final String mName;

    public SRPlayer(int aShirtNumber, String aName) {
        mShirtNumber = aShirtNumber;
        mName = aName;
    }

    public int getShirtNumber() {
        return mShirtNumber;
    }

    public String getName() {
        return mName;
    }
}
