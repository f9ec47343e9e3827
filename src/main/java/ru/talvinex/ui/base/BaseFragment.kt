/*
 * Base MVP fragment that owns one presenter per create/destroy cycle. It builds the presenter in
 * onCreate, binds itself as the view, forwards start, resume, pause and stop, then unbinds and
 * drops it in onDestroy. On attach it copies the emblem cache and cart from a host implementing
 * BaseContent, and forgets them on detach. It also implements the BaseView progress-dialog calls
 * and pops the back stack on the toolbar home button.
 */
package ru.talvinex.ui.base

import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import ru.talvinex.cart.LSCartManagerBase
import ru.talvinex.srstatistic.LSEmblemCache

abstract class BaseFragment <PresenterType : BasePresenter> : Fragment(), BaseView {

    var presenter: PresenterType? = null

    private var mProgressDialog: ProgressDialog? = null
    private var mEmblemCache: LSEmblemCache? = null
    private var mCartManager: LSCartManagerBase? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Hosts that do not implement BaseContent leave both fields null.
        if (context is BaseContent) {
            this.mEmblemCache = context.getEmblemCache()
            mCartManager = context.getCartManager()
        }
    }

    abstract fun createPresenter(): PresenterType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A presenter assigned from outside before onCreate is kept and bound instead of building
        // a new one.
        if (presenter == null) {
            presenter = createPresenter()
        }
        presenter?.bind(this)
    }

    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.unbind()
        // Nulling it makes the next onCreate build and bind a fresh presenter.
        presenter = null
    }

    override fun onDetach() {
        super.onDetach()
        mEmblemCache = null
        mCartManager = null
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The item must be non-null. Only the home id is consumed here; every other item goes to
        // the superclass.
        when (item!!.itemId) {
            android.R.id.home -> {
                (activity as AppCompatActivity).supportFragmentManager.popBackStack()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showProgressDialog(res: Int) {
        showProgressDialog(getString(res))
    }

    override fun showProgressDialog(text: String) {
        // Each call builds a new indeterminate dialog and keeps only the latest in
        // mProgressDialog, which is the one hideProgressDialog dismisses.
        val progressDialog = ProgressDialog(activity).apply {
            isIndeterminate = true
            setMessage(text)
            show()
        }
        mProgressDialog = progressDialog
    }

    override fun hideProgressDialog() {
        mProgressDialog?.apply {
            if (isShowing) dismiss()
        }

        // Cleared even if the dialog was already hidden, so repeated hide calls do nothing.
        mProgressDialog = null
    }

    fun getEmblemCache(): LSEmblemCache? = mEmblemCache

    override fun getBaseActivity(): BaseActivity? {
        // Returns the host only when it is a BaseActivity; any other AppCompatActivity host gives
        // null.
        val activity: AppCompatActivity = activity as AppCompatActivity
        return if (activity is BaseActivity) activity else null
    }
}
