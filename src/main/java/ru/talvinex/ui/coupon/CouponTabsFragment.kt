package ru.talvinex.ui.coupon

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TabHost
import android.widget.TextView

import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.api.model.user.LSAccount
import ru.talvinex.common.BasketDialogManager
import ru.talvinex.fragment.AccountInformation
import ru.talvinex.fragment.BasketFragment
import ru.talvinex.helper.LSCartManagerHelper
import ru.talvinex.helper.LSEventType
import ru.talvinex.ui.MainActivity
import ru.talvinex.ui.base.BaseFragment
import ru.talvinex.utils.MenuTintUtils

/**
 * The coupon on phones: the account block, and tabs for single, express and system bets, each a
 * BasketFragment over the cart of one event type. Where the account still needs a confirmation
 * step, that step is offered above the tabs.
 */
class CouponTabsFragment : BaseFragment<CouponTabsPresenter>(), CouponTabsView, AccountInformation {

	companion object {
		const val TAG = "tag_baskettabsfragment"

		private const val ARG_BASKET_TYPE = "basket_type"
		private const val ARG_HIDE_DRAWER = "hide_drawer"

		/**
		 * Sent by a BasketFragment tab once a login completed.
		 */
		private const val MSG_ACCOUNT_CHANGED = 259

		/**
		 * hideDrawer turns the drawer toggle into a back button while the coupon is shown.
		 */
		@JvmStatic
		fun newInstance(eventType: LSEventType, hideDrawer: Boolean): CouponTabsFragment {
			val fragment = CouponTabsFragment()
			fragment.arguments = Bundle().apply {
				putInt(ARG_BASKET_TYPE, eventType.ordinal)
				putBoolean(ARG_HIDE_DRAWER, hideDrawer)
			}
			fragment.setHasOptionsMenu(true)
			return fragment
		}
	}

	/**
	 * Missing arguments mean the Live coupon.
	 */
	private val eventType: LSEventType by lazy {
		arguments?.let { LSEventType.fromOrdinal(it.getInt(ARG_BASKET_TYPE, 0)) } ?: LSEventType.Live
	}

	private var tabHost: TabHost? = null
	private var contentType = CouponTabsView.CouponContentType.All

	/**
	 * Messages from the BasketFragment tabs, which get it as their parent handler.
	 */
	private val childHandler = Handler(Handler.Callback { msg ->
		handleChildMessage(msg)
		true
	})

	override fun createPresenter(): CouponTabsPresenter {
		return if (LSApplication.getInstance().isRuComApp) CouponTabsRuComPresenterImpl() else CouponTabsPresenterImpl()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_coupon_tabs, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// The "added to coupon" cards are not needed over the coupon itself.
		(activity as? BasketDialogManager)?.basketDialogManager?.hideAll()

		arguments?.let { args ->
			(activity as? MainActivity)?.setDrawerToggleEnabled(!args.getBoolean(ARG_HIDE_DRAWER, false))
		}

		(activity as? AppCompatActivity)?.supportActionBar?.apply {
			setDisplayShowTitleEnabled(true)
			// Vfl takes the second coupon title and every other type the first.
			title = resources.getStringArray(R.array.basket_items)[if (eventType == LSEventType.Vfl) 1 else 0]
		}

		view.findViewById<View>(R.id.couponConfirmBtn)!!.setOnClickListener { onConfirmClick() }

		setupTabs(view)

		presenter?.onRequestCouponContent(true)
	}

	override fun onDestroyView() {
		childHandler.removeCallbacksAndMessages(null)
		tabHost?.setOnTabChangedListener(null)
		tabHost = null
		super.onDestroyView()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		presenter?.onActivityResult(requestCode, resultCode, data)
	}

	override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
		super.onCreateOptionsMenu(menu, inflater)
		if (menu == null || inflater == null) return

		inflater.inflate(R.menu.menu_basket, menu)
		// Edit is offered only for a non-empty cart; the tab fragments switch the items while
		// editing.
		menu.findItem(R.id.menu_basket_edit)?.isVisible = !LSCartManagerHelper.getCart(eventType).isCartEmpty
		menu.findItem(R.id.menu_basket_delete)?.isVisible = false
		menu.findItem(R.id.menu_basket_clear)?.isVisible = false

		context?.let { MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(it, R.color.color_primaryText)) }
	}

	override fun showAccountInfo(account: LSAccount?) {
		val root = view ?: return
		val container = root.findViewById<View>(R.id.basketUserContainer)!!
		if (account != null) {
			root.findViewById<TextView>(R.id.user_account_info_tv)!!.text =
					getString(R.string.user_number, account.accountNumber)
			root.findViewById<TextView>(R.id.user_balance_info_tv)!!.text =
					getString(R.string.user_balance, account.localizedBalance)
			container.visibility = View.VISIBLE
		} else {
			container.visibility = View.GONE
		}
	}

	/**
	 * MainActivity calls this after a bet: the account block shows the new balance.
	 */
	override fun updateAccountInformation() {
		presenter?.onRequestAccountInformation()
	}

	override fun invalidateOptionsMenu() {
		activity?.invalidateOptionsMenu()
	}

	override fun showContent(contentType: CouponTabsView.CouponContentType) {
		this.contentType = contentType
		val root = view ?: return

		val textRes = when (contentType) {
			CouponTabsView.CouponContentType.WithEmail -> R.string.ru_com_coupon_email
			CouponTabsView.CouponContentType.WithCupis -> R.string.ru_com_coupon_cupis
			CouponTabsView.CouponContentType.WithCSC -> R.string.ru_com_coupon_csc
			CouponTabsView.CouponContentType.All -> 0
		}

		val confirmContainer = root.findViewById<View>(R.id.couponConfirmContainer)!!
		if (textRes != 0) {
			root.findViewById<TextView>(R.id.couponConfirmText)!!.text = Html.fromHtml(getString(textRes))
			confirmContainer.visibility = View.VISIBLE
		} else {
			confirmContainer.visibility = View.GONE
		}
	}

	private fun onConfirmClick() {
		when (contentType) {
			CouponTabsView.CouponContentType.WithEmail -> presenter?.onConfirmEmailClick()
			CouponTabsView.CouponContentType.WithCupis -> presenter?.onLinkCupisClick()
			CouponTabsView.CouponContentType.WithCSC -> presenter?.onLinkCSCClick()
			CouponTabsView.CouponContentType.All -> {
			}
		}
	}

	private fun handleChildMessage(msg: Message) {
		when (msg.what) {
			// A tab logged the user in: the account block is refreshed.
			BasketFragment.MSG_LOGIN, MSG_ACCOUNT_CHANGED -> if (isVisible) presenter?.onRequestAccountInformation()
		}
	}

	private fun setupTabs(root: View) {
		val host = root.findViewById<TabHost>(android.R.id.tabhost)!!
		host.setup()
		tabHost = host

		val manager = TabManager(host)
		// The order fixes the tab indexes 0, 1 and 2.
		manager.addTab(BasketFragment.ARG_VAL_ODINAR, getString(R.string.basket_odinar))
		manager.addTab(BasketFragment.ARG_VAL_EXPRESS, getString(R.string.basket_express))
		manager.addTab(BasketFragment.ARG_VAL_SYSTEM, getString(R.string.basket_system))

		// With 0 or 1 bets the single tab opens, with more the express tab.
		host.currentTab = if (LSCartManagerHelper.getCart(eventType).cartCount <= 1) 0 else 1
	}

	/**
	 * Keeps the BasketFragment of the current tab attached in R.id.realtabcontent. The others stay
	 * detached, so they are reattached as they were when their tab comes back.
	 */
	private inner class TabManager(private val host: TabHost) : TabHost.OnTabChangeListener {

		private val tabs = LinkedHashMap<String, TabInfo>()
		private var lastTab: TabInfo? = null

		init {
			host.setOnTabChangedListener(this)
		}

		fun addTab(tag: String, title: String) {
			val indicator = LayoutInflater.from(host.context).inflate(R.layout.tab_item, null)
			indicator.findViewById<TextView>(R.id.tabTitleView)!!.text = title

			val info = TabInfo(tag, Bundle().apply {
				putString(BasketFragment.ARG_NAME, tag)
				putInt(BasketFragment.ARG_VAL_BASKET_TYPE, eventType.ordinal)
			})
			// A tab fragment kept from an earlier view of this coupon is reused; it starts detached
			// and onTabChanged attaches the current one.
			info.fragment = childFragmentManager.findFragmentByTag(tag)?.also { fragment ->
				if (!fragment.isDetached) {
					childFragmentManager.beginTransaction().detach(fragment).commitAllowingStateLoss()
				}
			}

			// Stored before TabHost.addTab: adding the first tab selects it and calls onTabChanged.
			tabs[tag] = info
			host.addTab(host.newTabSpec(tag)
					.setIndicator(indicator)
					// The tab's own content is an empty view; the fragment is the real content.
					.setContent(TabHost.TabContentFactory {
						View(host.context).apply {
							minimumWidth = 0
							minimumHeight = 0
						}
					}))
		}

		override fun onTabChanged(tabId: String?) {
			val newTab = tabs[tabId] ?: return
			if (lastTab === newTab) return

			val transaction = childFragmentManager.beginTransaction()
			lastTab?.fragment?.let { transaction.detach(it) }

			val fragment = newTab.fragment
			if (fragment == null) {
				val created = BasketFragment()
				created.arguments = newTab.args
				created.setHasOptionsMenu(true)
				newTab.fragment = created
				transaction.add(R.id.realtabcontent, created, newTab.tag)
			} else {
				transaction.attach(fragment)
			}
			(newTab.fragment as? BasketFragment)?.setParentHandler(childHandler)

			lastTab = newTab
			transaction.commitAllowingStateLoss()
		}
	}

	private class TabInfo(val tag: String, val args: Bundle) {
		var fragment: Fragment? = null
	}
}
