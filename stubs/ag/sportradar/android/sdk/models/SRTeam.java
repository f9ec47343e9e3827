/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** A team or, in tennis, a player. */
public class SRTeam {

    private final int mTeamId;
    private final int mTeamUid;
    private final String mName;
    private final String mAbbr;
    private final SRCountry mCountry;

    /** aCountry may be null. */
    public SRTeam(int aTeamId, int aTeamUid, String aName, String aAbbr, SRCountry aCountry) {
        mTeamId = aTeamId;
        mTeamUid = aTeamUid;
        mName = aName;
        mAbbr = aAbbr;
        mCountry = aCountry;
    }

    public int getTeamId() {
        return mTeamId;
    }

    public int getTeamUid() {
        return mTeamUid;
    }

    public String getName() {
        return mName;
    }

    public String getAbbr() {
        return mAbbr;
    }

    public SRCountry getCountry() {
        return mCountry;
    }
}
