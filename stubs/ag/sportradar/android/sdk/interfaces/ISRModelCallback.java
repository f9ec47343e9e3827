/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.interfaces;

public interface ISRModelCallback<T> {
    /** aModel is null when nothing was found. */
    void modelReceived(T aModel);
}
