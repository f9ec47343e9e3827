/*
 * Declares the presenter contract for the event screen: mode queries for line, calendar and
 * favorite, the current match, video, cart and team table data, menu handling, view creation with
 * its arguments, and bulk filter actions.
 */
package ru.talvinex.ui.event

import ag.sportradar.android.sdk.models.SRLiveTableItem
import ag.sportradar.android.sdk.models.SRMatch
import ag.sportradar.android.sdk.models.SRTeamTennis

import android.os.Bundle
import android.view.MenuItem

import kotlin.Pair
import kotlin.Triple

import ru.talvinex.ui.base.BasePresenter
import ru.talvinex.video.VideoInfo

interface EventPresenter : BasePresenter {

    fun isLine(): Boolean

    fun isCalendar(): Boolean

    fun isFavorite(): Boolean

    /**
     * Nullable, so callers must handle a missing match.
     */
    fun getMatch(): SRMatch?

    fun getVideoInfo(): Triple<VideoInfo, String, String>?

    fun getCartInfo(): Pair<Int, Boolean>

    fun getTeamsInfo(): Triple<Boolean, MutableList<SRLiveTableItem>, MutableList<SRTeamTennis>>

    fun onOptionsItemSelected(item: MenuItem?): Boolean

    fun onViewCreated(args: Bundle)

    fun onFilterSelectAll()

    fun onFilterInvertAll()

    fun openCart()

}
