package ru.talvinex.ui.coupon

import android.content.Intent

import ru.talvinex.ui.base.BasePresenter

interface CouponTabsPresenter : BasePresenter {

	/**
	 * Decides which content the coupon shows; reload asks for fresh account data first.
	 */
	fun onRequestCouponContent(reload: Boolean)

	fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

	fun onRequestAccountInformation()

	/**
	 * The confirmation steps exist only where the account needs confirming, so by default these
	 * do nothing.
	 */
	fun onConfirmEmailClick() {
	}

	fun onLinkCupisClick() {
	}

	fun onLinkCSCClick() {
	}
}
