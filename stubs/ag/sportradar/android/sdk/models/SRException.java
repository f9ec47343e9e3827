/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

/** Error reported by the SDK. */
public class SRException extends Exception {
}
