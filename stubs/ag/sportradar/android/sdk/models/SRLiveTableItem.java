/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** One row of a tournament live table (one per row the server lists); the app never reads its fields. */
public class SRLiveTableItem {
}
