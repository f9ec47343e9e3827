/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.sdk.interfaces.ISRTournamentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A tournament holding its live table (may be null). */
public class SRTournament {

    /** loadAdditionalData flag for the live table. */
    private static final int FLAG_LIVE_TABLE = 1;

    private final List<SRLiveTableItem> mLiveTable;
    private final CopyOnWriteArrayList<ISRTournamentListener> mListeners = new CopyOnWriteArrayList<>();

    public SRTournament(List<SRLiveTableItem> aLiveTable) {
        mLiveTable = aLiveTable;
    }

    /** Adding a listener twice has no effect. */
    public void addTournamentListener(ISRTournamentListener aListener) {
        mListeners.addIfAbsent(aListener);
    }

    public void removeTournamentListener(ISRTournamentListener aListener) {
        mListeners.remove(aListener);
    }

    public boolean hasLiveTable() {
        return mLiveTable != null && !mLiveTable.isEmpty();
    }

    /**
     * With flag 1 and a live table, every listener gets a copy of the table through
     * liveTableReceived(tournament, items, code), on the calling thread.
     */
    public void loadAdditionalData(int aFlags) {
        if ((aFlags & FLAG_LIVE_TABLE) == 0 || !hasLiveTable()) {
            return;
        }
        for (ISRTournamentListener listener : mListeners) {
            listener.liveTableReceived(this, new ArrayList<>(mLiveTable), 0);
        }
    }
}
