/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.internal.sdk.common.SRServer;
import ag.sportradar.android.sdk.interfaces.ISRMatchListener;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SRException;
import ag.sportradar.android.sdk.models.SRMatch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks one match: fetches it from the server (GET /sr/match/&lt;id&gt;) on a background thread,
 * then every POLL_INTERVAL milliseconds again, until stopTrackingMatch. All callbacks run on the
 * main thread, after the constructor returns. The first answer gives matchEventsReceived and
 * matchStatisticsReceived (the statistics are counted from the events), then matchLineupsReceived if
 * the match has line-ups; later answers with new events give matchEventsUpdateReceived with those
 * events, followed by matchUpdateReceived (the match was updated) and matchStatisticsReceived,
 * and line-ups announced later give matchLineupsReceived. The match is the data manager's kept
 * object, updated in place. Nothing is delivered while the server does not know the match, and
 * nothing after stopTrackingMatch. The live flag, context and configuration are not used.
 */
public final class SRMatchManager {

    /** Pause between two fetches of the match, in milliseconds. */
    private static final long POLL_INTERVAL = 5000;

    private final int mMatchId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile ISRMatchListener mListener;
    /** Number of the match's events handed to the listener; -1 before the first delivery. Main thread. */
    private int mDeliveredEvents = -1;
    private boolean mLineupsDelivered;

    private final Runnable mPoll = new Runnable() {
        @Override
        public void run() {
            fetch();
        }
    };

    public SRMatchManager(final int aMatchId, ISRMatchListener aListener, boolean aLive, Context aContext,
                          SRConfiguration aConfiguration) throws SRException {
        mMatchId = aMatchId;
        mListener = aListener;
        fetch();
    }

    public void stopTrackingMatch() {
        mListener = null;
        mHandler.removeCallbacks(mPoll);
    }

    private void fetch() {
        SRServer.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = SRDataManager.fetchMatch(mMatchId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        received(json);
                    }
                });
            }
        });
    }

    /** Main thread: takes an answer (null: none) and plans the next fetch while tracking. */
    private void received(JSONObject aJson) {
        if (mListener == null) {
            return;
        }
        final SRMatch match = aJson != null ? SRDataManager.update(aJson) : null;
        if (match != null) {
            deliver(match);
        }
        if (mListener != null) {
            mHandler.removeCallbacks(mPoll);
            mHandler.postDelayed(mPoll, POLL_INTERVAL);
        }
    }

    private void deliver(SRMatch aMatch) {
        ISRMatchListener listener = mListener;
        if (mDeliveredEvents < 0) {
            mDeliveredEvents = aMatch.getEvents().size();
            listener.matchEventsReceived(aMatch, 0);
            listener = mListener;
            if (listener != null) {
                listener.matchStatisticsReceived(aMatch, 0);
            }
        } else {
            final List<SREvent> added = new ArrayList<>();
            int index = 0;
            for (SREvent event : aMatch.getEvents()) {
                if (index++ >= mDeliveredEvents) {
                    added.add(event);
                }
            }
            if (!added.isEmpty()) {
                mDeliveredEvents = index;
                listener.matchEventsUpdateReceived(aMatch, added, 0);
                listener = mListener;
                if (listener != null) {
                    listener.matchUpdateReceived(aMatch, 0);
                }
                listener = mListener;
                if (listener != null) {
                    listener.matchStatisticsReceived(aMatch, 0);
                }
            }
        }
        listener = mListener;
        if (listener != null && !mLineupsDelivered && aMatch.hasLineups()) {
            mLineupsDelivered = true;
            listener.matchLineupsReceived(aMatch, 0);
        }
    }
}
