/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** A tennis player, as listed in a tennis ranking. */
public class SRTeamTennis extends SRTeam {

    public SRTeamTennis(int aTeamId, int aTeamUid, String aName, String aAbbr, SRCountry aCountry) {
        super(aTeamId, aTeamUid, aName, aAbbr, aCountry);
    }
}
