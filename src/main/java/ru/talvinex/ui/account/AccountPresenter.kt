/*
 * Presenter for the account screen. It builds the list of account menu entries, routes taps to
 * fragments, web views, Custom Tabs, email or the dialer, and runs the login, auto-login and
 * logout flows. Login state lives in isLogged and userAccount, which most methods read. onResume
 * fetches account info and sets a combined line filter, and onPause clears it again.
 * requestAccountContent rebuilds the list and then may start an auto-login, whose success path
 * calls onLoginCallback to rebuild the list and account info once more.
 */
package ru.talvinex.ui.account

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.customtabs.CustomTabsIntent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.TextUtils

import javax.inject.Inject
import javax.inject.Named

import com.flurry.android.FlurryAgent

import org.greenrobot.eventbus.Subscribe

import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.adapter.AccountItemsAdapter
import ru.talvinex.api.callback.LSLotteryCallback
import ru.talvinex.api.callback.LSSuccessRequestCallback
import ru.talvinex.api.model.lottery.Lottery
import ru.talvinex.controller.model.withdrawal.WithdrawalData
import ru.talvinex.controller.rucomurl.urlfactory.RuComLoginData
import ru.talvinex.controller.statistic.AppsFlyerStatistic
import ru.talvinex.event.UpdateAccountEvent
import ru.talvinex.fragment.AccountAddMoneyFragment
import ru.talvinex.fragment.AccountFreebetFragment
import ru.talvinex.fragment.AccountTabsFragment
import ru.talvinex.fragment.FavoriteFragment
import ru.talvinex.fragment.LineCalendarFragment
import ru.talvinex.fragment.SettingsCalendarFragment
import ru.talvinex.fragment.SettingsTimeZoneFragment
import ru.talvinex.helper.LSCalendarHelper
import ru.talvinex.helper.LSCartManagerHelper
import ru.talvinex.helper.LSEventType
import ru.talvinex.helper.LSFavoritesHelper
import ru.talvinex.helper.LoginErrorHelper
import ru.talvinex.tablet.dialog.TabletLoginDialog
import ru.talvinex.tablet.fragment.TabletAccountTabFragment
import ru.talvinex.ui.LoginActivity
import ru.talvinex.ui.MainActivity
import ru.talvinex.ui.RegistrationActivity
import ru.talvinex.ui.account.withdrawal.selectpayment.SelectPaymentFragment
import ru.talvinex.ui.base.BaseActivity
import ru.talvinex.ui.coupon.CouponTabsFragment
import ru.talvinex.ui.webview.WebViewFragment
import ru.talvinex.utils.LSDialog
import ru.talvinex.utils.Triplet

open class AccountPresenter : BaseAccountPresenterImpl<AccountView>() {

    /**
     * Injected by name and cleared each time either payment fragment is opened, so every deposit
     * or withdrawal flow starts from empty data.
     */
    @Inject @field:Named("withdrawal_data") lateinit var withdrawalData: WithdrawalData

    /**
     * The event bus flag lets handleUpdateUI receive UpdateAccountEvent. Injection runs here so
     * withdrawalData is ready before any click can reach openNewFragment.
     */
    init {
        // Attach to event bus for handling events
        useEventBus = true
        // Inject dependencies
        LSApplication.getInstance().getAccountComponent().inject(this)
    }

    override fun onResume() {
        super.onResume()
        // Request user information
        requestAccountInformation()
        // The filter joins three parts with +: the Line cart filter, the favorites filter and the
        // calendar filter. It stays set only while the screen is resumed, because onPause resets
        // it.
        LSAppHelper.setLineFilter(LSCartManagerHelper.getCart(LSEventType.Line).filter + LSFavoritesHelper.getFavoriteFilter() + LSCalendarHelper.getInstance().calendarFilter)
    }

    override fun onPause() {
        super.onPause()
        LSAppHelper.resetLineFilter()
        // Hides any spinner left by completeLoginIfNeed so it does not stay on screen while
        // paused.
        view?.hideProgress()
    }

    /**
     * item.second picks the route and item.third is its payload: a URL for web and PDF entries, or
     * a class for fragment entries. Any type not matched here, such as fragment, freebet or
     * calendar, goes to openNewFragment, which casts the payload to Class.
     */
    fun onItemClick(item: Triplet<String, Int, Any>) {
        // Tablets and phones host content in different containers.
        val idContainer = if (isTablet) R.id.main_content_container else R.id.mainContainer
        view?.getBaseActivity()?.also {
            when {
                item.second == AccountItemsAdapter.TYPE_WEB -> openWebView(idContainer, it, item)
                item.second == AccountItemsAdapter.TYPE_PDF -> {
                    // Uri.encode percent-encodes the document address, so its own query characters
                    // cannot break the outer viewer query. The result opens in a Custom Tab, not
                    // in the in-app web view.
                    val url = "http://docs.google.com/gview?embedded=true&url=${Uri.encode(item.third.toString())}"
                    val toolbarColor = ContextCompat.getColor(it, R.color.color_primary)
                    val toolbarColorPressed = ContextCompat.getColor(it, R.color.color_primaryDark)
                    val customTabsIntent = CustomTabsIntent.Builder()
                            .setToolbarColor(toolbarColor)
                            .setSecondaryToolbarColor(toolbarColorPressed)
                            .enableUrlBarHiding()
                            .build()
                    customTabsIntent.launchUrl(it, Uri.parse(url))
                }
                item.second == AccountItemsAdapter.TYPE_EMAIL -> openEmailMessenger()
                item.second == AccountItemsAdapter.TYPE_CALL -> completeCallToSupport()
                else -> openNewFragment(idContainer, it, item)
            }
        }
    }

    fun onLoginClick() {
        if (!isTablet) {
            view?.getBaseActivity()?.also {
                // Auto-login is requested only when the host activity was started with the barcode
                // extra. A missing intent counts as false.
                val hasExtraBarcode = it.intent?.hasExtra("ls_param_barcode") ?: false
                val intent = Intent(it, LoginActivity::class.java)
                intent.putExtra("arg_auto_login", hasExtraBarcode)

                // The result returns through onActivityResult and is matched by REQ_CODE_LOGIN.
                startActivityForResult(intent, REQ_CODE_LOGIN)
            }
        } else {
            // On tablets a login dialog replaces the activity. The cast requires the view to be a
            // Fragment.
            view?.also { view -> TabletLoginDialog.showInstance((view as Fragment).fragmentManager) }
        }
    }

    fun onLogOutClick() {
        view?.getBaseActivity()?.also {
            // The dialog cannot be cancelled, so the user has to answer yes or no.
            LSDialog.Builder(it).apply {
                cancelable(false)
                title(R.string.account_logout_title)
                message(R.string.account_logout_text)
                buttons(*intArrayOf(R.string.yes, R.string.no))
                // The push token is updated with false before logout. The list is then rebuilt as
                // the logged-out version, and the options menu is refreshed.
                positiveHandler(DialogInterface.OnClickListener { _, _ ->
                    FlurryAgent.logEvent("LOGOUT")
                    LSAppHelper.updatePushToken(it, false, null)
                    LSAppHelper.logout()
                    requestAccountContent()
                    it.invalidateOptionsMenu()
                })
                negativeHandler(DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
            }.show()
        }
    }

    fun onBasketClick() {
        view?.getBaseActivity()?.also {
            // Replaces mainContainer on phones and tablets alike with Live coupon tabs, under the
            // account back stack name. Favorites below uses an unnamed back stack entry instead.
            it.supportFragmentManager?.beginTransaction()
                    ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    ?.replace(R.id.mainContainer, CouponTabsFragment.newInstance(LSEventType.Live, true), CouponTabsFragment.TAG)
                    ?.addToBackStack(AccountFragment.BACK_STACK_ACCOUNT)
                    ?.commitAllowingStateLoss()
        }
    }

    fun onFavoritesClick() {
        view?.getBaseActivity()?.let {
            it.supportFragmentManager?.beginTransaction()
                    ?.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    ?.replace(R.id.mainContainer, FavoriteFragment.newInstance(), "tag_favoritesfragment")
                    ?.addToBackStack(null)
                    ?.commitAllowingStateLoss()
        }
    }

    fun onRegisterClick() {
        view?.let {
            val intent = Intent(it.getBaseActivity(), RegistrationActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * When logged in, this refreshes the menu and requests the account, then shows
     * userAccount.bookmakerAccount once the request completes. When logged out, it shows null
     * right away.
     */
    fun requestAccountInformation() {
        if (isLogged) {
            view?.let { view ->
                view.getBaseActivity()?.invalidateOptionsMenu()
                LSAppHelper.requestAccount(object : LSSuccessRequestCallback() {
                    override fun onComplete() {
                        view.showAccountInfo(userAccount.bookmakerAccount)
                    }
                })
            }
        } else {
            view?.showAccountInfo(null)
        }
    }

    // Item types: 0 fragment, 1 divider, 2 web page, 3 e-mail, 4 freebet, 5 calendar, 6 pdf, 7 call
    open fun requestAccountContent() {
        // Order: the logged-in block (account fragments, optional freebet, divider), then
        // documents, divider, calendar group, divider, support email and optional call. Example:
        // logged out, no content URLs, no telephony gives divider, calendar, calendar settings,
        // time zone, divider and support, which is 6 entries.
        val items = ArrayList<Triplet<String, Int, Any?>>()
        // Add account items if logged
        if (isLogged) {
            val itemsTmp = context.resources.getStringArray(R.array.account_items)
            // Each account_items string is paired with FRAGMENTS at the same index, so the array
            // must have no more entries than FRAGMENTS (three), in the same order.
            for (i in itemsTmp.indices)
                items.add(Triplet.create(itemsTmp[i], AccountItemsAdapter.TYPE_FRAGMENT, FRAGMENTS[i]))

            // The freebet entry appears only while LSAppHelper reports lotteries.
            if (LSAppHelper.hasLotteries()) {
                items.add(Triplet.create<String, Int, Any?>(context.getString(R.string.title_free_bet), AccountItemsAdapter.TYPE_FREEBET, AccountFreebetFragment::class.java))
            }
            items.add(Triplet.create<String, Int, Any?>("0", AccountItemsAdapter.TYPE_DIVIDER, null))
        }
        // Add static items
        val itemsWebTmp = context.resources.getStringArray(R.array.account_items_web)
        val configuration = LSApplication.getInstance().getConfiguration()
        // If the configuration or its contentUrl is null, no document entries are added, but the
        // divider after them still is.
        configuration?.let { config ->
            config.contentUrl?.also { content ->
                val urls = arrayOf(
                        content.termsAndConditions,
                        content.bettingRules,
                        content.license)
                // account_items_web is indexed into urls, so it needs at most three titles,
                // ordered terms, rules, license.
                for (i in itemsWebTmp.indices) {
                    // Empty URLs and URLs not ending in "pdf" open as web pages. For example,
                    // ".../rules.pdf" becomes PDF and ".../rules.html" becomes web. The check is
                    // case-sensitive, so ".PDF" goes to web.
                    val type = if (TextUtils.isEmpty(urls[i]) || !urls[i].endsWith("pdf")) AccountItemsAdapter.TYPE_WEB else AccountItemsAdapter.TYPE_PDF
                    items.add(Triplet.create<String, Int, Any?>(itemsWebTmp[i], type, urls[i]))
                }
            }
        }
        items.add(Triplet.create<String, Int, Any?>("0", AccountItemsAdapter.TYPE_DIVIDER, null))
        items.add(Triplet.create<String, Int, Any?>(context.getString(R.string.calendar_title), AccountItemsAdapter.TYPE_CALENDAR, LineCalendarFragment::class.java))
        items.add(Triplet.create<String, Int, Any?>(context.getString(R.string.calendar_settings), AccountItemsAdapter.TYPE_FRAGMENT, SettingsCalendarFragment::class.java))
        items.add(Triplet.create<String, Int, Any?>(context.getString(R.string.time_zone_settings), AccountItemsAdapter.TYPE_FRAGMENT, SettingsTimeZoneFragment::class.java))
        items.add(Triplet.create<String, Int, Any?>("0", AccountItemsAdapter.TYPE_DIVIDER, null))
        items.add(Triplet.create<String, Int, Any?>(context.getString(R.string.account_item_support), AccountItemsAdapter.TYPE_EMAIL, null))
        // The call entry is added only when the device has telephony.
        if (LSApplication.getInstance().hasTelephony()) {
            items.add(Triplet.create<String, Int, Any?>(context.getString(R.string.account_item_call), AccountItemsAdapter.TYPE_CALL, null))
        }
        // Show content
        view?.showAccountContent(isLogged,items, LSCalendarHelper.getInstance().calendarCount)
        // Auto login
        completeLoginIfNeed(isLogged)
    }

    /**
     * Fills version_title with app version, Android release and device name, in that order.
     */
    fun getAppVersion(): CharSequence? {
        return context.getString(R.string.version_title,
                LSApplication.getApplicationVersion(),
                Build.VERSION.RELEASE,
                LSApplication.getDeviceName())
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful login result queues a list rebuild in resumeRunnable. Cancelled logins
        // leave the list unchanged.
        if (requestCode == REQ_CODE_LOGIN && resultCode == Activity.RESULT_OK) {
            resumeRunnable.add(Runnable { requestAccountContent() })
        }
    }

    /**
     * The event bus delivers this because useEventBus is set in init.
     */
    @Subscribe fun handleUpdateUI(event: UpdateAccountEvent) {
        requestAccountContent()
    }

    protected fun completeLoginIfNeed(isLogged: Boolean) {
        // Auto-login runs only when logged out and LSAppHelper.canLogin() allows it, using the
        // stored login and password.
        if (!isLogged && LSAppHelper.canLogin()) {
            view?.showProgress()
            accountService.login(LSAppHelper.getLogin(), LSAppHelper.getPassword())
                    .subscribe({ callback ->
                        LSAppHelper.onSuccessLogin(callback.first, callback.second)
                        // Both lottery success and lottery error lead to onLoginCallback, so a
                        // failed lottery request does not block the post-login refresh.
                        LSAppHelper.requestLottery(object : LSLotteryCallback {
                            override fun onSuccess(currencies: List<Lottery>?) {
                                onLoginCallback()
                            }

                            override fun onError(error: String?) {
                                onLoginCallback()
                            }
                        })
                    }, { e ->
                        view?.hideProgress()
                        // On login failure the spinner is hidden and the error goes to
                        // LoginErrorHelper. No rebuild happens.
                        LoginErrorHelper.handleError(e, activity)
                    })
        }
    }

    /**
     * Does nothing if the view is gone. Otherwise it rebuilds the list before refreshing account
     * info, and registers the push token with true.
     */
    fun onLoginCallback() {
        view?.let { view ->
            view.hideProgress()
            requestAccountContent()
            requestAccountInformation()
            LSAppHelper.updatePushToken(view.getBaseActivity(), true, null)
        }
    }

    /**
     * Returns the commit result or the shown dialog. onItemClick ignores the return value.
     */
    protected fun openNewFragment(idContainer: Int, activity: BaseActivity, item: Triplet<String, Int, Any>): Any? {
        val fragment = Fragment.instantiate(activity, (item.third as Class<*>).name)
        fragment.setHasOptionsMenu(true)
        var isOpenFragment = true
        var failMessageResId = 0
        if (fragment is AccountAddMoneyFragment) {
            // Tracked with the LkDeposite label before the checks, so the event is recorded even
            // when opening is refused.
            AppsFlyerStatistic.trackAddMoney(LkDeposite)
        }
        if (fragment is SelectPaymentFragment || fragment is AccountAddMoneyFragment) {
            withdrawalData.clear()
            // With no bookmaker account, both payment fragments are refused.
            if (userAccount.bookmakerAccount == null) {
                failMessageResId = R.string.ru_com_coupon_email
                isOpenFragment = false
            } else if (userAccount.bookmakerAccount.isZeroBalance && fragment is SelectPaymentFragment) {
                failMessageResId = R.string.account_withdrawal_no_money
                isOpenFragment = false
            }
        }
        return if (isOpenFragment) activity.supportFragmentManager?.beginTransaction()?.run {
            replace(idContainer, fragment, fragment.javaClass.simpleName)
            // On tablets nothing goes to the back stack, so Back does not restore the previous
            // container content.
            if (!isTablet) {
                addToBackStack(AccountFragment.BACK_STACK_ACCOUNT)
            }
            commitAllowingStateLoss()
        } else {
            // Close right menu
            (activity as? MainActivity)?.setDrawerToggleEnabled(true)
            LSDialog.Builder(activity)
                    .title(R.string.error)
                    .message(Html.fromHtml(context.getString(failMessageResId)).toString())
                    .show()
        }
    }

    /**
     * Returns null and does nothing when no support email is configured. The chooser title is the
     * support label. The body carries app name, version, device name and Android release, an order
     * that differs from getAppVersion.
     */
    protected fun openEmailMessenger() = LSApplication.getInstance().configuration.supportEmail?.let {
        val title = context.getString(R.string.account_item_support)
        val text = context.getString(R.string.version_title_email,
                context.getString(R.string.app_name), LSApplication.getApplicationVersion(),
                LSApplication.getDeviceName(),
                Build.VERSION.RELEASE)

        // The message/rfc822 type narrows the chooser to email-capable apps.
        val emailIntent = Intent(Intent.ACTION_SEND).setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(it))
                .putExtra(Intent.EXTRA_TEXT, text)

        startActivity(Intent.createChooser(emailIntent, title))
    }

    protected fun completeCallToSupport() {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call. It
        // does nothing when no support phone is configured.
        LSApplication.getInstance().getConfiguration().supportPhone?.let {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + it)
                startActivity(intent)

        }
    }

    protected fun openWebView(idContainer: Int, activity: BaseActivity, item: Triplet<String, Int, Any>): Int? {
        // A RuComLoginData payload supplies URL, post data and headers. Any other payload must be
        // a String URL.
        val fragment: Fragment = if (item.third is RuComLoginData) {
            val loginData = item.third as RuComLoginData
            WebViewFragment.newInstance(loginData.url, loginData.postData, item.first, true, loginData.headers)
        } else {
            WebViewFragment.newInstance(item.third as String, null, item.first, true, null)
        }
        if (isTablet) {
            fragment.setHasOptionsMenu(true)
        }
        return activity.supportFragmentManager.beginTransaction()?.run {
            replace(idContainer, fragment, fragment.javaClass.simpleName)
            if (!isTablet) {
                addToBackStack(AccountFragment.BACK_STACK_ACCOUNT)
            }
            commitAllowingStateLoss()
        }
    }

    companion object {

        /**
         * Request code that onActivityResult matches for the login activity.
         */
        private var REQ_CODE_LOGIN = 0x1001

        /**
         * Label passed to AppsFlyerStatistic.trackAddMoney.
         */
        private var LkDeposite = "Account"

        /**
         * Evaluated once when the companion is initialized. The first entry follows the tablet
         * flag at that moment, and the order must match R.array.account_items.
         */
        val FRAGMENTS = arrayOf<Class<*>>(
                if (!LSApplication.getInstance().isTablet())
                    AccountTabsFragment::class.java
                else
                    TabletAccountTabFragment::class.java,
                AccountAddMoneyFragment::class.java,
                SelectPaymentFragment::class.java)
    }
}
