/*
 * Extends the coupon presenter so the content shown follows how far the user's account checks have
 * progressed. A reload fetches the account, then updateViewWithAccount picks the content type. The
 * three click handlers open web views built from factory URLs under REQ_START_ACTIVITY. Returning
 * from such a view, or receiving UpdateAccountEvent, triggers another reload.
 */
package ru.talvinex.ui.coupon

import android.content.Intent

import org.greenrobot.eventbus.Subscribe

import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.callback.LSRequestCallback
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactory
import ru.talvinex.controller.rucomurl.urlfactory.RuComAccountUrlsFactoryImpl
import ru.talvinex.controller.rucomurl.urlfactory.RuComLoginData
import ru.talvinex.event.UpdateAccountEvent
import ru.talvinex.ui.webview.WebViewActivity

class CouponTabsRuComPresenterImpl : CouponTabsPresenterImpl() {
	companion object {
		/**
		 * The one request code for every web view opened here; only this class can change it.
		 */
		var REQ_START_ACTIVITY = 10
			private set
	}

	private val mRuComUrlsFactory: RuComAccountUrlsFactory

	init {
		// Enables event-bus delivery so onEvent can receive UpdateAccountEvent.
		useEventBus = true

		val urls = LSApplication.getInstance().configuration
		val user = LSUser.getInstance()
		mRuComUrlsFactory = RuComAccountUrlsFactoryImpl(urls, user)
	}

	override fun onRequestCouponContent(reload: Boolean) {
		// Both callbacks refresh the content; on error the account info is cleared with null.
		// Without reload, only the cached account is used.
		if (reload) {
			LSAppHelper.requestAccount(object : LSRequestCallback {
				override fun onComplete() {
					updateViewWithAccount()

					view?.showAccountInfo(LSUser.getInstance().bookmakerAccount)
				}

				override fun onError(error: String?) {
					updateViewWithAccount()

					view?.showAccountInfo(null)
				}
			})
		} else {
			updateViewWithAccount()
		}
	}

	override fun onConfirmEmailClick() {
		startWebView(mRuComUrlsFactory.createPersonalUrl())
	}

	override fun onLinkCupisClick() {
		startWebView(mRuComUrlsFactory.createAccountsUrl())
	}

	override fun onLinkCSCClick() {
		startWebView(mRuComUrlsFactory.createShopsUrl())
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Any result for this code triggers a reload, whatever resultCode says.
		if (requestCode == REQ_START_ACTIVITY) {
			onRequestCouponContent(true)
		}
	}

	@Subscribe
	fun onEvent(event: UpdateAccountEvent) {
		onRequestCouponContent(true)
	}

	/**
	 * Checks run in order: email, then mobile, then confirmStatus. For example, confirmed email
	 * and unconfirmed mobile give WithCupis whatever confirmStatus is; a null account gives All.
	 */
	private fun updateViewWithAccount() {
		val account = LSUser.getInstance().userAccount

		if (account == null) {
			view?.showContent(CouponTabsView.CouponContentType.All)
		} else if (!account.emailConfirmed) {
			view?.showContent(CouponTabsView.CouponContentType.WithEmail)
		} else if (!account.mobileConfirmed) {
			view?.showContent(CouponTabsView.CouponContentType.WithCupis)
		} else if (account.confirmStatus != 1) {
			view?.showContent(CouponTabsView.CouponContentType.WithCSC)
		} else {
			view?.showContent(CouponTabsView.CouponContentType.All)
		}
	}

	private fun startWebView(data: RuComLoginData) {
		// Passes the factory's URL, POST data and headers through to the web view, under the
		// cabinet title.
		val intent = WebViewActivity.getIntent(context, data.url, data.postData,
			context.getString(R.string.cabinet_title), headers = data.headers)
		startActivityForResult(intent, REQ_START_ACTIVITY)
	}
}
