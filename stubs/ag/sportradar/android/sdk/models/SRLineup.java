/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** Lineup of one side of a match; the app only checks it for null. */
public class SRLineup {
}
