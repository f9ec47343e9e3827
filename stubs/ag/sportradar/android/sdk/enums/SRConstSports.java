/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.enums;

/** Sport ids, compared with SRMatch.getSportId() and SRSport.getSportId(). */
public final class SRConstSports {

    public static final int SPORT_SOCCER = 1;
    public static final int SPORT_TENNIS = 2;

    private SRConstSports() {
    }
}
