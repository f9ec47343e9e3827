/*
 * Exercises LSAppHelper's feed requests directly, without any screen. request turns the
 * callback-based requestLive and requestLine into a blocking call by waiting on an AtomicReference
 * that onComplete fills. The live test polls until the app's tree carries the same dver as a full
 * server fetch, then compares every Outcome value by nid. The line test checks that the sport
 * filter "33_1" fills each football tournament with events, resetting the filter before and after.
 */
package ru.talvinex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The feeds as LSAppHelper reads them: the line tree by its filters, the live tree by its diffs.
 */
public class FeedTest extends TalvinexTestBase {

    @Test
    public void liveDiffsKeepTheTreeInStepWithTheServer() throws Exception {
        // The first live request; its version is the baseline that later polls must move past.
        Line live = request(true);
        final String first = live.getDVer();
        // The server moves on every few seconds; the next poll asks only for the difference.
        Map<String, String> server = null;
        // Up to five tries six seconds apart, about 30 seconds in all. A try counts only when the
        // app's version equals a fresh full fetch, so both describe the same server state.
        for (int attempt = 0; attempt < 5; attempt++) {
            Thread.sleep(6000);
            live = request(true);
            final JSONObject full = new JSONObject(get("/live/JSON"));
            if (full.getString("dver").equals(live.getDVer())) {
                // Collects the nid and Value of every Outcome in the full tree.
                server = outcomeValues(full, new HashMap<String, String>());
                break;
            }
        }
        // The version must have moved, so at least one diff was applied.
        assertFalse(first.equals(live.getDVer()));
        assertTrue("no poll caught the server's version", server != null);
        for (Map.Entry<String, String> outcome : server.entrySet()) {
            // Each outcome's nid serves as the failure message; the app's item with that nid is
            // read as an Outcome.
            assertEquals(outcome.getKey(), outcome.getValue(), ((Outcome) live.getItemByNid(outcome.getKey())).getValue());
        }
    }

    @Test
    public void aSportsFilterAddsItsTournamentsEvents() throws Exception {
        LSAppHelper.resetLineFilter();
        final Line line = request(false);
        // Without a sport filter, the item with nid "33" already lists its tournaments.
        final Type football = (Type) line.getItemByNid("33");
        assertFalse(football.getChildren().isEmpty());

        LSAppHelper.setLineFilter("filter=33_1");
        // The result is not read: the assertions go on the football object fetched before, so the
        // filtered request must fill that same tree.
        request(false);
        for (Topic topic : football.getChildren()) {
            assertFalse(topic.getTitle(), topic.getChildren().isEmpty());
        }
        LSAppHelper.resetLineFilter();
    }

    private static Line request(boolean live) throws Exception {
        final AtomicReference<Line> result = new AtomicReference<>();
        final LineCallback callback = new LineCallback() {
            @Override
            public void onComplete(Line aLine) {
                result.set(aLine);
            }

            // An error leaves result null, so the wait below goes on as if no answer had come.
            @Override
            public void onError(String aMsg) {
            }
        };
        if (live) {
            LSAppHelper.requestLive(callback);
        } else {
            LSAppHelper.requestLine(callback);
        }
        waitUntil("the feed", () -> result.get() != null);
        return result.get();
    }

    private static Map<String, String> outcomeValues(JSONObject node, Map<String, String> values) throws Exception {
        // Records a node by its "ttl" of "Outcome"; the recursion below then walks its "nsub"
        // whatever the node is.
        if ("Outcome".equals(node.optString("ttl"))) {
            values.put(node.getString("nid"), node.getString("Value"));
        }
        final JSONArray children = node.optJSONArray("nsub");
        // The null check in the loop condition covers leaves that have no "nsub".
        for (int i = 0; children != null && i < children.length(); i++) {
            outcomeValues(children.getJSONObject(i), values);
        }
        return values;
    }
}
