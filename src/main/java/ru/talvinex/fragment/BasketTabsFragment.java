/*
 * Hosts a three-tab basket screen for one event type, where each tab is a BasketFragment told
 * which basket to show by an arg_basket_name string. onViewCreated reads the event type, titles
 * the action bar, shows account info and queues one tab spec per basket in mSpecs. A posted task
 * then hands those specs to TabManager, which swaps tab fragments by detaching and attaching them.
 * The selected tab index and the edit flag live in static fields, so every instance shares them.
 * Each tab fragment gets mHandler, and mStaticHandler reacts to account-refresh and edit-mode
 * messages.
 */
package ru.talvinex.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.common.BasketDialogManager;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.MenuTintUtils;
import ru.talvinex.utils.Pair;

public class BasketTabsFragment extends Fragment implements AccountInformation {

	public static final String TAG = "tag_baskettabsfragment";
	/**
	 * Message codes read from msg.what in mStaticHandler; MSG_EDIT_MODE carries its flag under
	 * ARG_EDIT_MODE in the message data.
	 */
	public static final int MSG_UPDATE_ACCOUNT_INFO = 0x0101;
	public static final int MSG_EDIT_MODE = 0x0102;
	public static final String ARG_EDIT_MODE = "arg_edit_mode";

	/**
	 * Static, so it outlives this instance; onViewCreated resets it from the cart count, and
	 * onTabChanged updates it on each later tab switch.
	 */
	private static int mLastTabIdx = 1;
	private static boolean mIsEditMode;
	private TabHost mTabHost;
	/**
	 * Filled by addTab before TabManager exists; the LinkedHashMap keeps insertion order, so the
	 * position passed as tabIdx matches the order tabs are added to the TabHost.
	 */
	private Map<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> mSpecs;
	private LSEventType mEventType;
	private TabManager mTabManager;
	private Handler mHandler;

	private final DPStaticHandler mStaticHandler = new DPStaticHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_UPDATE_ACCOUNT_INFO) {
				// Refreshes only while visible, since updateAccountInformation looks views up
				// through getActivity().
				if (isVisible()) {
					updateAccountInformation();
				}
			} else if (msg.what == MSG_EDIT_MODE) {
				// Falls back to false when the message data lacks the key.
				mIsEditMode = msg.getData().getBoolean(ARG_EDIT_MODE, false);
			}
		}
	};

	/**
	 * The event type travels as its ordinal under basket_type and is turned back with
	 * LSEventType.fromOrdinal in onViewCreated.
	 */
	public static BasketTabsFragment newInstance(LSEventType eventType, boolean hideDrawer) {
		BasketTabsFragment fragment = new BasketTabsFragment();
		Bundle args = new Bundle();
		args.putInt("basket_type", eventType.ordinal());
		args.putBoolean("hide_drawer", hideDrawer);
		fragment.setArguments(args);
		fragment.setHasOptionsMenu(true);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_basket, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		mHandler = DPStaticHandlerFactory.create(mStaticHandler);

		final Activity activity = getActivity();
		if (activity instanceof BasketDialogManager) {
			((BasketDialogManager) activity).getBasketDialogManager().hideAll();
		}

		// With hide_drawer true the drawer toggle is disabled; without arguments it is left as it
		// is.
		if (args != null) {
			((MainActivity) getActivity()).setDrawerToggleEnabled(!args.getBoolean("hide_drawer", false));
		}

        // No arguments fall back to Live; a missing key reads as ordinal 0.
        mEventType = args != null ? LSEventType.fromOrdinal(args.getInt("basket_type", 0)) : LSEventType.Live;

		final AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
		final ActionBar actionBar = appCompatActivity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(true);
            // Picks entry 1 of basket_items for Vfl and entry 0 for any other type, so Live gives
            // entry 0.
            actionBar.setTitle(getResources().getStringArray(R.array.basket_items)[mEventType == LSEventType.Vfl ? 1 : 0]);
        }

		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup() must run before tabs are added to a TabHost found by id.
		mTabHost.setup();
		mSpecs = new LinkedHashMap<>();

		updateAccountInformation();

		// Uses this basket's cart count: with 0 or 1 bets the first tab opens, and with 3 bets the
		// second tab (index 1) opens.
		mLastTabIdx = LSCartManagerHelper.getCart(mEventType).getCartCount() <= 1 ? 0 : 1;

		addTab(BasketFragment.class, getString(R.string.basket_odinar), "arg_basket_odinar");
		addTab(BasketFragment.class, getString(R.string.basket_express), "arg_basket_express");
		addTab(BasketFragment.class, getString(R.string.basket_system), "arg_basket_system");

		// Tab creation waits for a task posted to the decor view, so TabManager's fragment
		// transactions run after the current view setup; the isVisible check drops that work if
		// the fragment has gone by then.
		if (getActivity() != null && getActivity().getWindow() != null) {
			getActivity().getWindow().getDecorView().post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (isVisible()) {
									mTabManager = new TabManager(getActivity(), mTabHost);
									int idx = 0;
									for (Map.Entry<TabHost.TabSpec, Pair<Class<? extends Fragment>, Bundle>> entry : mSpecs.entrySet()) {
										// idx counts 0, 1, 2 in mSpecs order and is stored in each
										// TabInfo.
										mTabManager.addTab(entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond(), idx++, mHandler);
									}
									// Adding the first tab already selected index 0, so this call
									// only switches tabs when mLastTabIdx is 1.
									mTabHost.setCurrentTab(mLastTabIdx);
								}
							}
						});
					}
				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAccountInformation();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mTabManager != null) {
			// Lets the shown tab fragment apply its pending changes before the screen is left.
			mTabManager.onPause();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_basket, menu);
		// The edit item shows only when this event type's cart holds bets; delete and clear start
		// hidden.
		menu.findItem(R.id.menu_basket_edit).setVisible(!LSCartManagerHelper.getCart(mEventType).isCartEmpty());
		menu.findItem(R.id.menu_basket_delete).setVisible(false);
		menu.findItem(R.id.menu_basket_clear).setVisible(false);

		MenuTintUtils.INSTANCE.tintAllIcons(menu, ContextCompat.getColor(getContext(), R.color.color_primaryText));
	}

	@Override
	public void updateAccountInformation() {
		// Logged-in users get a fresh account request; the container is shown and filled only when
		// the request returns and the fragment is still visible.
		if (LSUser.getInstance().isLogged()) {
			LSAppHelper.requestAccount(new LSSuccessRequestCallback() {
				@Override
				public void onComplete() {
					if (isVisible()) {
						// Login is checked again because it may have changed while the request
						// ran; a null account leaves the texts as they were.
						LSAccount account = LSUser.getInstance().isLogged() ? LSUser.getInstance().getBookmakerAccount() : null;
						getActivity().findViewById(R.id.basketUserContainer).setVisibility(View.VISIBLE);
						if (account != null) {
							((TextView) getActivity().findViewById(R.id.user_account_info_tv)).setText(getString(R.string.user_number, account.getAccountNumber()));
							((TextView) getActivity().findViewById(R.id.user_balance_info_tv)).setText(getString(R.string.user_balance, account.getLocalizedBalance()));
						}
					}
				}
			});
		} else {
			getActivity().findViewById(R.id.basketUserContainer).setVisibility(View.GONE);
		}
	}

	private void addTab(Class<? extends Fragment> activityClass, String title, String argVal) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.tab_item, null);
		((TextView) view.findViewById(R.id.tabTitleView)).setText(title);
		// argVal is both the tab tag and the arg_basket_name value, so TabManager can find the
		// tab's fragment by it.
		TabHost.TabSpec localSpec = mTabHost.newTabSpec(argVal).setIndicator(view);
		Bundle args = new Bundle();
		args.putString("arg_basket_name", argVal);
		args.putInt("arg_basket_type", mEventType.ordinal());
		mSpecs.put(localSpec, new Pair<Class<? extends Fragment>, Bundle>(activityClass, args));
	}

	/**
	 * Keeps one TabInfo per tag and, on each tab change, detaches the previous fragment and
	 * attaches or creates the new one in R.id.realtabcontent.
	 */
	public class TabManager implements TabHost.OnTabChangeListener {

		/**
		 * A weak reference, so TabManager does not keep the activity alive; each use reads it
		 * through mActivity.get().
		 */
		private final WeakReference<Activity> mActivity;
		private final TabHost mTabHost;
		private final Map<String, TabInfo> mTabs = new LinkedHashMap<>();
		private TabInfo mLastTab;

		public TabManager(Activity activity, TabHost tabHost) {
			super();
			mActivity = new WeakReference<>(activity);
			mTabHost = tabHost;
			// Set before any tab is added, so the automatic selection of the first tab already
			// reaches onTabChanged.
			mTabHost.setOnTabChangedListener(this);
		}

		public void clear() {
			mTabs.clear();
			mLastTab = null;
		}

		public void onPause() {
			if (mLastTab != null && mLastTab.fragment != null) {
				((BasketFragment) mLastTab.fragment).applyChanges();
			}
		}

		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args, int tabIdx, Handler handler) {
			// Each tab gets an empty placeholder view; the real content is the fragment placed in
			// R.id.realtabcontent.
			tabSpec.setContent(new DummyTabFactory(mActivity.get()));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args, tabIdx, handler);
			// A fragment already holding this tag is detached and kept, so onTabChanged reattaches
			// the same instance.
			info.fragment = ((AppCompatActivity) mActivity.get()).getSupportFragmentManager().findFragmentByTag(tag);
			if (info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = ((AppCompatActivity) mActivity.get()).getSupportFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commitAllowingStateLoss();
			}
			// Restored fragments get the options menu and the parent handler again, since mHandler
			// is recreated with each view.
			if (info.fragment != null) {
				info.fragment.setHasOptionsMenu(true);
				((BasketFragment) info.fragment).setParentHandler(handler);
			}
			// The tag must be in mTabs before mTabHost.addTab, because adding the first tab
			// selects it and calls onTabChanged, which looks the tag up.
			mTabs.put(tag, info);
			mTabHost.addTab(tabSpec);
		}

		@Override
		public void onTabChanged(String tabId) {
			TabInfo newTab = mTabs.get(tabId);

			// Reselecting the current tab does nothing.
			if (mLastTab != newTab) {
				if (mLastTab != null) {
					// Skipped on the first selection, so the automatic selection of tab 0 keeps
					// the index computed from the cart count.
					mLastTabIdx = newTab.tabIdx;
				}
				FragmentTransaction ft = ((AppCompatActivity) mActivity.get()).getSupportFragmentManager().beginTransaction();
				if (mLastTab != null && mLastTab.fragment != null) {
					ft.detach(mLastTab.fragment);
				}
				if (newTab != null) {
					// On the first visit the fragment is built from the stored class and arguments
					// and added under its tag, so later lookups by tag find it.
					if (newTab.fragment == null) {
						newTab.fragment = Fragment.instantiate(mActivity.get(), newTab.clss.getName(), newTab.args);
						newTab.fragment.setHasOptionsMenu(true);
						((BasketFragment) newTab.fragment).setParentHandler(newTab.parentHandler);
						ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
					} else {
						ft.attach(newTab.fragment);
					}
				}

				mLastTab = newTab;
				// commitAllowingStateLoss lets the switch happen after state has been saved, and
				// executePendingTransactions applies it at once.
				ft.commitAllowingStateLoss();
				((AppCompatActivity) mActivity.get()).getSupportFragmentManager().executePendingTransactions();
			}
		}

		final class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}

		}

		final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;
			private final Handler parentHandler;
			private final int tabIdx;
			/**
			 * Null until the tab is first shown or a restored fragment is found by its tag.
			 */
			private Fragment fragment;

			TabInfo(String _tag, Class<?> _class, Bundle _args, int _tabIdx, Handler handler) {
				tag = _tag;
				clss = _class;
				args = _args;
				tabIdx = _tabIdx;
				parentHandler = handler;
			}
		}
	}

	/**
	 * Reads the static flag last set by an MSG_EDIT_MODE message, which all instances share.
	 */
	public boolean isEditMode() {
		return mIsEditMode;
	}
}
