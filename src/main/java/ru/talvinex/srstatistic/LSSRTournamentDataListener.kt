/*
 * Default no-op bodies let an implementer override only the tournament callbacks it needs, while
 * the rest quietly drop their data. Because each body is empty, adding a callback to an
 * implementer changes behaviour only for that callback. The two liveTableReceived overloads are
 * separate methods: overriding one leaves the other ignoring its table.
 */
package ru.talvinex.srstatistic

import ag.sportradar.android.sdk.helper.SRFixtureStructure
import ag.sportradar.android.sdk.interfaces.ISRTournamentListener
import ag.sportradar.android.sdk.models.SRCupRoster
import ag.sportradar.android.sdk.models.SRLiveTableItem
import ag.sportradar.android.sdk.models.SRPlayerTeamSeason
import ag.sportradar.android.sdk.models.SRSeason
import ag.sportradar.android.sdk.models.SRTournament

/**
 * ISRTournamentListener whose callbacks all do nothing by default, so a listener overrides only the
 * tournament data it uses (see EventPresenterImpl).
 */
interface LSSRTournamentDataListener : ISRTournamentListener {

    override fun liveTableReceived(tournament: SRTournament?, items: MutableList<SRLiveTableItem>?) {
    }

    /**
     * Same data as the overload above plus a status code; each overload has to be overridden on
     * its own.
     */
    override fun liveTableReceived(tournament: SRTournament?, items: MutableList<SRLiveTableItem>?, code: Int) {
    }

    override fun cupRosterReceived(tournament: SRTournament?, cupRoster: SRCupRoster?) {
    }

    override fun seasonFixturesReceived(fixtures: SRFixtureStructure?) {
    }

    override fun seasonTopStatsReceived(season: SRSeason?, topStats: MutableMap<Int, MutableList<SRPlayerTeamSeason>>?) {
    }
}
