/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.sdk.interfaces.ISRMatchListener;
import ag.sportradar.android.sdk.models.SRException;
import ag.sportradar.android.sdk.models.SRMatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Tracks one match: on the main thread, after the constructor returns, the listener gets the
 * registered match through matchEventsReceived, then matchLineupsReceived if it has lineups.
 * Nothing is delivered for an unknown match or after stopTrackingMatch.
 */
public final class SRMatchManager {

    private volatile ISRMatchListener mListener;

    public SRMatchManager(final int aMatchId, ISRMatchListener aListener, boolean aLive, Context aContext,
                          SRConfiguration aConfiguration) throws SRException {
        mListener = aListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final SRMatch match = SRDataManager.getMatch(aMatchId);
                ISRMatchListener listener = mListener;
                if (match == null || listener == null) {
                    return;
                }
                listener.matchEventsReceived(match, 0);
                listener = mListener;
                if (listener != null && match.hasLineups()) {
                    listener.matchLineupsReceived(match, 0);
                }
            }
        });
    }

    public void stopTrackingMatch() {
        mListener = null;
    }
}
