/*
 * Shows the logged-in user's bets in four tabs, each an AccountMyBetsFragment filtered by a
 * calculation state, along with the account balance block and a menu with badges for the live cart
 * and favorites. onViewCreated collects the tab specs in order, then a posted runnable hands them
 * to TabManager, which swaps fragments into R.id.realtabcontent as tabs change. The static
 * mLastTabIdx is shared by the fragment and TabManager: it remembers the selected tab across view
 * rebuilds and decides whether a tab's bets reload. Logging out opens LoginActivity, and a
 * successful result makes onResume refresh the account and rebuild every tab.
 */
package ru.talvinex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.utils.MenuTintUtils;
import ru.talvinex.utils.Pair;

public class AccountTabsFragment extends Fragment implements AccountInformation {

    /**
     * Request code that onActivityResult matches to recognise the result of LoginActivity.
     */
    private final static int REQ_CODE_LOGIN = 0x1002;

    /**
     * Index of the last tab shown, or -1 when no tab is remembered; being static, it survives view
     * rebuilds and is read and written directly by TabManager.
     */
    private static int mLastTabIdx = -1;

    /**
     * Set by onActivityResult after a successful login and consumed once by onResume.
     */
    private boolean mNeedUpdateInfo;

    private TabHost mTabHost;

    private TabManager mTabManager;

    /**
     * Tab specs with the fragment class and arguments for each; the LinkedHashMap keeps insertion
     * order, so the running idx handed to TabManager is 0 to 3 in the order addTab was called.
     */
    private Map<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> mSpecs;

    /**
     * Defers building the tabs until after the current lifecycle callback has returned.
     */
    private final Handler mHandler = new Handler();

    public AccountTabsFragment() {
        // Each new instance starts with no remembered tab, so its first shown tab reloads;
        // rebuilding the view of the same instance keeps the value.
        mLastTabIdx = -1;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.layout_my_bets_tabs, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ActionBar supportActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(true);
            supportActionBar.setTitle(R.string.account_my_bet);
        }
        mTabHost = (TabHost)view.findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mSpecs = new LinkedHashMap<>();
        // updating account information
        if(LSUser.getInstance().isLogged()) {
            updateAccountInformation();
        } else {
            // popBackStack is asynchronous, so the rest of the method still runs; tabs are only
            // handed to TabManager further down when the user is logged in.
            getActivity().getSupportFragmentManager().popBackStack();
        }

        // The array needs at least four entries; each state id becomes the tab tag, so the ids
        // must differ or a later tab replaces an earlier one in TabManager's map.
        final String[]              strings = getResources().getStringArray(R.array.account_my_bet_tabs);

        addTab(AccountMyBetsFragment.class, strings[0], AccountMyBetsFragment.CalculationState.Undefined.getId());
        addTab(AccountMyBetsFragment.class, strings[1], AccountMyBetsFragment.CalculationState.Winning.getId());
        addTab(AccountMyBetsFragment.class, strings[2], AccountMyBetsFragment.CalculationState.Losing.getId());
        addTab(AccountMyBetsFragment.class, strings[3], AccountMyBetsFragment.CalculationState.Waiting.getId());

        if(LSUser.getInstance().isLogged()) {
            // Runs after onViewCreated returns; isVisible() skips the build if the fragment is no
            // longer shown by then.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isVisible()) {
                        mTabManager = new TabManager(getActivity(), mTabHost);
                        int idx = 0;
                        for (Map.Entry<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> item : mSpecs.entrySet()) {
                            mTabManager.addTab(item.getKey(), item.getValue().getFirst(), item.getValue().getSecond(), idx++);
                        }
                        Log.e(AccountTabsFragment.class.getSimpleName(), "mLastTabIdx=" + mLastTabIdx);
                        // Reselects the remembered tab; with mLastTabIdx 2, selecting index 2
                        // gives needUpdate false whether or not another tab was shown first, so
                        // the bets are not reloaded.
                        mTabHost.setCurrentTab(mLastTabIdx);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only after a login that completed through REQ_CODE_LOGIN; the flag is cleared first so
        // the rebuild happens once.
        if (mNeedUpdateInfo) {
            mNeedUpdateInfo = false;
            updateAccountInformation();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isVisible()) {
                        // The old tabs are removed and a fresh TabManager created; its addTab
                        // finds the fragments still held by the fragment manager by tag and
                        // detaches them, so selecting a tab re-attaches them.
                        mTabHost.clearAllTabs();
                        // The remembered tab is cleared while the tabs are re-added, so the
                        // tab shown after the new login reloads its bets.
                        final int lastTabIdx = mLastTabIdx;
                        mLastTabIdx = -1;
                        mTabManager = new TabManager(getActivity(), mTabHost);
                        int idx = 0;
                        for (Map.Entry<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> item : mSpecs.entrySet()) {
                            mTabManager.addTab(item.getKey(), item.getValue().getFirst(), item.getValue().getSecond(), idx++);
                        }
                        // With mLastTabIdx at -1, onTabChanged computes needUpdate true, for
                        // example -1 != 2, and stores the index again.
                        mTabHost.setCurrentTab(lastTabIdx);
                        Log.e(AccountTabsFragment.class.getSimpleName(), "mLastTabIdx=" + mLastTabIdx);
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_bets, menu);

        // The basket action view must be a TextView; it shows the live cart count, and both the
        // item and its view are disabled while the cart is empty.
        final MenuItem computeButton = menu.findItem(R.id.menu_basket);
        if (computeButton != null) {
            computeButton.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            final TextView textView = (TextView)computeButton.getActionView();
            textView.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            textView.setText("" + LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
            // Forwards a tap on the badge to the menu item, so onOptionsItemSelected handles it
            // the same way as a tap on the item.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    menu.performIdentifierAction(computeButton.getItemId(), 0);
                }
            });
        }

        final MenuItem logoutButton = menu.findItem(R.id.menu_logout);
        if (logoutButton != null) {
            logoutButton.setVisible(false);
        }

        final MenuItem favoritesButton = menu.findItem(R.id.menu_favorites);
        if (favoritesButton != null) {
            final TextView textView = (TextView)favoritesButton.getActionView();
            // The favorites count arrives as a string, and the badge is disabled only when it is
            // exactly "0".
            textView.setEnabled(!"0".equals(LSFavoritesHelper.getFavoritesCount()));
            textView.setText(LSFavoritesHelper.getFavoritesCount());
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    menu.performIdentifierAction(favoritesButton.getItemId(), 0);
                }
            });
        }

        MenuTintUtils.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
    }

    /**
     * Runs whenever the menu is prepared, for example after invalidateOptionsMenu, refreshing
     * badge text and enabled state from the current cart and favorites.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem computeButton = menu.findItem(R.id.menu_basket);
        if (computeButton != null) {
            final TextView textView = (TextView)computeButton.getActionView();
            textView.setEnabled(!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
            textView.setText(Integer.toString(LSCartManagerHelper.getCart(LSEventType.Live).getCartCount()));
        }
        final MenuItem favoritesButton = menu.findItem(R.id.menu_favorites);
        if (favoritesButton != null) {
            final TextView textView = (TextView)favoritesButton.getActionView();
            textView.setEnabled(!"0".equals(LSFavoritesHelper.getFavoritesCount()));
            textView.setText(LSFavoritesHelper.getFavoritesCount());
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_basket:
                // Opens the live coupon tabs in the main container and keeps this fragment on the
                // back stack.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainContainer, CouponTabsFragment.newInstance(LSEventType.Live, true), "tag_baskettabsfragment")
                        .addToBackStack(null).commit();
                return true;
            case R.id.menu_favorites:
                // Same as the basket, but committed with commitAllowingStateLoss, so it does not
                // throw if the activity state was already saved.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainContainer, FavoriteFragment.newInstance(), "tag_favoritesfragment")
                        .addToBackStack(null).commitAllowingStateLoss();
                return true;
            case R.id.menu_my_bets_filter:
                // The filter screen goes through this fragment's own manager, under the back-stack
                // name AccountMyBetsFilterFragment.TAG.
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.mainContainer, AccountMyBetsFilterFragment.newFragment(false))
                        .addToBackStack(AccountMyBetsFilterFragment.TAG).commit();
                return true;
            case R.id.menu_logout:
                // Asks for confirmation; only the first, affirmative listener logs out.
                LSDialogHelper.showAlertCenterText(getActivity(),
                        getString(R.string.account_logout_title),
                        getString(R.string.account_logout_text),
                        new String[] {
                                getString(R.string.yes),
                                getString(R.string.no)
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                //Flurry
                                FlurryAgent.logEvent("LOGOUT");
                                // The push token is updated with false before the session is
                                // cleared; then the menu is rebuilt and LoginActivity opened, and
                                // its result returns to onActivityResult.
                                LSAppHelper.updatePushToken(getActivity(), false, null);
                                LSAppHelper.logout();
                                getActivity().invalidateOptionsMenu();

                                startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQ_CODE_LOGIN);
                            }
                        },
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        }
                );
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_CODE_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // Only records the need to refresh, and onResume does the work; cancelled
                    // logins and other request codes leave the flag unchanged.
                    mNeedUpdateInfo = true;
                }
                break;
        }
    }

    /**
     * Builds a spec without adding it to mTabHost, since TabManager.addTab does that later; argVal
     * serves both as the spec tag, later the fragment tag, and as the fragment argument under
     * ls_account_arg_name.
     */
    private void addTab(final Class<? extends Fragment> clss, final String title, final String argVal) {
        final View           view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_item, null);

        ((TextView)view.findViewById(R.id.tabTitleView)).setText(title);

        final TabHost.TabSpec localSpec = mTabHost.newTabSpec(argVal).setIndicator(view);
        final Bundle         bundle = new Bundle();

        bundle.putString("ls_account_arg_name", argVal);
        mSpecs.put(localSpec, new Pair<Class<? extends Fragment>, Bundle>(clss, bundle));
    }

    @Override
    public void updateAccountInformation() {
        if(LSUser.getInstance().isLogged()) {
            LSAppHelper.requestAccount(new LSSuccessRequestCallback() {
                @Override
                public void onComplete() {
                    if (isVisible()) {
                        // Login is checked again because it may change while the request runs;
                        // with no account, the block is shown but keeps whatever text it held.
                        final LSAccount bookmakerAccount = LSUser.getInstance().isLogged() ? LSUser.getInstance().getBookmakerAccount() : null;
                        getActivity().findViewById(R.id.balance_block).setVisibility(View.VISIBLE);
                        if (bookmakerAccount != null) {
                            ((TextView) getActivity().findViewById(R.id.tvUserNumber)).setText(getString(R.string.user_number, bookmakerAccount.getAccountNumber()));
                            ((TextView) getActivity().findViewById(R.id.tvUserAccount)).setText(getString(R.string.user_balance, bookmakerAccount.getLocalizedBalance()));
                        }
                    }

                }
            });
        }
        else {
            // When logged out, the balance block is hidden at once, without a request.
            getActivity().findViewById(R.id.balance_block).setVisibility(View.GONE);
        }
    }

    /**
     * Keeps one TabInfo per tag and shows a tab by detaching the previous tab's fragment, then
     * attaching or lazily creating the new one. It registers itself as the TabHost's listener, so
     * a newly created manager replaces the old one's handling.
     */
    public static class TabManager implements TabHost.OnTabChangeListener {
        /**
         * Every use calls get() and casts to AppCompatActivity, so the activity must still exist
         * and be an AppCompatActivity.
         */
        private final WeakReference<Activity>  mActivity;
        private final TabHost                   mTabHost;
        private final Map<String, TabInfo>      mTabs = new LinkedHashMap<>();
        /**
         * The tab currently shown, null until this manager's first onTabChanged.
         */
        private TabInfo                         mLastTab;

        public TabManager(final Activity activity, final TabHost tabHost) {
            mActivity = new WeakReference<Activity>(activity);
            mTabHost = tabHost;
            mTabHost.setOnTabChangedListener(this);
        }

        /**
         * Forgets the tabs and the shown tab without touching the TabHost or any fragment.
         */
        public void clear() {
            mTabs.clear();
            mLastTab = null;
        }

        public void addTab(final TabHost.TabSpec tabSpec, final Class<?> clss, final Bundle args, final int tabIdx) {
            // The TabHost gets a blank placeholder view; the visible content is the fragment
            // placed in R.id.realtabcontent.
            tabSpec.setContent(new DummyTabFactory(mActivity.get()));
            final String          tag = tabSpec.getTag();
            final TabInfo         tabInfo = new TabInfo(tag, clss, args, tabIdx);

            // Check to see if we already have a fragment for this tab, probably
            // from a previously saved state.  If so, deactivate it, because our
            // initial state is that a tab isn't shown.
            tabInfo.fragment = ((AppCompatActivity)mActivity.get()).getSupportFragmentManager().findFragmentByTag(tag);
            if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
                final FragmentTransaction ft = ((AppCompatActivity)mActivity.get()).getSupportFragmentManager().beginTransaction();

                ft.detach(tabInfo.fragment);
                ft.commitAllowingStateLoss();
            }

            // A repeated tag replaces the earlier TabInfo.
            mTabs.put(tag, tabInfo);
            mTabHost.addTab(tabSpec);
        }

        @Override
        public void onTabChanged(final String tag) {
            final TabInfo         newTab = mTabs.get(tag);

            // Reselecting the tab already shown does nothing.
            if (mLastTab != newTab) {
                // Before this manager has shown any tab, the remembered index stays as it is and
                // only decides reloading, with -1 forcing it. Once a tab has been shown, the
                // fragment reloads only when its index differs from the remembered one, which is
                // then updated; remembering 1 and switching to 3 gives needUpdate true and stores
                // 3.
                boolean needUpdate = mLastTabIdx == -1 ? true : false;
                if (mLastTab != null) {
                    needUpdate = mLastTabIdx != newTab.tabIdx ? true : false;
                    mLastTabIdx = newTab.tabIdx;
                }
                Log.e(AccountTabsFragment.class.getSimpleName(), "mLastTabIdx(c)=" + mLastTabIdx);
                final FragmentTransaction ft = ((AppCompatActivity)mActivity.get()).getSupportFragmentManager().beginTransaction();
                if (mLastTab != null) {
                    if (mLastTab.fragment != null) {
                        // Detaching keeps the fragment in the manager but drops its view, so its
                        // TabInfo can re-attach it later.
                        ft.detach(mLastTab.fragment);
                    }
                }
                if (newTab.fragment == null) {
                    // On the first visit the fragment is created from the stored class and
                    // arguments and added under the tab tag, which addTab finds again after a
                    // rebuild.
                    newTab.fragment = Fragment.instantiate(mActivity.get(), newTab.clss.getName(), newTab.args);
                    newTab.fragment.setHasOptionsMenu(true);

                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
                ((AccountMyBetsFragment)newTab.fragment).setReloading(needUpdate);

                mLastTab = newTab;
                // commitAllowingStateLoss lets the switch go ahead even after the activity state
                // is saved.
                ft.commitAllowingStateLoss();
            }
        }

        static final class DummyTabFactory implements TabHost.TabContentFactory {
            private final Context         mContext;

            public DummyTabFactory(final Context context) {
                mContext = context;
            }

            @Override
            public View createTabContent(final String tag) {
                // A zero-minimum-size view takes no room, leaving the screen to the fragment
                // container.
                final View       v = new View(mContext);

                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        }

        /**
         * Per-tab record; fragment comes from the fragment manager in addTab or is created on
         * first selection, while the other fields stay fixed.
         */
        static final class TabInfo {
            private final String    tag;
            private final Class<?>  clss;
            private final Bundle    args;
            private final int       tabIdx;
            private Fragment        fragment;

            TabInfo(final String   tag, final Class<?> clss, final Bundle args, final int tabIdx) {
                this.tag = tag;
                this.clss = clss;
                this.args = args;
                this.tabIdx = tabIdx;
            }
        }
    }
}
