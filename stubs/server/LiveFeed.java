// The replacement for the bookmaker's backend, for this project's runs and tests: the live feed.
// Matches from live.json are played out in compressed time; their scores and odds are worked out
// from the time elapsed since the server started, one version ("tick") every few seconds, so any
// two versions can be compared and the diff sent as the app's live models read it.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each slot of live.json plays its fixtures one after another: a match of "minutes" match minutes
 * lasting "secondsPerMinute" seconds each, then a pause of "pauseSeconds". At start-up the first
 * match is already at "startMinute". A finished match leaves the tree (its bets settle), the next
 * one enters it. The version string (dver) is "<start>-<tick>".
 */
final class LiveFeed {
    private static final long FIRST_EVENT_ID = 7_000_000L;
    private static final int FIRST_MATCH_ID = 60_000_000;
    private static final int FACTOR_TICKS = 6;

    /** One line of play: a tournament's fixtures, played in turn. */
    static final class Slot {
        final int index;
        final JSONObject topic;
        final JSONObject sport;
        final JSONArray fixtures;
        final int minutes;
        final double secondsPerMinute;
        final double pauseSeconds;
        final double offsetSeconds;
        final boolean video;
        /** The video vendor of its streams (VideoVender id): 0 plays hlsUrl, 6 (IMG) builds its link. */
        final int videoVendor;

        Slot(int index, JSONObject data, JSONObject topic, JSONObject sport) throws JSONException {
            this.index = index;
            this.topic = topic;
            this.sport = sport;
            fixtures = data.getJSONArray("fixtures");
            minutes = sport.getInt("minutes");
            secondsPerMinute = data.getDouble("secondsPerMinute");
            pauseSeconds = data.getDouble("pauseSeconds");
            offsetSeconds = data.getInt("startMinute") * secondsPerMinute;
            video = data.optBoolean("video");
            videoVendor = data.optInt("videoVendor", 0);
        }

        double cycle() {
            return minutes * secondsPerMinute + pauseSeconds;
        }
    }

    /** One match of a slot at one moment. */
    final class Match {
        final Slot slot;
        final int round;
        final long eventId;
        final long start;
        final long end;
        final String home;
        final String away;
        final double homeRate;
        final double awayRate;
        final int[][] goals;
        final int[][] cards;

        Match(Slot slot, int round) throws JSONException {
            this.slot = slot;
            this.round = round;
            eventId = FIRST_EVENT_ID + slot.index * 100_000L + round;
            start = boot + Math.round((round * slot.cycle() - slot.offsetSeconds) * 1000);
            end = start + Math.round(slot.minutes * slot.secondsPerMinute * 1000);
            final JSONArray fixture = slot.fixtures.getJSONArray(round % slot.fixtures.length());
            home = fixture.getString(0);
            away = fixture.getString(1);
            final double ratio = teams.getJSONObject(home).getDouble("rating") / teams.getJSONObject(away).getDouble("rating");
            final double base = slot.sport.getDouble("goalsPerMinute");
            homeRate = base * Math.sqrt(ratio) * 1.05;
            awayRate = base / Math.sqrt(ratio) * 0.95;
            final long seed = eventId * 7919 + 17;
            goals = Sim.goals(seed, slot.minutes, homeRate, awayRate, !slot.sport.optBoolean("draw", true));
            cards = slot.sport.optBoolean("cards") ? Sim.cards(seed, slot.minutes) : null;
        }

        int matchId() {
            return FIRST_MATCH_ID + slot.index * 100_000 + round;
        }

        /** The minute being played at the time (0-based), or -1 before the start, minutes after the end. */
        int minuteAt(long time) {
            if (time < start) {
                return -1;
            }
            return (int) Math.min(slot.minutes, Math.floor((time - start) / 1000.0 / slot.secondsPerMinute));
        }
    }

    final long boot;
    final long tickMillis;
    private final Map<Long, JSONObject> sports;
    private final JSONObject teams;
    private final JSONArray surnames;
    private final List<Slot> slots = new ArrayList<>();
    private final Map<Integer, JSONObject> topicsById = new LinkedHashMap<>();

    LiveFeed(JSONObject data, Map<Long, JSONObject> lineSports, long boot) throws JSONException {
        this.boot = boot;
        this.tickMillis = data.getLong("tickSeconds") * 1000L;
        this.teams = data.getJSONObject("teams");
        this.surnames = data.getJSONArray("surnames");
        this.sports = new LinkedHashMap<>();
        final JSONObject liveSports = data.getJSONObject("sports");
        for (Map.Entry<Long, JSONObject> entry : lineSports.entrySet()) {
            final JSONObject live = liveSports.optJSONObject(String.valueOf(entry.getKey()));
            if (live != null) {
                // the line's sport (Title, Name, srSportId, ...) with the live settings
                final JSONObject merged = new JSONObject(entry.getValue().toString());
                merged.remove("topics");
                for (java.util.Iterator<String> keys = live.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    merged.put(key, live.get(key));
                }
                merged.put("minutes", totalMinutes(live.getJSONArray("periods")));
                sports.put(entry.getKey(), merged);
            }
        }
        final JSONArray topics = data.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            topicsById.put(topics.getJSONObject(i).getInt("Id"), topics.getJSONObject(i));
        }
        final JSONArray slotsData = data.getJSONArray("slots");
        for (int i = 0; i < slotsData.length(); i++) {
            final JSONObject slot = slotsData.getJSONObject(i);
            final JSONObject topic = topicsById.get(slot.getInt("topic"));
            slots.add(new Slot(i, slot, topic, sports.get(topic.getLong("sport"))));
        }
    }

    private static int totalMinutes(JSONArray periods) throws JSONException {
        int total = 0;
        for (int i = 0; i < periods.length(); i++) {
            total += periods.getJSONObject(i).getInt("minutes");
        }
        return total;
    }

    long tick(long now) {
        return (now - boot) / tickMillis;
    }

    String version(long tick) {
        return (boot / 1000) + "-" + tick;
    }

    /** The match a slot is playing at the time, or null during a pause. */
    Match running(Slot slot, long time) throws JSONException {
        final double elapsed = (time - boot) / 1000.0 + slot.offsetSeconds;
        final int round = (int) Math.floor(elapsed / slot.cycle());
        if (round < 0) {
            return null;
        }
        final Match match = new Match(slot, round);
        return time < match.end ? match : null;
    }

    // ---- the tree ----

    /** The live tree as it was at a tick. */
    Node tree(long tick) throws JSONException {
        final long time = boot + tick * tickMillis;
        final Node root = new Node("Line", 0).put("Title", "Live");
        final Map<Long, Node> types = new LinkedHashMap<>();
        final Map<Long, Node> topicNodes = new LinkedHashMap<>();
        for (Slot slot : slots) {
            final Match match = running(slot, time);
            if (match == null) {
                continue;
            }
            final long sportId = slot.topic.getLong("sport");
            Node type = types.get(sportId);
            if (type == null) {
                type = new Node("SType", sportId)
                        .put("Title", slot.sport.getString("Title"))
                        .put("Name", slot.sport.getString("Name"))
                        .put("SportLinePriority", slot.sport.optInt("SportLinePriority", 0));
                types.put(sportId, type);
                root.add(type);
            }
            final long topicId = slot.topic.getLong("Id");
            Node topic = topicNodes.get(topicId);
            if (topic == null) {
                topic = new Node("Topic", topicId)
                        .put("Title", slot.topic.getString("Title"))
                        .put("TopicLinePriority", slot.topic.optInt("TopicLinePriority", 0));
                topicNodes.put(topicId, topic);
                type.add(topic);
            }
            topic.add(event(match, match.minuteAt(time)));
        }
        return root;
    }

    private Node event(Match match, int playing) throws JSONException {
        final int minute = Math.min(playing, match.slot.minutes - 1);
        final JSONArray periods = match.slot.sport.getJSONArray("periods");
        final int[] score = Sim.score(match.goals, 0, minute + 1);
        final Node event = new Node("SEvent", match.eventId)
                .put("ExtId", match.matchId())
                .put("Team1", match.home)
                .put("Team2", match.away)
                .put("Priority", 1)
                .put("FinBetDate", Http.local(match.start));
        event.start = match.start;
        // the status is the period being played
        int periodStart = 0;
        final Node overall = score(match.eventId * 1000 + 900, "OVERALLTIME", score, 0);
        final List<Node> scores = new ArrayList<>();
        scores.add(overall);
        for (int p = 0; p < periods.length(); p++) {
            final JSONObject period = periods.getJSONObject(p);
            final int periodEnd = periodStart + period.getInt("minutes");
            if (minute >= periodStart) {
                scores.add(score(match.eventId * 1000 + 901 + p, period.getString("Part"),
                        Sim.score(match.goals, periodStart, Math.min(periodEnd, minute + 1)), p + 1));
                if (minute < periodEnd) {
                    event.put("Status", period.getString("Status"));
                    event.put("StatusTranslated", period.getString("Title"));
                }
            }
            periodStart = periodEnd;
        }
        event.put("Comment", cardsComment(match, minute));
        event.put("Matchtime", String.valueOf(minute + 1));
        // a goal closes the market for a moment where goals are rare
        final boolean justScored = match.slot.sport.optBoolean("suspendOnScore")
                && match.goals[minute][0] + match.goals[minute][1] > 0;
        final int left = match.slot.minutes - minute - 1;
        final Node block = new Node("Block", match.eventId * 1000 + 100)
                .put("Title", "Match")
                .put("Part", "FULLTIME")
                .put("LiveEnabled", !justScored && left > 0)
                .put("Position", 1);
        event.add(block);
        markets(block, score, match.homeRate * left, match.awayRate * left, match.slot.sport.optBoolean("draw", true));
        for (Node node : scores) {
            event.add(node);
        }
        return event;
    }

    private static Node score(long id, String part, int[] score, int order) {
        return new Node("Score", id)
                .put("ScoreTeam1", String.valueOf(score[0]))
                .put("ScoreTeam2", String.valueOf(score[1]))
                .put("Part", part)
                .put("shwOrder", order)
                .put("shwType", order == 0 ? 0 : 1)
                .put("showPriority", order)
                .put("Type", "live");
    }

    private String cardsComment(Match match, int minute) {
        if (match.cards == null) {
            return "";
        }
        final int[] yellow = new int[2];
        final int[] red = new int[2];
        for (int m = 0; m <= minute; m++) {
            for (int side = 0; side < 2; side++) {
                if (match.cards[m][side] == 1) {
                    yellow[side]++;
                } else if (match.cards[m][side] == 2) {
                    red[side]++;
                }
            }
        }
        String comment = "Yellow cards " + yellow[0] + ":" + yellow[1];
        if (red[0] + red[1] > 0) {
            comment += ", red cards " + red[0] + ":" + red[1];
        }
        return comment;
    }

    /** The markets of the rest of the match, priced from what is still expected to happen. */
    private static void markets(Node block, int[] score, double homeLeft, double awayLeft, boolean draw) {
        final Sim.Rest rest = new Sim.Rest(homeLeft, awayLeft);
        final int h = score[0];
        final int a = score[1];
        final double home = rest.diffAbove(a - h);
        final double level = rest.diffEquals(a - h);
        final double away = 1 - home - level;
        final long base = block.id;
        if (draw) {
            group(block, base + 10, "WIN", "Result", 1,
                    new String[][]{{"1", Sim.price(home), ""}, {"X", Sim.price(level), ""}, {"2", Sim.price(away), ""}});
            group(block, base + 20, "DBL", "Double chance", 2,
                    new String[][]{{"1X", Sim.price(home + level), ""}, {"12", Sim.price(home + away), ""},
                            {"X2", Sim.price(level + away), ""}});
        } else {
            group(block, base + 10, "WIN", "Result", 1,
                    new String[][]{{"1", Sim.price(home / (home + away)), ""}, {"2", Sim.price(away / (home + away)), ""}});
        }
        final double handicap = Sim.halfLine(-(h - a + homeLeft - awayLeft));
        final double homeCovers = rest.diffAbove(a - h - handicap);
        group(block, base + 30, "HAN", "Handicap", 3, new String[][]{
                {"K1", Sim.price(homeCovers), Sim.line(handicap, true)},
                {"K2", Sim.price(1 - homeCovers), Sim.line(-handicap, true)}});
        final double total = Sim.halfLine(h + a + homeLeft + awayLeft);
        final double over = Sim.Rest.above(rest.total, total - h - a);
        group(block, base + 40, "TTL", "Total", 4, overUnder(over, total));
        final double total1 = Sim.halfLine(h + homeLeft);
        group(block, base + 50, "ITL1", "Team 1 total", 5, overUnder(Sim.Rest.above(rest.home, total1 - h), total1));
        final double total2 = Sim.halfLine(a + awayLeft);
        group(block, base + 60, "ITL2", "Team 2 total", 6, overUnder(Sim.Rest.above(rest.away, total2 - a), total2));
    }

    private static String[][] overUnder(double over, double line) {
        final String value = Sim.line(line, false);
        // titled as the app's Outcome model tells "more" from "less"
        return new String[][]{{"\u0431\u043e\u043b", Sim.price(over), value}, {"\u043c\u0435\u043d", Sim.price(1 - over), value}};
    }

    private static void group(Node block, long id, String type, String title, int position, String[][] outcomes) {
        final Node group = new Node("Group", id).put("Title", title).put("Type", type).put("Position", position);
        block.add(group);
        for (int o = 0; o < outcomes.length; o++) {
            group.add(LineFeed.outcome(id + o + 1, outcomes[o][0], outcomes[o][1], outcomes[o][2], o + 1));
        }
    }

    // ---- answers ----

    JSONObject full(long now) throws JSONException {
        final long tick = tick(now);
        final JSONObject json = tree(tick).full();
        json.put("dver", version(tick));
        return json;
    }

    /**
     * The changes since the version the app holds: {dver, update:[...], nsub:{deleted, created}}
     * (the root's own children in nsub). An unknown or too old version gets the full tree.
     */
    JSONObject diff(String docid, long now) throws JSONException {
        final long tick = tick(now);
        long from = -1;
        if (docid != null && docid.startsWith((boot / 1000) + "-")) {
            try {
                from = Long.parseLong(docid.substring(docid.indexOf('-') + 1));
            } catch (NumberFormatException ignored) {
                from = -1;
            }
        }
        if (from < 0 || from > tick || tick - from > 3600_000L / tickMillis) {
            return full(now);
        }
        final JSONArray updates = new JSONArray();
        final JSONObject nsub = Node.diff(tree(from), tree(tick), updates, true);
        final JSONObject json = new JSONObject();
        json.put("dver", version(tick));
        json.put("update", updates);
        if (nsub != null) {
            json.put("nsub", nsub);
        }
        return json;
    }

    // ---- bets and results ----

    private Slot slotOf(long eventId) {
        final long n = eventId - FIRST_EVENT_ID;
        if (n < 0 || n / 100_000 >= slots.size()) {
            return null;
        }
        return slots.get((int) (n / 100_000));
    }

    boolean hasEvent(long eventId) {
        return slotOf(eventId) != null;
    }

    Match match(long eventId) throws JSONException {
        final Slot slot = slotOf(eventId);
        return slot == null ? null : new Match(slot, (int) ((eventId - FIRST_EVENT_ID) % 100_000));
    }

    /** The outcome as offered at a tick, or null if it was not in the tree then. */
    private Pick pickAt(long outcomeId, long tick) throws JSONException {
        final long eventId = outcomeId / 1000;
        final Match match = match(eventId);
        final long time = boot + tick * tickMillis;
        if (match == null || time < match.start || time >= match.end) {
            return null;
        }
        final Node event = event(match, match.minuteAt(time));
        final Node root = new Node("Line", 0);
        final Node type = new Node("SType", match.slot.topic.getLong("sport")).put("Title", match.slot.sport.getString("Title"));
        final Node topic = new Node("Topic", match.slot.topic.getLong("Id")).put("Title", match.slot.topic.getString("Title"));
        root.add(type);
        type.add(topic);
        topic.add(event);
        for (Node block : event.kids) {
            for (Node group : block.kids) {
                for (Node outcome : group.kids) {
                    if (outcome.id == outcomeId) {
                        return new Pick(outcome, true, Boolean.TRUE.equals(block.props.get("LiveEnabled")));
                    }
                }
            }
        }
        return null;
    }

    Pick pick(long outcomeId, long now) throws JSONException {
        return pickAt(outcomeId, tick(now));
    }

    /**
     * The outcome at the price the app sent: the current one or one of the last few versions (the
     * app polls every 7 seconds) while its market was open. Null when the factor is not among them.
     */
    Pick pickAtFactor(long outcomeId, String factorId, long now) throws JSONException {
        final long tick = tick(now);
        for (long t = tick; t >= Math.max(0, tick - FACTOR_TICKS); t--) {
            final Pick pick = pickAt(outcomeId, t);
            if (pick != null && pick.open && pick.facId.equals(factorId)) {
                return pick;
            }
        }
        return null;
    }

    /** The final score once the match is over, else null (live markets are all full-time). */
    int[] score(long eventId, long now) throws JSONException {
        final Match match = match(eventId);
        if (match == null || now < match.end) {
            return null;
        }
        return Sim.score(match.goals, 0, match.slot.minutes);
    }

    // ---- video ----

    /** The streams of the live events that have video: {<event Id>: {id, positionId, hlsUrl, ...}}. */
    JSONObject videoStreams(long now, String baseUrl) throws JSONException {
        final JSONObject streams = new JSONObject();
        final long time = boot + tick(now) * tickMillis;
        for (Slot slot : slots) {
            final Match match = slot.video ? running(slot, time) : null;
            if (match != null) {
                streams.put(String.valueOf(match.eventId), new JSONObject()
                        .put("id", match.matchId())
                        .put("positionId", slot.index + 1)
                        // vendor 0 (TorrentTv): the app plays hlsUrl as it is; IMG (6): the app asks
                        // the IMG service (/video/img/api/...) for the link of the externalId
                        .put("hlsUrl", slot.videoVendor == 0 ? baseUrl + "/video/hls/" + match.eventId + ".m3u8" : null)
                        .put("externalId", String.valueOf(match.matchId()))
                        .put("contentType", "video")
                        .put("type", String.valueOf(slot.videoVendor)));
            }
        }
        return streams;
    }

    /** The event of a running IMG stream of the match id (its externalId), or -1. */
    long imgStreamEvent(int matchId, long now) throws JSONException {
        final Match match = matchById(matchId);
        return match != null && match.slot.videoVendor == 6 && isStreaming(match.eventId, now) ? match.eventId : -1;
    }

    boolean isStreaming(long eventId, long now) throws JSONException {
        final Match match = match(eventId);
        return match != null && match.slot.video && now >= match.start && now < match.end;
    }

    // ---- match data for the Sportradar stand-in ----

    /** The match of an ExtId, or null. */
    Match matchById(int matchId) throws JSONException {
        final int n = matchId - FIRST_MATCH_ID;
        if (n < 0 || n / 100_000 >= slots.size()) {
            return null;
        }
        return new Match(slots.get(n / 100_000), n % 100_000);
    }

    JSONObject team(String name) throws JSONException {
        return teams.optJSONObject(name);
    }

    /** The team's id in the match data: its place in live.json's team list. */
    int teamId(String name) {
        int i = 0;
        for (java.util.Iterator<String> keys = teams.keys(); keys.hasNext(); i++) {
            if (keys.next().equals(name)) {
                return 1000 + i;
            }
        }
        return 0;
    }

    String surname(int i) throws JSONException {
        return surnames.getString(Math.abs(i) % surnames.length());
    }

    JSONObject sportOf(Match match) {
        return match.slot.sport;
    }

    /** The order of the live tournaments of each sport, as the config's priority gives it. */
    JSONObject topicPriority() throws JSONException {
        final JSONObject priority = new JSONObject();
        for (JSONObject topic : topicsById.values()) {
            final String sport = String.valueOf(topic.getLong("sport"));
            if (!priority.has(sport)) {
                priority.put(sport, new JSONArray());
            }
            priority.getJSONArray(sport).put(topic.getLong("Id"));
        }
        return priority;
    }

    /** A sport as live.json plays it (the line's sport with the live settings), or null. */
    JSONObject sportSettings(long sportId) {
        return sports.get(sportId);
    }

    /** The live topic of a tournament, or null. */
    JSONObject tournament(int srTournamentId) {
        for (JSONObject topic : topicsById.values()) {
            if (topic.optInt("srTournamentId") == srTournamentId) {
                return topic;
            }
        }
        return null;
    }

    /** Every match of a tournament's slots that has started by now, since the server started. */
    List<Match> matchesOf(JSONObject topic, long now) throws JSONException {
        final List<Match> matches = new ArrayList<>();
        for (Slot slot : slots) {
            if (slot.topic != topic) {
                continue;
            }
            for (int round = 0; ; round++) {
                final Match match = new Match(slot, round);
                if (match.start > now) {
                    break;
                }
                matches.add(match);
            }
        }
        return matches;
    }
}
