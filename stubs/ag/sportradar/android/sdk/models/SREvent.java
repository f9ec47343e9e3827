/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;

/** A match event. Its match is set when it is added with SRMatch.addEvent. */
public class SREvent {

    private final SRConstEventTypes mTypeId;
    private final int mTime;
    private final SRTeam mTeam;
    private final String mName;
    SRMatch mMatch;

    /** aTime is the match minute, -1 when unknown; aTeam may be null. */
    public SREvent(SRConstEventTypes aTypeId, int aTime, SRTeam aTeam, String aName) {
        mTypeId = aTypeId;
        mTime = aTime;
        mTeam = aTeam;
        mName = aName;
    }

    public SRConstEventTypes getTypeId() {
        return mTypeId;
    }

    public int getTime() {
        return mTime;
    }

    public SRTeam getTeam() {
        return mTeam;
    }

    public String getName() {
        return mName;
    }

    public SRMatch getMatch() {
        return mMatch;
    }
}
