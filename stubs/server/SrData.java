// The replacement for the bookmaker's backend, for this project's runs and tests: the match data the
// Sportradar stand-in (stubs/ag/sportradar) fetches, derived from the feeds' events.
//
// GET <base>/sr/match/<matchId>   (matchId = the ExtId of a live or line event)
//   {
//     "matchId": 60000001,
//     "sport": {"id": 1, "name": "Football"},          id: 1 soccer, 2 tennis (as SRConstSports),
//                                                       3 basketball, 4 ice hockey, 5 volleyball
//     "tournament": {"id": 9101, "name": "Premier League", "hasTable": true},
//     "team1": {"id": 1000, "uid": 51000, "name": "...", "abbr": "NBU", "countryCode": "GB"},
//     "team2": {...},
//     "status": "not_started" | "live" | "ended",
//     "matchDate": 1700000000000,                      start, epoch milliseconds
//     "matchTime": "00:35:00",                          running clock h:m:s, null unless live
//     "score": {"team1": 1, "team2": 0},
//     "periods": [{"part": "HALF_1", "team1": 1, "team2": 0}, ...],   periods played so far
//     "events": [{"type": "EVENTTYPE_SCORE_CHANGED",    a name of SRConstEventTypes
//                 "minute": 12,                         match minute
//                 "team": 1,                            1 home, 2 away, 0 none
//                 "name": "Goal",
//                 "score1": 1, "score2": 0,             score after a goal
//                 "periodScore": {"team1": 1, "team2": 0},  period end: the period's own score
//                 "scoreDescription": "1:0"}, ...],     period end: the match score after it
//     "lineups": {"home": [{"number": 1, "name": "..."}], "away": [...]}   absent if unknown
//   }
// GET <base>/sr/tournament/<tournamentId>/table   (live tournaments)
//   {"tournamentId": 9101, "name": "Premier League",
//    "rows": [{"position": 1, "teamId": 1000, "teamName": "...", "played": 21, "win": 13, "draw": 5,
//              "loss": 3, "goalsFor": 37, "goalsAgainst": 18, "points": 44}, ...]}
//   The table of live.json plus every match of that tournament played since the server started,
//   the running ones at their current score (a live table).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SrData {
    private final LineFeed line;
    private final LiveFeed live;

    SrData(LineFeed line, LiveFeed live) {
        this.line = line;
        this.live = live;
    }

    JSONObject match(int matchId, long now) throws JSONException {
        final LiveFeed.Match match = live.matchById(matchId);
        if (match != null) {
            return liveMatch(match, now);
        }
        final Node event = line.eventByExtId(matchId);
        if (event == null) {
            throw new Http.ApiError(404, "Unknown match");
        }
        return lineMatch(event, matchId, now);
    }

    private JSONObject liveMatch(LiveFeed.Match match, long now) throws JSONException {
        final JSONObject sport = live.sportOf(match);
        final int minute = now < match.start ? -1 : now >= match.end ? match.slot.minutes : match.minuteAt(now);
        final String status = minute < 0 ? "not_started" : now >= match.end ? "ended" : "live";
        final int played = Math.max(0, Math.min(minute + 1, match.slot.minutes));
        final JSONObject json = head(matchId(match), sport, match.slot.topic.getInt("srTournamentId"),
                match.slot.topic.getString("Title"), true, match.home, match.away, match.start, status);
        json.put("matchTime", "live".equals(status) ? String.format("%02d:%02d:00", (minute + 1) / 60, (minute + 1) % 60) : JSONObject.NULL);
        final int[] score = Sim.score(match.goals, 0, played);
        json.put("score", pair(score));
        final JSONArray periods = new JSONArray();
        final JSONArray events = new JSONArray();
        if (minute >= 0) {
            events.put(event("EVENTTYPE_MATCH_STARTED", 0, 0, "Match started"));
        }
        final JSONArray parts = sport.getJSONArray("periods");
        int from = 0;
        final int[] running = new int[2];
        for (int p = 0; p < parts.length() && from < played; p++) {
            final JSONObject part = parts.getJSONObject(p);
            final int to = from + part.getInt("minutes");
            events.put(event("EVENTTYPE_PERIOD_STARTED", from, 0, part.getString("Title") + " started"));
            for (int m = from; m < Math.min(to, played); m++) {
                for (int side = 0; side < 2; side++) {
                    for (int g = 0; g < match.goals[m][side]; g++) {
                        running[side]++;
                        events.put(event("EVENTTYPE_SCORE_CHANGED", m + 1, side + 1, "Goal")
                                .put("score1", running[0]).put("score2", running[1]));
                    }
                    if (match.cards != null && match.cards[m][side] > 0) {
                        events.put(event(match.cards[m][side] == 1 ? "EVENTTYPE_YELLOW_CARD" : "EVENTTYPE_RED_CARD",
                                m + 1, side + 1, match.cards[m][side] == 1 ? "Yellow card" : "Red card"));
                    }
                }
            }
            final int[] periodScore = Sim.score(match.goals, from, Math.min(to, played));
            periods.put(pair(periodScore).put("part", part.getString("Part")));
            if (played >= to) {
                events.put(event("EVENTTYPE_SCORE_AFTER_PERIOD_" + (p + 1), to, 0, "End of the " + part.getString("Title"))
                        .put("periodScore", pair(periodScore))
                        .put("scoreDescription", running[0] + ":" + running[1]));
            }
            from = to;
        }
        if ("ended".equals(status)) {
            events.put(event("EVENTTYPE_SCORE_AFTER_NORMAL", match.slot.minutes, 0, "Full time")
                    .put("periodScore", pair(score)).put("scoreDescription", score[0] + ":" + score[1]));
            events.put(event("EVENTTYPE_MATCH_ENDED", match.slot.minutes, 0, "Match ended"));
        }
        json.put("periods", periods);
        json.put("events", events);
        final int players = sport.optInt("players", 0);
        if (players > 0) {
            json.put("lineups", new JSONObject().put("home", lineup(match.home, players)).put("away", lineup(match.away, players)));
        }
        return json;
    }

    private JSONObject lineMatch(Node event, int matchId, long now) throws JSONException {
        final JSONObject sport = line.sports.get(event.up("SType").id);
        final JSONObject topic = line.topicData(event.up("Topic").id);
        final int[] score = line.score(event.id, "FULLTIME", now);
        final String status = now < event.start ? "not_started" : score == null ? "live" : "ended";
        final JSONObject json = head(matchId, sport, topic.optInt("srTournamentId"), topic.getString("Title"),
                live.tournament(topic.optInt("srTournamentId")) != null, event.str("Team1"), event.str("Team2"), event.start, status);
        json.put("matchTime", JSONObject.NULL);
        json.put("score", pair(score == null ? new int[2] : score));
        json.put("periods", new JSONArray());
        final JSONArray events = new JSONArray();
        if (score != null) {
            events.put(event("EVENTTYPE_MATCH_ENDED", sport.optInt("minutes", 0), 0, "Match ended")
                    .put("scoreDescription", score[0] + ":" + score[1]));
        }
        json.put("events", events);
        final JSONObject settings = live.sportSettings(sport.getLong("Id"));
        final int players = settings == null ? 0 : settings.optInt("players", 0);
        if (players > 0 && live.team(event.str("Team1")) != null && live.team(event.str("Team2")) != null) {
            json.put("lineups", new JSONObject().put("home", lineup(event.str("Team1"), players))
                    .put("away", lineup(event.str("Team2"), players)));
        }
        return json;
    }

    private static int matchId(LiveFeed.Match match) {
        return match.matchId();
    }

    private JSONObject head(int matchId, JSONObject sport, int tournamentId, String tournament, boolean hasTable,
                            String home, String away, long start, String status) throws JSONException {
        return new JSONObject()
                .put("matchId", matchId)
                .put("sport", new JSONObject().put("id", sport.optInt("srSportId")).put("name", sport.getString("Title")))
                .put("tournament", new JSONObject().put("id", tournamentId).put("name", tournament).put("hasTable", hasTable))
                .put("team1", team(home))
                .put("team2", team(away))
                .put("status", status)
                .put("matchDate", start);
    }

    private JSONObject team(String name) throws JSONException {
        final JSONObject data = live.team(name);
        int id = live.teamId(name);
        if (id == 0) {
            id = 100_000 + Math.abs(name.hashCode() % 100_000);
        }
        return new JSONObject()
                .put("id", id)
                .put("uid", id + 50_000)
                .put("name", name)
                .put("abbr", data != null ? data.getString("abbr") : name.substring(0, Math.min(3, name.length())).toUpperCase())
                .put("countryCode", data != null ? data.optString("country") : "");
    }

    private JSONArray lineup(String team, int players) throws JSONException {
        final JSONArray lineup = new JSONArray();
        final int seed = live.teamId(team) * 7;
        for (int i = 0; i < players; i++) {
            lineup.put(new JSONObject().put("number", i + 1).put("name", live.surname(seed + i * 3)));
        }
        return lineup;
    }

    private static JSONObject event(String type, int minute, int team, String name) throws JSONException {
        return new JSONObject().put("type", type).put("minute", minute).put("team", team).put("name", name);
    }

    private static JSONObject pair(int[] score) throws JSONException {
        return new JSONObject().put("team1", score[0]).put("team2", score[1]);
    }

    // ---- league tables ----

    JSONObject table(int tournamentId, long now) throws JSONException {
        final JSONObject topic = live.tournament(tournamentId);
        if (topic == null) {
            throw new Http.ApiError(404, "This tournament has no table");
        }
        final boolean draws = live.sportSettings(topic.getLong("sport")).optBoolean("draw", true);
        final Map<String, int[]> rows = new LinkedHashMap<>();
        final JSONArray base = topic.getJSONArray("table");
        for (int i = 0; i < base.length(); i++) {
            final JSONArray row = base.getJSONArray(i);
            rows.put(row.getString(0), new int[]{row.getInt(1), row.getInt(2), row.getInt(3), row.getInt(4), row.getInt(5), row.getInt(6)});
        }
        for (LiveFeed.Match match : live.matchesOf(topic, now)) {
            final int played = Math.min(match.slot.minutes, match.minuteAt(now) + 1);
            final int[] score = Sim.score(match.goals, 0, now >= match.end ? match.slot.minutes : played);
            add(rows, match.home, score[0], score[1]);
            add(rows, match.away, score[1], score[0]);
        }
        final List<Map.Entry<String, int[]>> sorted = new ArrayList<>(rows.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, int[]>>() {
            @Override
            public int compare(Map.Entry<String, int[]> a, Map.Entry<String, int[]> b) {
                final int[] x = a.getValue();
                final int[] y = b.getValue();
                final int byPoints = Integer.compare(points(y, draws), points(x, draws));
                if (byPoints != 0) {
                    return byPoints;
                }
                final int byDiff = Integer.compare(y[4] - y[5], x[4] - x[5]);
                return byDiff != 0 ? byDiff : Integer.compare(y[4], x[4]);
            }
        });
        final JSONArray result = new JSONArray();
        for (int i = 0; i < sorted.size(); i++) {
            final int[] row = sorted.get(i).getValue();
            result.put(new JSONObject()
                    .put("position", i + 1)
                    .put("teamId", live.teamId(sorted.get(i).getKey()))
                    .put("teamName", sorted.get(i).getKey())
                    .put("played", row[0])
                    .put("win", row[1])
                    .put("draw", row[2])
                    .put("loss", row[3])
                    .put("goalsFor", row[4])
                    .put("goalsAgainst", row[5])
                    .put("points", points(row, draws)));
        }
        return new JSONObject().put("tournamentId", tournamentId).put("name", topic.getString("Title")).put("rows", result);
    }

    /** Three points a win and one a draw; without draws (basketball) two a win and one a loss. */
    private static int points(int[] row, boolean draws) {
        return draws ? 3 * row[1] + row[2] : 2 * row[1] + row[3];
    }

    private static void add(Map<String, int[]> rows, String team, int scored, int conceded) {
        int[] row = rows.get(team);
        if (row == null) {
            row = new int[6];
            rows.put(team, row);
        }
        row[0]++;
        row[scored > conceded ? 1 : scored == conceded ? 2 : 3]++;
        row[4] += scored;
        row[5] += conceded;
    }
}
