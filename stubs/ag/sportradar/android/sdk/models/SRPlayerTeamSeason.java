/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** Player statistics for a team season; the app never reads them. */
public class SRPlayerTeamSeason {
}
