/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** Cup roster of a tournament; the app never reads it. */
public class SRCupRoster {
}
