/*
 * Base presenter that holds the bound view between bind and unbind, with optional EventBus
 * registration and a queue of actions deferred to the next resume. Lifecycle hooks are empty
 * except onResume. The tablet flag, context, login state and activity are read fresh on each
 * access.
 */
package ru.talvinex.ui.base

import android.content.Context
import android.content.Intent
import android.support.annotation.CallSuper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus
import ru.talvinex.LSApplication
import ru.talvinex.api.model.user.LSUser

abstract class BasePresenterImpl <ViewType : BaseView> : BasePresenter {

    var view: ViewType? = null
        private set
    /**
     * Must be set before bind, since registration happens only there. Unbind unregisters whenever
     * registered, regardless of this flag.
     */
    var useEventBus = false

    val isTablet: Boolean get() = LSApplication.getInstance().isTablet

    val context: Context get() = LSApplication.getInstance()

    val isLogged: Boolean get() = LSUser.getInstance().isLogged

    /**
     * Throws if no view is bound, so use it only between bind and unbind.
     */
    val activity: AppCompatActivity get() = view!!.getActivity() as AppCompatActivity

    @CallSuper
    override fun bind(param: Any) {
        this.view = param as ViewType

        if (useEventBus) EventBus.getDefault().register(this)
    }

    @CallSuper
    override fun unbind() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        view = null
    }

    override fun onStart() {
    }

    protected val resumeRunnable: MutableList<Runnable> = mutableListOf()

    override fun onResume() {
        // Each queued runnable runs once, in insertion order, and then the queue is emptied.
        resumeRunnable.forEach { it.run() }
        resumeRunnable.clear()
    }

    override fun onPause() {
    }

    override fun onStop() {
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        // Copied to a local so the smart cast to Fragment holds; views that are not fragments
        // ignore the call.
        val view = view
        if (view is Fragment) {
            view.startActivityForResult(intent, requestCode)
        }
    }

    override fun startActivity(intent: Intent) {
        val view = view;
        if (view is Fragment) {
            view.startActivity(intent);
        }
    }
}
