package ru.talvinex.srstatistic

import ag.sportradar.android.sdk.interfaces.ISRMatchListener
import ag.sportradar.android.sdk.models.SREvent
import ag.sportradar.android.sdk.models.SRMatch

/**
 * ISRMatchListener whose callbacks all do nothing by default, so a listener overrides only the
 * match data it uses (see EventPresenterImpl and PlayerPresenter).
 */
interface LSSRMatchDataListener : ISRMatchListener {

    override fun matchEventsReceived(match: SRMatch?, code: Int) {
    }

    override fun matchEventsUpdateReceived(match: SRMatch?, updatedEvent: MutableList<SREvent>?, code: Int) {
    }

    override fun matchStatisticsReceived(match: SRMatch?, code: Int) {
    }

    override fun matchCommentaryReceived(match: SRMatch?, code: Int) {
    }

    override fun matchUpdateReceived(match: SRMatch?, code: Int) {
    }

    override fun matchHead2HeadReceived(match: SRMatch?, code: Int) {
    }

    override fun matchLineupsReceived(match: SRMatch?, code: Int) {
    }

    override fun matchBetMarketsReceived(match: SRMatch?, timestamp: Long, code: Int) {
    }
}
