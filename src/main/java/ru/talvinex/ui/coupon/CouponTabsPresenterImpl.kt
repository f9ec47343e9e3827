/*
 * Base coupon-tabs presenter that always shows every content type and refreshes account info on
 * each resume. For a logged-in user it invalidates the menu, requests the account and passes
 * bookmakerAccount to the view once the request completes; otherwise it clears the info with null.
 */
package ru.talvinex.ui.coupon

import android.content.Intent

import ru.talvinex.LSAppHelper
import ru.talvinex.api.callback.LSSuccessRequestCallback
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.ui.base.BasePresenterImpl

open class CouponTabsPresenterImpl : BasePresenterImpl<CouponTabsView>(), CouponTabsPresenter {
	override fun onResume() {
		super.onResume()

		onRequestAccountInformation()
	}

	override fun onRequestCouponContent(reload: Boolean) {
		view?.showContent(CouponTabsView.CouponContentType.All)
	}

	/**
	 * Does nothing here; the subclass calls it through super before handling its own request code.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

	}

	override fun onRequestAccountInformation() {
		if (isLogged) {
			view?.invalidateOptionsMenu()

			LSAppHelper.requestAccount(object : LSSuccessRequestCallback() {
				override fun onComplete() {
					view?.showAccountInfo(LSUser.getInstance().bookmakerAccount)
				}
			})
		} else {
			view?.showAccountInfo(null)
		}
	}
}
