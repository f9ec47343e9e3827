// The replacement for the bookmaker's backend, for this project's runs and tests: the pre-match line
// read from line.json, answered for the app's filter= queries, and the results of its events.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The line tree: Line (nid "0") → SType → Topic → SEvent → Block → Group → Outcome. Event dates
 * come from the data file's "startsInMinutes", counted from the moment the server starts.
 *
 * <p>A filter is a node nid with an optional level, "nid_k": the node and its ancestors, with
 * k = 0 nothing below it, k = 1 two levels below (the root's sports and tournaments, a sport's
 * tournaments and events), k = 2 three levels below (an event with its markets, the whole tree
 * down to the events); a bare nid gives the whole subtree. Several filters add up. "fsub" tells
 * what was left out: for Line, SType and Topic the number of events not sent, for the levels below
 * the number of children not sent. An outcome's nid (the coupon's filter) gives its whole group.
 * Events that have started are no longer offered.
 */
final class LineFeed {

    /** Sport settings by sport id (the SType Id): Title, Name, kind, minutes, ... */
    final Map<Long, JSONObject> sports = new LinkedHashMap<>();

    private final Node root = new Node("Line", 0).put("Title", "Line");
    private final Map<String, Node> byNid = new HashMap<>();
    private final Map<Long, Node> outcomes = new HashMap<>();
    private final Map<Long, Node> events = new HashMap<>();
    private final Map<Long, int[][]> timelines = new HashMap<>();
    private final Map<Long, JSONObject> topics = new HashMap<>();

    LineFeed(JSONObject data, long startMillis) throws JSONException {
        byNid.put(root.nid, root);
        final JSONArray sportsData = data.getJSONArray("sports");
        for (int s = 0; s < sportsData.length(); s++) {
            final JSONObject sport = sportsData.getJSONObject(s);
            sports.put(sport.getLong("Id"), sport);
            final Node type = new Node("SType", sport.getLong("Id"))
                    .put("Title", sport.getString("Title"))
                    .put("Name", sport.getString("Name"))
                    .put("SportLinePriority", sport.optInt("SportLinePriority", 0));
            index(root, type);
            final JSONArray topics = sport.getJSONArray("topics");
            for (int t = 0; t < topics.length(); t++) {
                final JSONObject topicData = topics.getJSONObject(t);
                this.topics.put(topicData.getLong("Id"), topicData);
                final Node topic = new Node("Topic", topicData.getLong("Id"))
                        .put("Title", topicData.getString("Title"))
                        .put("TopicLinePriority", topicData.optInt("TopicLinePriority", 0));
                index(type, topic);
                final JSONArray eventsData = topicData.getJSONArray("events");
                for (int e = 0; e < eventsData.length(); e++) {
                    index(topic, event(eventsData.getJSONObject(e), topicData, startMillis));
                }
            }
        }
    }

    private Node event(JSONObject data, JSONObject topic, long startMillis) throws JSONException {
        final long id = data.getLong("Id");
        // whole five minutes, so that the times look like a schedule
        final long start = (startMillis + data.getLong("startsInMinutes") * 60_000L) / 300_000L * 300_000L;
        final Node event = new Node("SEvent", id)
                .put("ExtId", topic.optInt("srTournamentId") * 1000 + (int) (id % 1000))
                .put("Team1", data.getString("Team1"))
                .put("Team2", data.getString("Team2"))
                .put("Status", "not_started")
                .put("StatusTranslated", "Not started")
                .put("Comment", "")
                .put("Priority", data.optInt("Priority", 0))
                .put("FinBetDate", Http.local(start));
        event.start = start;
        events.put(id, event);
        final JSONArray blocks = data.getJSONArray("blocks");
        for (int b = 0; b < blocks.length(); b++) {
            final JSONObject blockData = blocks.getJSONObject(b);
            final Node block = new Node("Block", id * 1000 + (b + 1) * 100)
                    .put("Title", blockData.getString("Title"))
                    .put("Part", blockData.getString("Part"))
                    .put("LiveEnabled", true)
                    .put("Position", b + 1);
            event.add(block);
            final JSONArray groups = blockData.getJSONArray("groups");
            for (int g = 0; g < groups.length(); g++) {
                final JSONObject groupData = groups.getJSONObject(g);
                final Node group = new Node("Group", block.id + (g + 1) * 10)
                        .put("Title", groupData.getString("Title"))
                        .put("Type", groupData.getString("Type"))
                        .put("Position", g + 1);
                block.add(group);
                final JSONArray items = groupData.getJSONArray("outcomes");
                for (int o = 0; o < items.length(); o++) {
                    final JSONArray item = items.getJSONArray(o);
                    final Node outcome = outcome(group.id + o + 1, item.getString(0), item.getString(1),
                            item.length() > 2 ? item.getString(2) : "", o + 1);
                    group.add(outcome);
                    outcomes.put(outcome.id, outcome);
                }
            }
        }
        return event;
    }

    /**
     * An outcome node. AdTitle repeats the line value: the app's coupon compares the stored
     * AdValue with AdTitle to tell that the line of a market has moved.
     */
    static Node outcome(long id, String title, String value, String adValue, int position) {
        return new Node("Outcome", id)
                .put("Title", title)
                .put("Value", value)
                .put("AdTitle", adValue)
                .put("AdValue", adValue)
                .put("FacId", factor(id, value, adValue))
                .put("Position", position);
    }

    /** The factor id of a price: it changes whenever the price or the line changes. */
    static String factor(long outcomeId, String value, String adValue) {
        final long hash = (outcomeId * 1_000_003L) ^ (value + "|" + adValue).hashCode();
        return String.valueOf(Math.abs(hash % 900_000_000L) + 100_000_000L);
    }

    private void index(Node parent, Node node) {
        parent.add(node);
        byNid.put(node.nid, node);
        for (Node kid : node.kids) {
            indexDeep(kid);
        }
    }

    private void indexDeep(Node node) {
        byNid.put(node.nid, node);
        for (Node kid : node.kids) {
            indexDeep(kid);
        }
    }

    // ---- answering filters ----

    JSONObject answer(List<String> filters, long now) throws JSONException {
        final Map<Node, Integer> requested = new HashMap<>();
        final Set<Node> marked = new HashSet<>();
        if (filters.isEmpty()) {
            filters = java.util.Collections.singletonList("0_1");
        }
        for (String filter : filters) {
            final int sep = filter.indexOf('_');
            Node node = byNid.get(sep < 0 ? filter : filter.substring(0, sep));
            if (node == null || !visible(node, now)) {
                continue;
            }
            if ("Outcome".equals(node.ttl)) {
                // an outcome comes with its whole group: the app replaces a group's outcomes with
                // the ones it receives
                node = node.parent;
            }
            int depth = 99;
            if (sep >= 0) {
                try {
                    final int level = Integer.parseInt(filter.substring(sep + 1));
                    depth = level == 0 ? 0 : level + 1;
                } catch (NumberFormatException e) {
                    continue;
                }
            }
            final Integer before = requested.get(node);
            requested.put(node, before == null ? depth : Math.max(before, depth));
            for (Node up = node; up != null; up = up.parent) {
                marked.add(up);
            }
        }
        return render(root, -1, requested, marked, now, new int[1]);
    }

    private JSONObject render(Node node, int budget, Map<Node, Integer> requested, Set<Node> marked,
                              long now, int[] eventsSent) throws JSONException {
        final Integer asked = requested.get(node);
        final int own = Math.max(budget, asked == null ? -1 : asked);
        final JSONObject json = node.header();
        final JSONArray nsub = new JSONArray();
        int kidsVisible = 0;
        final int[] below = new int[1];
        for (Node kid : node.kids) {
            if (!visible(kid, now)) {
                continue;
            }
            kidsVisible++;
            if (own >= 1 || marked.contains(kid)) {
                nsub.put(render(kid, own - 1, requested, marked, now, below));
            }
        }
        if ("SEvent".equals(node.ttl)) {
            below[0] = 1;
        }
        final boolean countsEvents = "Line".equals(node.ttl) || "SType".equals(node.ttl) || "Topic".equals(node.ttl);
        json.put("fsub", countsEvents ? openEvents(node, now) - below[0] : kidsVisible - nsub.length());
        if (nsub.length() > 0) {
            json.put("nsub", nsub);
        }
        eventsSent[0] += below[0];
        return json;
    }

    private int openEvents(Node node, long now) {
        if ("SEvent".equals(node.ttl)) {
            return node.start > now ? 1 : 0;
        }
        int count = 0;
        for (Node kid : node.kids) {
            count += openEvents(kid, now);
        }
        return count;
    }

    /** A node is offered while its event (or, above events, any event under it) has not started. */
    private boolean visible(Node node, long now) {
        final Node event = node.up("SEvent");
        if (event != null) {
            return event.start > now;
        }
        return openEvents(node, now) > 0;
    }

    // ---- bets and results ----

    /** The outcome as offered now, or null if the line has no such outcome. */
    Pick pick(long outcomeId, long now) {
        final Node outcome = outcomes.get(outcomeId);
        if (outcome == null) {
            return null;
        }
        final boolean open = outcome.up("SEvent").start > now && Boolean.TRUE.equals(outcome.up("Block").props.get("LiveEnabled"));
        return new Pick(outcome, false, open);
    }

    JSONObject topicData(long topicId) {
        return topics.get(topicId);
    }

    /** The event whose ExtId (its match id in the match data) this is, or null. */
    Node eventByExtId(int extId) {
        for (Node event : events.values()) {
            if (Integer.valueOf(extId).equals(event.props.get("ExtId"))) {
                return event;
            }
        }
        return null;
    }

    private long end(long eventId) {
        final Node event = events.get(eventId);
        final JSONObject sport = sports.get(event.up("SType").id);
        return event.start + sport.optLong("durationMinutes", 120) * 60_000L;
    }

    /**
     * The score of a part of the event (FULLTIME, HALF_1, HALF_2) once the event is over, else
     * null. Goals are drawn minute by minute around the expectations its prices imply; set sports
     * draw sets.
     */
    synchronized int[] score(long eventId, String part, long now) {
        final Node event = events.get(eventId);
        if (event == null || now < end(eventId)) {
            return null;
        }
        final JSONObject sport = sports.get(event.up("SType").id);
        final double share = homeShare(event);
        if ("sets".equals(sport.optString("kind"))) {
            return Sim.sets(eventId, 0.5 + (share - 0.5) * 0.6, sport.optInt("bestOf", 3));
        }
        int[][] timeline = timelines.get(eventId);
        final int minutes = sport.optInt("minutes", 90);
        if (timeline == null) {
            final double total = expectedTotal(event, sport.optDouble("expectedTotal", 2.5));
            final double home = total * (0.5 + (share - 0.5) * 0.6);
            timeline = Sim.goals(eventId, minutes, home / minutes, (total - home) / minutes,
                    !sport.optBoolean("draw", true));
            timelines.put(eventId, timeline);
        }
        if ("HALF_1".equals(part)) {
            return Sim.score(timeline, 0, minutes / 2);
        }
        if ("HALF_2".equals(part)) {
            return Sim.score(timeline, minutes / 2, minutes);
        }
        return Sim.score(timeline, 0, minutes);
    }

    /** The home side's chance among the two win prices of the match. */
    private static double homeShare(Node event) {
        final Node win = group(event, "WIN");
        double home = 1;
        double away = 1;
        if (win != null) {
            for (Node outcome : win.kids) {
                if ("1".equals(outcome.str("Title"))) {
                    home = 1 / Double.parseDouble(outcome.str("Value"));
                } else if ("2".equals(outcome.str("Title"))) {
                    away = 1 / Double.parseDouble(outcome.str("Value"));
                }
            }
        }
        return home / (home + away);
    }

    private static double expectedTotal(Node event, double fallback) {
        final Node total = group(event, "TTL");
        return total != null && !total.kids.isEmpty() ? Double.parseDouble(total.kids.get(0).str("AdValue")) : fallback;
    }

    private static Node group(Node event, String type) {
        for (Node block : event.kids) {
            if ("FULLTIME".equals(block.str("Part"))) {
                for (Node group : block.kids) {
                    if (type.equals(group.str("Type"))) {
                        return group;
                    }
                }
            }
        }
        return null;
    }
}
