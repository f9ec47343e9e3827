package ru.talvinex.ui.base

import android.content.Intent

/**
 * The presenter side of a screen: bound to its view and told of the view's life cycle.
 */
interface BasePresenter {

    fun bind(param: Any)

    fun unbind()

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun startActivityForResult(intent: Intent, requestCode: Int)

    fun startActivity(intent: Intent)
}
