/*
 * The contract the coupon-tabs presenters drive: account info (null clears it), menu invalidation
 * and which content variant to show.
 */
package ru.talvinex.ui.coupon

import ru.talvinex.api.model.user.LSAccount
import ru.talvinex.ui.base.BaseView

interface CouponTabsView: BaseView
{
	// Each With value is chosen while one account check is still pending; All shows full content.
	enum class CouponContentType {
		WithEmail,
		WithCupis,
		WithCSC,
		All
	}

	fun showAccountInfo(account: LSAccount?)
	fun invalidateOptionsMenu()
	fun showContent(contentType: CouponContentType)
}
