/*
 * Shows a live event, looked up by nid in the current live line, and for events under parent Type
 * ids 33 or 31 also shows match statistics fetched by extId. Once statistics are found, an
 * SRMatchManager with this presenter as listener sends further updates to matchEventsReceived.
 * bind registers a receiver that reloads the event on line-updated broadcasts. unbind unregisters
 * it, stops match tracking and sets mUnbound, so a statistics callback that arrives late creates
 * no manager. bind must come before unbind, because unbind unregisters the receiver without
 * checking.
 */
package ru.talvinex.ui.player

import ag.sportradar.android.sdk.SRMatchManager
import ag.sportradar.android.sdk.models.SRMatch
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v7.app.AppCompatActivity
import javax.inject.Inject
import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.api.model.line.Event
import ru.talvinex.api.model.line.Type
import ru.talvinex.srstatistic.LSSRMatchDataListener
import ru.talvinex.srstatistic.LSSRStatistics
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment
import ru.talvinex.ui.base.BasePresenterImpl

class PlayerPresenter :
        BasePresenterImpl<PlayerView>(), LSSRMatchDataListener {

    private val mReceiver = LocalReceiver()
    private var mNid: String? = null
    private var mEvent: Event? = null
    private var mManager: SRMatchManager? = null
    /**
     * This is read by the asynchronous statistics callback to skip its work after unbind.
     */
    private var mUnbound = false

    init {
        LSApplication.getInstance().appComponent.inject(this)
    }

    /**
     * This is filled by the inject call in init and must not be used before it.
     */
    @Inject
    lateinit var statistics: LSSRStatistics

    fun loadData(nid: String) {
        mNid = nid
        mEvent = LSAppHelper.getCurrentLive()?.getItemByNid(nid) as? Event;
        view?.showMatchData(mEvent)
        mEvent?.also {
            val parent = it.getParent(Type::class.java)
            // Events under any other parent, or with no parent, get event data only and no
            // statistics.
            if ((parent?.id == 33L) || (parent?.id == 31L)){
                findStatistic(it.extId) { match ->
                    if (mUnbound) return@findStatistic
                    // A manager is created on each successful lookup, and passing this as the
                    // listener routes its updates to matchEventsReceived.
                    mManager = SRMatchManager(match.matchId, this, true, LSApplication.getInstance(), statistics.configuration)
                    view?.showMatchStat(match)
                }
            }
        }
    }

    /**
     * On a tablet this opens the basket dialog over the player. On a phone it finishes with
     * RESULT_OK, replacing the canceled default set by PlayerActivity.
     */
    fun showCart() {
        val activity = activity as AppCompatActivity
        if (isTablet){
            TabletBasketTabDialogFragment.showInstance(activity, activity.supportFragmentManager)
        } else {
            activity.setResult(AppCompatActivity.RESULT_OK)
            activity.finish()
        }
    }

    override fun bind(param: Any) {
        super.bind(param)
        // Clearing the flag lets statistics callbacks work again after a rebind.
        mUnbound = false
        activity.registerReceiver(mReceiver, IntentFilter("ru.talvinex.lsliveservice.line.updated"))
    }

    override fun unbind() {
        activity.unregisterReceiver(mReceiver)
        mUnbound = true
        mManager?.stopTrackingMatch()
        super.unbind()
    }

    override fun matchEventsReceived(match: SRMatch?, statusCode: Int) {
        super.matchEventsReceived(match, statusCode)
        match?.also { view?.showMatchStat(it) }
    }

    /**
     * A cached match runs body at once. Otherwise body runs later from the request callback, and a
     * null result skips it.
     */
    private fun findStatistic(extId: Int, body: (match: SRMatch) -> Unit) {

        val stat = statistics.getMatch(extId)
        if (stat == null) {
            statistics.requestMatch(extId, object : LSSRStatistics.LSSRMatchListener {
                override fun onSuccessMatch(aMatch: SRMatch?) {
                    aMatch?.also { body(it) }
                }
            })
        } else {
            body(stat)
        }

    }

    inner class LocalReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Reading again with the stored nid shows the latest version of the event after each
            // line update.
            mEvent = LSAppHelper.getCurrentLive()?.getItemByNid(mNid) as? Event;
            view?.showMatchData(mEvent)
        }
    }

}
