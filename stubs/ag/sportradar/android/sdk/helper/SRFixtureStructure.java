/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.helper;

/** Season fixtures; the app never reads them. */
public class SRFixtureStructure {
}
