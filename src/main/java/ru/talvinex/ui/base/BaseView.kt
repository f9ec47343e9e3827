package ru.talvinex.ui.base

import android.support.v7.app.AppCompatActivity

interface BaseView {

    /**
     * BasePresenterImpl.getActivity relies on this being non-null.
     */
    fun getActivity(): AppCompatActivity

    fun getBaseActivity(): BaseActivity?

    fun showProgressDialog(res: Int)

    fun showProgressDialog(text: String)

    fun hideProgressDialog()

}
