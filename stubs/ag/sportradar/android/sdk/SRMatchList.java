/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.internal.sdk.common.SRServer;
import ag.sportradar.android.sdk.interfaces.ISRMatchListCallback;
import ag.sportradar.android.sdk.interfaces.ISRMatchListFilter;
import ag.sportradar.android.sdk.models.SRMatch;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The matches the server offers, accepted by the filter, delivered once as a full update on the
 * main thread. The server has no match list, so the matches are those of the live feed (the ExtId
 * of every event of GET /live/JSON is a match id) plus those fetched before, each fetched with
 * GET /sr/match/&lt;id&gt;. The two day arguments are accepted and ignored; no partial updates follow.
 */
public final class SRMatchList {

    private volatile boolean mDestroyed;

    public SRMatchList(final ISRMatchListCallback aCallback, final ISRMatchListFilter aFilter, int aFromDay, int aToDay) {
        SRServer.runInBackground(new Runnable() {
            @Override
            public void run() {
                final Set<Integer> ids = new LinkedHashSet<>();
                collectMatchIds(SRServer.get("/live/JSON"), ids);
                ids.addAll(SRDataManager.getMatchIds());
                final List<JSONObject> answers = new ArrayList<>();
                for (int id : ids) {
                    if (mDestroyed) {
                        return;
                    }
                    final JSONObject json = SRDataManager.fetchMatch(id);
                    if (json != null) {
                        answers.add(json);
                    }
                }
                SRServer.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDestroyed) {
                            return;
                        }
                        final List<SRMatch> matches = new ArrayList<>();
                        for (JSONObject json : answers) {
                            final SRMatch match = SRDataManager.update(json);
                            if (match != null && (aFilter == null || aFilter.filterMatch(match))) {
                                matches.add(match);
                            }
                        }
                        aCallback.fullUpdateReceived(matches, null);
                    }
                });
            }
        });
    }

    /** Drops a delivery still to come. */
    public void destroy() {
        mDestroyed = true;
    }

    /** The non-zero ExtIds of the feed's nodes, children in "nsub" arrays. */
    private static void collectMatchIds(JSONObject aNode, Set<Integer> aIds) {
        if (aNode == null) {
            return;
        }
        final int extId = aNode.optInt("ExtId", 0);
        if (extId != 0) {
            aIds.add(extId);
        }
        final JSONArray children = aNode.optJSONArray("nsub");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                collectMatchIds(children.optJSONObject(i), aIds);
            }
        }
    }
}
