/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import ag.sportradar.android.internal.sdk.common.SRServer;
import ag.sportradar.android.sdk.interfaces.ISRTournamentListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A tournament holding its live table (may be null), as last fetched from the server. */
public class SRTournament {

    /** loadAdditionalData flag for the live table. */
    private static final int FLAG_LIVE_TABLE = 1;

    private final int mTournamentId;
    private volatile List<SRLiveTableItem> mLiveTable;
    private final CopyOnWriteArrayList<ISRTournamentListener> mListeners = new CopyOnWriteArrayList<>();

    /** aLiveTable holds one item per table row, null when the tournament has no live table. */
    public SRTournament(int aTournamentId, List<SRLiveTableItem> aLiveTable) {
        mTournamentId = aTournamentId;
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
        final List<SRLiveTableItem> table = mLiveTable;
        return table != null && !table.isEmpty();
    }

    /** One item per row of the server's table, in its order. Internal to the SDK. */
    public static List<SRLiveTableItem> liveTable(JSONArray aRows) {
        final List<SRLiveTableItem> items = new ArrayList<>();
        for (int i = 0; i < aRows.length(); i++) {
            final JSONObject row = aRows.optJSONObject(i);
            items.add(new SRLiveTableItem(row.optInt("position"),
                    new SRTeam(row.optInt("teamId"), 0, row.optString("teamName"), null, null), row.optInt("points")));
        }
        return items;
    }

    /**
     * With flag 1, fetches the live table (GET /sr/tournament/&lt;id&gt;/table) on a background
     * thread, keeps it and hands every listener a copy through liveTableReceived(tournament, items,
     * code), on the main thread. Nothing is delivered when the server has no table for it.
     */
    public void loadAdditionalData(int aFlags) {
        if ((aFlags & FLAG_LIVE_TABLE) == 0) {
            return;
        }
        SRServer.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = SRServer.get("/sr/tournament/" + mTournamentId + "/table");
                final JSONArray rows = json != null ? json.optJSONArray("rows") : null;
                if (rows == null) {
                    return;
                }
                SRServer.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        final List<SRLiveTableItem> table = liveTable(rows);
                        mLiveTable = table;
                        for (ISRTournamentListener listener : mListeners) {
                            listener.liveTableReceived(SRTournament.this, new ArrayList<>(table), 0);
                        }
                    }
                });
            }
        });
    }
}
