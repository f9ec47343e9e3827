/*
 * Base host activity that, on creation, takes the shared emblem cache and the live-event cart so
 * attached fragments can read them through BaseContent. While started, it listens on the local
 * broadcast manager for the update service's start-install action and then runs the version check
 * against itself. Subclasses set the basket dialog manager; until they do, its getter returns
 * null.
 */
package ru.talvinex.ui.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import ru.talvinex.cart.LSCartManagerBase
import ru.talvinex.common.BasketDialogManager
import ru.talvinex.controller.updateapp.UpdateAppService
import ru.talvinex.controller.updateapp.UpdateAppUtils
import ru.talvinex.helper.LSBasketDialogManager
import ru.talvinex.helper.LSCartManagerHelper
import ru.talvinex.helper.LSEventType
import ru.talvinex.srstatistic.LSEmblemCache

abstract class BaseActivity : AppCompatActivity(), BasketDialogManager, BaseContent {

    private var mDialogManager: LSBasketDialogManager? = null

    private var mEmblemCache: LSEmblemCache? = null

    private var mCommonCart: LSCartManagerBase? = null

    private val updateReceiver = UpdateAppReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.mEmblemCache = LSEmblemCache.getInstance()
        // Both are assigned only here, so getEmblemCache and getCartManager return null if called
        // before onCreate.
        this.mCommonCart = LSCartManagerHelper.getCart(LSEventType.Live)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so install broadcasts are handled only between
        // onStart and onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, IntentFilter(UpdateAppService.ACTION_START_INSTALL))
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver)
    }

    override fun getBasketDialogManager(): LSBasketDialogManager? = mDialogManager

    protected fun setBasketDialogManager(lsBasketDialogManager: LSBasketDialogManager?) {
        mDialogManager = lsBasketDialogManager
    }

    override fun getEmblemCache(): LSEmblemCache? {
        return mEmblemCache
    }

    override fun getCartManager(): LSCartManagerBase? {
        return mCommonCart
    }

    /**
     * Inner class so it can hand the enclosing activity to the version check.
     */
    inner class UpdateAppReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            UpdateAppUtils.checkVersion(this@BaseActivity) { url: String, major: Boolean -> }
        }
    }
}
