/*
 * Declares the callbacks the event presenter uses to push event data, statistics results,
 * statistics tab setup and event deletion to the screen.
 */
package ru.talvinex.ui.event

import ag.sportradar.android.sdk.models.SRMatch

import ru.talvinex.api.model.line.Event
import ru.talvinex.helper.LSEventType
import ru.talvinex.srstatistic.LSSRContentInfo
import ru.talvinex.srstatistic.LSSRDataType
import ru.talvinex.ui.base.BaseView

interface EventView : BaseView {

    fun showEvent(event: Event?, eventType: LSEventType, time: String?, hasVideo: Boolean)

    fun onStatisticReceived(type: LSSRDataType, srMatch: SRMatch?)

    fun onStatisticInitialized(tabs: List<LSSRContentInfo>)

    fun showEventDeleted()

}
