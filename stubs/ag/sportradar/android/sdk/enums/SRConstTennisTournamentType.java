/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.enums;

/** Kind of tennis tournament; the app only passes values through, so none are declared. */
public enum SRConstTennisTournamentType {
}
