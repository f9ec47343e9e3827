/*
 * Serves as the view half of the account presenter pair. onViewCreated binds the views, routes
 * button and list clicks to the presenter and asks it for content; the presenter answers through
 * showProgress, hideProgress, showAccountContent and showAccountInfo. The presenter class is
 * picked once per fragment from the app flag. List clicks pass through onItemClick, which on
 * phones turns off the drawer toggle before an item screen covers the list. Requests to open the
 * deposit or the bet statement wait in shared preferences until a logged-in list is shown, and
 * each is removed as it is used.
 */
package ru.talvinex.ui.account

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView

import ru.talvinex.LSAppHelper
import ru.talvinex.LSApplication
import ru.talvinex.R
import ru.talvinex.adapter.AccountItemsAdapter
import ru.talvinex.api.model.user.LSAccount
import ru.talvinex.api.model.user.LSUser
import ru.talvinex.fragment.AccountAddMoneyFragment
import ru.talvinex.helper.LSCartManagerHelper
import ru.talvinex.helper.LSEventType
import ru.talvinex.ui.MainActivity
import ru.talvinex.ui.base.BaseFragment
import ru.talvinex.utils.Triplet

/**
 * The account screen of phones: account number and balance, login and registration while logged
 * out, and the list of account items built by the presenter. The RuCom build gets its own
 * presenter with the web cabinet items.
 */
class AccountFragment : BaseFragment<AccountPresenter>(), AccountView {

    companion object {

        /**
         * Back stack name of the screens opened from the account list.
         */
        const val BACK_STACK_ACCOUNT = "ls_back_stack_account"

        /**
         * Set by MainActivity.openFillUpMoney (low balance dialog) and by the "ordering" link; the
         * screen opens the deposit or the bet statement item once the logged-in list is shown.
         */
        private const val PREF_OPEN_FILL_UP_MONEY = "open_fill_up_money"
        /**
         * Read only when the deposit flag is unset, so with both set the deposit opens and the
         * statement flag waits for the next logged-in list.
         */
        private const val PREF_OPEN_EXTRACT_BETS = "open_fill_extract_bets"

        @JvmStatic fun newInstance(): AccountFragment {
            val fragment = AccountFragment()
            // Set in the factory, before the fragment is attached, so the menu callbacks below
            // run.
            fragment.setHasOptionsMenu(true)
            return fragment
        }
    }

    /**
     * Set in onViewCreated and cleared in onDestroyView; presenter calls that come without a view
     * hit null and do nothing.
     */
    private var mBalanceBlock: View? = null
    private var mNumberView: TextView? = null
    private var mBalanceView: TextView? = null
    private var mLoginBlock: View? = null
    private var mListView: ListView? = null
    private var mProgress: View? = null

    /**
     * The RuCom presenter is used through the AccountPresenter type, so nothing else here depends
     * on which one was picked.
     */
    override fun createPresenter(): AccountPresenter =
            if (LSApplication.getInstance().isRuComApp()) AccountRuComPresenter() else AccountPresenter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (requireActivity() as? AppCompatActivity)?.supportActionBar?.apply {
            setDisplayShowCustomEnabled(false)
            setDisplayShowTitleEnabled(true)
            setTitle(R.string.cabinet_title)
        }
        // On phones each new view turns the drawer toggle back on, undoing what onItemClick turned
        // off when an item screen covered the list.
        if (!LSApplication.getInstance().isTablet()) {
            (requireActivity() as? MainActivity)?.setDrawerToggleEnabled(true)
        }

        mBalanceBlock = view.findViewById(R.id.accountBalanceBlock)
        mNumberView = view.findViewById<TextView>(R.id.accountNumberView)
        mBalanceView = view.findViewById<TextView>(R.id.accountBalanceView)
        mLoginBlock = view.findViewById(R.id.accountLoginBlock)
        mProgress = view.findViewById(R.id.accountProgress)
        mListView = view.findViewById<ListView>(R.id.accountItemsList)

        // ?. lets a layout without one of these views skip its binding.
        view.findViewById<View>(R.id.accountLoginBtn)?.setOnClickListener { presenter?.onLoginClick() }
        view.findViewById<View>(R.id.accountRegisterBtn)?.setOnClickListener { presenter?.onRegisterClick() }
        view.findViewById<TextView>(R.id.accountVersionView)?.text = presenter?.getAppVersion()

        // Rows whose entry is not a Triplet are ignored; the unchecked cast assumes the same
        // payload type as showAccountContent.
        mListView?.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val item = parent.adapter.getItem(position) as? Triplet<*, *, *>
            if (item != null) {
                @Suppress("UNCHECKED_CAST")
                onItemClick(item as Triplet<String, Int, Any>)
            }
        }

        // Asked on every new view, so a rebuilt view is filled again.
        presenter?.requestAccountContent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mBalanceBlock = null
        mNumberView = null
        mBalanceView = null
        mLoginBlock = null
        mListView = null
        mProgress = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of screens started from this fragment go on to the presenter.
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_account, menu)

        menu.findItem(R.id.menu_basket)?.setOnMenuItemClickListener {
            presenter?.onBasketClick()
            true
        }
        menu.findItem(R.id.menu_favorites)?.setOnMenuItemClickListener {
            presenter?.onFavoritesClick()
            true
        }
        menu.findItem(R.id.menu_logout)?.setOnMenuItemClickListener {
            presenter?.onLogOutClick()
            true
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Only the Live cart is checked: with it empty the basket item is disabled.
        menu.findItem(R.id.menu_basket)?.isEnabled = !LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty
        // Runs again after each list update, since showAccountContent invalidates the menu.
        menu.findItem(R.id.menu_logout)?.isVisible = LSUser.getInstance().isLogged
    }

    override fun showProgress() {
        mProgress?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        mProgress?.visibility = View.GONE
    }

    override fun showAccountContent(isLogged: Boolean, content: List<Triplet<String, Int, *>>, calendarCount: Int) {
        // Content that arrives after onDestroyView is dropped.
        val listView = mListView ?: return
        // The payload is null for dividers and a few items; both the adapter and the presenter take
        // the entries as they are.
        @Suppress("UNCHECKED_CAST")
        val items = content as List<Triplet<String, Int, Any>>
        mLoginBlock?.visibility = if (isLogged) View.GONE else View.VISIBLE
        // While logged in the balance block is left to showAccountInfo.
        if (!isLogged) {
            mBalanceBlock?.visibility = View.GONE
        }
        // A copy goes into a new adapter each time, replacing the old list as a whole.
        listView.adapter = AccountItemsAdapter(requireContext(), ArrayList<Triplet<String, Int, Any>>(items), calendarCount)
        requireActivity().invalidateOptionsMenu()

        if (isLogged) {
            // Pending requests are used only while logged in, so a flag set while logged out waits
            // for the list shown after login.
            openRequestedItem(items)
        }
    }

    override fun showAccountInfo(accountInfo: LSAccount?) {
        // A null account hides number and balance together.
        if (accountInfo == null) {
            mBalanceBlock?.visibility = View.GONE
        } else {
            mBalanceBlock?.visibility = View.VISIBLE
            mNumberView?.text = getString(R.string.user_number, accountInfo.accountNumber)
            mBalanceView?.text = getString(R.string.user_balance, accountInfo.localizedBalance)
        }
    }

    private fun onItemClick(item: Triplet<String, Int, Any>) {
        // No else branch: dividers stop here, the other listed types only change the drawer on
        // phones, and every other type goes straight to the presenter.
        when (item.second) {
            AccountItemsAdapter.TYPE_DIVIDER -> return
            // These items put a screen over this one, which is left with the back arrow
            AccountItemsAdapter.TYPE_FRAGMENT,
            AccountItemsAdapter.TYPE_WEB,
            AccountItemsAdapter.TYPE_FREEBET,
            AccountItemsAdapter.TYPE_CALENDAR -> if (!LSApplication.getInstance().isTablet()) {
                (requireActivity() as? MainActivity)?.setDrawerToggleEnabled(false)
            }
        }
        presenter?.onItemClick(item)
    }

    /**
     * Opens the deposit (or the bet statement) when it was asked for before this screen came up;
     * each request is handled once.
     */
    private fun openRequestedItem(content: List<Triplet<String, Int, Any>>) {
        val preferences = LSAppHelper.getPreference()
        if (preferences.getBoolean(PREF_OPEN_FILL_UP_MONEY, false)) {
            // The flag is removed before the item opens, so a rebuilt view does not open it a
            // second time.
            preferences.edit().remove(PREF_OPEN_FILL_UP_MONEY).apply()
            val depositTitle = getString(R.string.account_deposit_title)
            // First the entry whose payload is the AccountAddMoneyFragment class, else the entry
            // titled like the deposit; if neither exists the flag is gone and nothing opens.
            val item = content.firstOrNull { it.third == AccountAddMoneyFragment::class.java }
                    ?: content.firstOrNull { it.first == depositTitle }
            item?.let { onItemClick(it) }
        } else if (preferences.getBoolean(PREF_OPEN_EXTRACT_BETS, false)) {
            preferences.edit().remove(PREF_OPEN_EXTRACT_BETS).apply()
            val statementTitle = getString(R.string.ru_com_extract_bets)
            // The statement is matched by title only.
            content.firstOrNull { it.first == statementTitle }?.let { onItemClick(it) }
        }
    }
}
