/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk;

import ag.sportradar.android.internal.sdk.common.SRServer;
import ag.sportradar.android.sdk.enums.SRConstEventTypes;
import ag.sportradar.android.sdk.enums.SRConstGender;
import ag.sportradar.android.sdk.enums.SRConstSports;
import ag.sportradar.android.sdk.enums.SRConstTennisTournamentType;
import ag.sportradar.android.sdk.interfaces.ISRDataCallback;
import ag.sportradar.android.sdk.interfaces.ISRDataManager;
import ag.sportradar.android.sdk.interfaces.ISRModelCallback;
import ag.sportradar.android.sdk.interfaces.ISRTournamentModelCallback;
import ag.sportradar.android.sdk.models.SRCountry;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SREventPeriodScoreChange;
import ag.sportradar.android.sdk.models.SRGender;
import ag.sportradar.android.sdk.models.SRLineup;
import ag.sportradar.android.sdk.models.SRMatch;
import ag.sportradar.android.sdk.models.SRMatchTennis;
import ag.sportradar.android.sdk.models.SRPeriodScore;
import ag.sportradar.android.sdk.models.SRPlayer;
import ag.sportradar.android.sdk.models.SRSport;
import ag.sportradar.android.sdk.models.SRTeam;
import ag.sportradar.android.sdk.models.SRTeamTennis;
import ag.sportradar.android.sdk.models.SRTournament;
import ag.sportradar.android.sdk.models.SRTournamentTennis;
import ag.sportradar.android.sdk.models.SRTournamentType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Match and tournament data from the server (GET /sr/match/&lt;id&gt;, /sr/tournament/&lt;id&gt;/table),
 * fetched on a background thread and delivered on the main thread. Every match fetched is kept, one
 * object per match id: a later answer for it adds the new events to that object and updates its
 * clock and line-ups, so the app's references stay current. The registry is changed on the main
 * thread only.
 */
final class SRDataManager implements ISRDataManager {

    private static final Map<Integer, SRMatch> MATCHES = new ConcurrentHashMap<>();
    private static final Map<Integer, SRTournament> TOURNAMENTS = new ConcurrentHashMap<>();

    static SRMatch getMatch(int aMatchId) {
        return MATCHES.get(aMatchId);
    }

    /** Ids of the matches fetched so far. */
    static Collection<Integer> getMatchIds() {
        return new ArrayList<>(MATCHES.keySet());
    }

    /** The server's JSON of the match, or null (unknown match, no server). Blocking: background only. */
    static JSONObject fetchMatch(int aMatchId) {
        return SRServer.get("/sr/match/" + aMatchId);
    }

    /**
     * Main thread only. Builds the match of the server's JSON and keeps it or, for a match already
     * kept, adds the events it does not have yet (in the server's order) and takes over the clock,
     * start, tournament and any line-ups. Returns the kept match, or null for malformed JSON.
     */
    static SRMatch update(JSONObject aJson) {
        try {
            final int matchId = aJson.getInt("matchId");
            SRMatch match = MATCHES.get(matchId);
            if (match == null) {
                match = newMatch(matchId, aJson);
            }
            final JSONObject tournament = aJson.optJSONObject("tournament");
            final int tournamentId = tournament != null ? tournament.optInt("id") : 0;
            if (tournamentId != 0) {
                match.setTournament(tournamentId, tournamentOf(tournamentId, match));
            }
            final long matchDate = aJson.optLong("matchDate", 0);
            match.setMatchDate(matchDate > 0 ? new Date(matchDate) : null);
            match.setMatchTime(clock(aJson.isNull("matchTime") ? null : aJson.optString("matchTime", null)));
            final JSONObject lineups = aJson.optJSONObject("lineups");
            if (lineups != null) {
                match.setLineups(lineup(lineups.optJSONArray("home")), lineup(lineups.optJSONArray("away")));
            }
            addNewEvents(match, aJson.optJSONArray("events"));
            MATCHES.put(matchId, match);
            return match;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The players of a side, null when the server lists none for it. */
    private static SRLineup lineup(JSONArray aPlayers) throws JSONException {
        if (aPlayers == null) {
            return null;
        }
        final List<SRPlayer> players = new ArrayList<>();
        for (int i = 0; i < aPlayers.length(); i++) {
            final JSONObject player = aPlayers.getJSONObject(i);
            players.add(new SRPlayer(player.optInt("number"), player.optString("name")));
        }
        return new SRLineup(players);
    }

    private static SRMatch newMatch(int aMatchId, JSONObject aJson) throws JSONException {
        final SRSport sport = new SRSport(aJson.getJSONObject("sport").getInt("id"));
        final JSONObject team1 = aJson.getJSONObject("team1");
        final JSONObject team2 = aJson.getJSONObject("team2");
        if (sport.getSportId() == SRConstSports.SPORT_TENNIS) {
            return new SRMatchTennis(aMatchId, sport, tennisPlayer(team1), tennisPlayer(team2));
        }
        return new SRMatch(aMatchId, sport, new SRTeam(team1.getInt("id"), team1.optInt("uid"),
                team1.optString("name"), team1.optString("abbr"), country(team1)),
                new SRTeam(team2.getInt("id"), team2.optInt("uid"), team2.optString("name"),
                        team2.optString("abbr"), country(team2)));
    }

    private static SRTeamTennis tennisPlayer(JSONObject aTeam) throws JSONException {
        return new SRTeamTennis(aTeam.getInt("id"), aTeam.optInt("uid"), aTeam.optString("name"),
                aTeam.optString("abbr"), country(aTeam));
    }

    /** Null when the server names no country. */
    private static SRCountry country(JSONObject aTeam) {
        final String code = aTeam.optString("countryCode", "");
        return code.isEmpty() ? null : new SRCountry(code);
    }

    /**
     * The kept tournament of the id or a new one without a table (its table comes with
     * findTournamentById); a tennis match gets a tennis tournament, whose gender and type the server
     * does not give (their ids are null).
     */
    private static SRTournament tournamentOf(int aTournamentId, SRMatch aMatch) {
        SRTournament tournament = TOURNAMENTS.get(aTournamentId);
        if (tournament == null) {
            tournament = aMatch instanceof SRMatchTennis
                    ? new SRTournamentTennis(aTournamentId, null, new SRGender(null), new SRTournamentType(null))
                    : new SRTournament(aTournamentId, null);
            TOURNAMENTS.put(aTournamentId, tournament);
        }
        return tournament;
    }

    /** The running clock "h:m:s" as a time of day (read back with getHours etc.); null if none. */
    private static Date clock(String aMatchTime) {
        if (aMatchTime == null) {
            return null;
        }
        final String[] parts = aMatchTime.split(":");
        if (parts.length != 3) {
            return null;
        }
        try {
            final Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(1970, Calendar.JANUARY, 1, Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            return calendar.getTime();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Adds the events of the JSON that the match does not hold yet, in the JSON's order. */
    private static void addNewEvents(SRMatch aMatch, JSONArray aEvents) throws JSONException {
        if (aEvents == null) {
            return;
        }
        final Map<String, Integer> held = new HashMap<>();
        for (SREvent event : aMatch.getEvents()) {
            final String key = key(event);
            final Integer count = held.get(key);
            held.put(key, count == null ? 1 : count + 1);
        }
        for (int i = 0; i < aEvents.length(); i++) {
            final SREvent event = event(aMatch, aEvents.getJSONObject(i));
            final String key = key(event);
            final Integer count = held.get(key);
            if (count != null && count > 0) {
                held.put(key, count - 1);
            } else {
                aMatch.addEvent(event);
            }
        }
    }

    /**
     * An event of the JSON. Period ends (with "periodScore") and goals (with "score1"/"score2", the
     * match score after the goal) become SREventPeriodScoreChange; the rest plain SREvent. Team 1 and
     * 2 are the match's teams, 0 none.
     */
    private static SREvent event(SRMatch aMatch, JSONObject aJson) {
        final SRConstEventTypes type = eventType(aJson.optString("type", ""));
        final int minute = aJson.optInt("minute", -1);
        final int side = aJson.optInt("team", 0);
        final SRTeam team = side == 1 ? aMatch.getTeam1() : side == 2 ? aMatch.getTeam2() : null;
        final String name = aJson.isNull("name") ? null : aJson.optString("name", null);
        final JSONObject periodScore = aJson.optJSONObject("periodScore");
        if (periodScore != null) {
            return new SREventPeriodScoreChange(type, minute, team, name,
                    new SRPeriodScore(periodScore.optInt("team1"), periodScore.optInt("team2")),
                    aJson.isNull("scoreDescription") ? null : aJson.optString("scoreDescription", null));
        }
        if (aJson.has("score1") && aJson.has("score2")) {
            final int score1 = aJson.optInt("score1");
            final int score2 = aJson.optInt("score2");
            return new SREventPeriodScoreChange(type, minute, team, name, new SRPeriodScore(score1, score2),
                    score1 + ":" + score2);
        }
        return new SREvent(type, minute, team, name);
    }

    private static SRConstEventTypes eventType(String aName) {
        try {
            return SRConstEventTypes.valueOf(aName);
        } catch (IllegalArgumentException e) {
            return SRConstEventTypes.EVENTTYPE_UNKNOWN;
        }
    }

    /** What tells two events apart: type, minute, team, name and any score. */
    private static String key(SREvent aEvent) {
        final StringBuilder key = new StringBuilder()
                .append(aEvent.getTypeId()).append('|')
                .append(aEvent.getTime()).append('|')
                .append(aEvent.getTeam() != null ? aEvent.getTeam().getTeamId() : 0).append('|')
                .append(aEvent.getName());
        if (aEvent instanceof SREventPeriodScoreChange) {
            final SREventPeriodScoreChange change = (SREventPeriodScoreChange) aEvent;
            if (change.getPeriodScore() != null) {
                key.append('|').append(change.getPeriodScore().getTeam1Int())
                        .append(':').append(change.getPeriodScore().getTeam2Int());
            }
            key.append('|').append(change.getScoreDescription());
        }
        return key.toString();
    }

    /** Fetches the match and delivers it on the main thread, or null if the server has no such match. */
    @Override
    public void findMatchById(final int aMatchId, final ISRModelCallback<SRMatch> aCallback) {
        SRServer.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = fetchMatch(aMatchId);
                SRServer.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        aCallback.modelReceived(json != null ? update(json) : null);
                    }
                });
            }
        });
    }

    /**
     * Fetches the tournament's live table and delivers, on the main thread, the tournament holding
     * it (the kept matches of the tournament get it too). Without a table on the server the
     * tournament known from a fetched match is delivered, without live table; null if none.
     */
    @Override
    public void findTournamentById(final int aTournamentId, final ISRTournamentModelCallback aCallback) {
        SRServer.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = SRServer.get("/sr/tournament/" + aTournamentId + "/table");
                final JSONArray rows = json != null ? json.optJSONArray("rows") : null;
                SRServer.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        SRTournament tournament = TOURNAMENTS.get(aTournamentId);
                        if (rows != null) {
                            if (tournament instanceof SRTournamentTennis) {
                                final SRTournamentTennis tennis = (SRTournamentTennis) tournament;
                                tournament = new SRTournamentTennis(aTournamentId, SRTournament.liveTable(rows),
                                        tennis.getGender(), tennis.getType());
                            } else {
                                tournament = new SRTournament(aTournamentId, SRTournament.liveTable(rows));
                            }
                            TOURNAMENTS.put(aTournamentId, tournament);
                            for (SRMatch match : MATCHES.values()) {
                                if (match.getTournamentId() == aTournamentId) {
                                    match.setTournament(aTournamentId, tournament);
                                }
                            }
                        }
                        aCallback.tournamentReceived(tournament, null);
                    }
                });
            }
        });
    }

    /** The server has no ranking data, so an empty list is delivered, on the calling thread. */
    @Override
    public void listTennisRanking(SRConstGender aGender, SRConstTennisTournamentType aType, int aLimit,
                                  ISRDataCallback<SRTeamTennis> aCallback) {
        aCallback.dataReceived(new ArrayList<SRTeamTennis>(), System.currentTimeMillis(), null);
    }
}
