/*
 * The presenter drives this view with event data, which may be null, and with match statistics.
 */
package ru.talvinex.ui.player

import ag.sportradar.android.sdk.models.SRMatch
import ru.talvinex.api.model.line.Event
import ru.talvinex.ui.base.BaseView

interface PlayerView : BaseView {
    fun showMatchData(event: Event?)
    fun showMatchStat(stat: SRMatch)
}
