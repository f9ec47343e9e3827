/*
 * Contract that presenters use to reach the host activity and to show or hide progress dialogs.
 */
package ru.talvinex.ui.base

import android.support.v4.app.FragmentActivity

interface BaseView {

    fun getActivity(): FragmentActivity?

    fun getBaseActivity(): BaseActivity?

    fun showProgressDialog(res: Int)

    fun showProgressDialog(text: String)

    fun hideProgressDialog()

}
