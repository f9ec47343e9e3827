/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** A tournament season; the app never reads it. */
public class SRSeason {
}
