/* Stand-in for the Sportradar SDK (not served): only the members this app calls. */
package ag.sportradar.android.sdk.models;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/** A match. Events keep the order in which they are added. */
public class SRMatch {

    private final int mMatchId;
    private final SRSport mSport;
    private final SRTeam mTeam1;
    private final SRTeam mTeam2;
    private final Set<SREvent> mEvents = new LinkedHashSet<>();
    private int mTournamentId;
    private SRTournament mTournament;
    private SRLineup mHomeLineup;
    private SRLineup mAwayLineup;
    private Date mMatchTime;
    private Date mMatchDate;

    public SRMatch(int aMatchId, SRSport aSport, SRTeam aTeam1, SRTeam aTeam2) {
        mMatchId = aMatchId;
        mSport = aSport;
        mTeam1 = aTeam1;
        mTeam2 = aTeam2;
    }

    public int getMatchId() {
        return mMatchId;
    }

    public SRSport getSport() {
        return mSport;
    }

    public int getSportId() {
        return mSport.getSportId();
    }

    public SRTeam getTeam1() {
        return mTeam1;
    }

    public SRTeam getTeam2() {
        return mTeam2;
    }

    /** aTournament may be null when only the id is known. */
    public void setTournament(int aTournamentId, SRTournament aTournament) {
        mTournamentId = aTournamentId;
        mTournament = aTournament;
    }

    public int getTournamentId() {
        return mTournamentId;
    }

    public SRTournament getTournament() {
        return mTournament;
    }

    /** Adds the event and makes this match its match. */
    public void addEvent(SREvent aEvent) {
        aEvent.mMatch = this;
        mEvents.add(aEvent);
    }

    /** Never null; read-only. */
    public Set<SREvent> getEvents() {
        return Collections.unmodifiableSet(mEvents);
    }

    public void setLineups(SRLineup aHomeLineup, SRLineup aAwayLineup) {
        mHomeLineup = aHomeLineup;
        mAwayLineup = aAwayLineup;
    }

    public SRLineup getHomeLineup() {
        return mHomeLineup;
    }

    public SRLineup getAwayLineup() {
        return mAwayLineup;
    }

    /** True when either side has a lineup. */
    public boolean hasLineups() {
        return mHomeLineup != null || mAwayLineup != null;
    }

    /** aMatchTime is the running match clock as hours, minutes and seconds; null when not running. */
    public void setMatchTime(Date aMatchTime) {
        mMatchTime = aMatchTime;
    }

    public Date getMatchTime() {
        return mMatchTime;
    }

    /** aMatchDate is the match start. */
    public void setMatchDate(Date aMatchDate) {
        mMatchDate = aMatchDate;
    }

    public Date getMatchDate() {
        return mMatchDate;
    }
}
