/*
 * Lists the user's bet orders for one calculation state, optionally limited by the date filter in
 * LSHistoryFilterHelper, and loads further pages on scroll. onViewCreated reuses the existing
 * adapter when the filter is unchanged and otherwise calls updateHistory. updateHistory fetches
 * the first page and resets the paging state: dates, row count, more-pages flag and generation
 * counter. onScroll calls loadPartHistory, which asks for the next page at offset mRowsCount. A
 * page that arrives after a newer first-page load is discarded. While resumed, a
 * FILTER_UPDATE_HISTORY broadcast reloads the list. A barcode extra in the activity intent opens
 * that order's detail screen once.
 */
package ru.talvinex.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.BetAdapter;
import ru.talvinex.api.Api;
import ru.talvinex.api.callback.LSHistoryRequestCallback;
import ru.talvinex.api.model.history.BetHistory;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSHistoryFilterHelper;
import ru.talvinex.ui.MainActivity;

public class AccountMyBetsFragment extends ListFragment implements AbsListView.OnScrollListener {

    public static final String ARG_NAME = "ls_account_arg_name";
    public static final String ARG_IS_DIALOG = "ls_account_arg_is_dialog";
    /**
     * Broadcast action that triggers updateHistory, received only between onResume and onPause.
     */
    public static final String FILTER_UPDATE_HISTORY = "ru.talvinex.fragment.AccountMyBetsFragment.Update";

    private ProgressDialog mProgress;
    private View mHistoryFooter;

    private BetAdapter mAdapter;
    /**
     * Stays Undefined unless the arguments name a state, and its id is sent to the server as is.
     */
    private CalculationState mState = CalculationState.Undefined;

    /**
     * Set through setReloading to force a fresh load on the next view creation, and cleared after
     * a successful first page.
     */
    private boolean mReloading = false;
    private boolean mSingleFilter = false;

    private boolean mIsDialog;

    /**
     * Filter values last applied by updateHistory, compared with the helper's current values in
     * onViewCreated.
     */
    private long mFilterFrom, mFilterTo;
    private boolean mIsFilterEnabled = false;

    private boolean mIsLoading = false;
    private boolean mCanLoadMore = true;

    /**
     * Count of orders loaded so far, used as the offset for the next page.
     */
    private int mRowsCount = 0;

    private String mPageFrom, mPageTo;
    /**
     * Incremented on each successful first-page load, so loadPartHistory can spot pages from an
     * older load.
     */
    private int mHistoryGeneration = 0;

    public enum CalculationState {

        Undefined("Undefined"),
        AllCalculated("AllCalculated"),
        Winning("Winning"),
        Losing("Losing"),
        Waiting("Waiting");

        private final String mId;

        CalculationState(String aId) {
            this.mId = aId;
        }

        public String getId() {
            return mId;
        }

        /**
         * Matching is exact and case-sensitive. For example, "Winning" gives Winning, while
         * "winning" or null falls back to Undefined.
         */
        public static CalculationState fromId(String aId) {
            for (CalculationState state : CalculationState.values()) {
                if (state.mId.equals(aId)) return state;
            }
            return Undefined;
        }
    }

    public static AccountMyBetsFragment newInstance(String aStateName, boolean isDialog) {
        Bundle aArgs = new Bundle();
        aArgs.putString(ARG_NAME, aStateName);
        aArgs.putBoolean(ARG_IS_DIALOG, isDialog);
        AccountMyBetsFragment aFragment = new AccountMyBetsFragment();
        aFragment.setArguments(aArgs);
        return aFragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setOnScrollListener(this);

        final Bundle aArgs = getArguments();
        // Arguments must be set, as newInstance does, or this dereference fails.
        if (aArgs.containsKey(ARG_NAME)) {
            mState = CalculationState.fromId(aArgs.getString(ARG_NAME));
        }

        mIsDialog = aArgs.getBoolean(ARG_IS_DIALOG, false);

        // The footer holds the paging spinner, whose visibility follows mCanLoadMore.
        mHistoryFooter = LayoutInflater.from(getActivity()).inflate(R.layout.footer_history_progress, null);
        getListView().addFooterView(mHistoryFooter);

        // In single-date mode updateHistory does not refresh mFilterTo, so this end-date
        // comparison uses whatever value was stored before.
        boolean updated = false;
        if (mFilterFrom != LSHistoryFilterHelper.getBeginDate() || mFilterTo != LSHistoryFilterHelper.getEndDate()
                || mSingleFilter != LSHistoryFilterHelper.isUseSingleDate()) {
            updated = true;
        }

        // Reuse needs an adapter, no pending reload, and the same filter on/off state. The dates
        // matter only when the filter is on, so with the filter off both times the old list is
        // kept even if the dates changed.
        if (mAdapter != null && !mReloading && mIsFilterEnabled == LSHistoryFilterHelper.isFilterEnabled()
                && (!LSHistoryFilterHelper.isFilterEnabled() || !updated)) {
            setListAdapter(mAdapter);
        } else {
            updateHistory();
        }
    }

    private void updateHistory() {
        // The list is shown first. On tablets showProgress then hides it again to display the
        // list's own progress indicator.
        setListShown(true);
        showProgress();

        String from = null;
        String to = null;
        // The stored dates change only while the filter is on. With it off, from and to stay null,
        // so the full history is requested.
        mIsFilterEnabled = LSHistoryFilterHelper.isFilterEnabled();
        if (LSHistoryFilterHelper.isFilterEnabled()) {
            mSingleFilter = LSHistoryFilterHelper.isUseSingleDate();
            mFilterFrom = LSHistoryFilterHelper.getBeginDate();
            from = LSHistoryFilterHelper.getBeginDateString();
            if (!LSHistoryFilterHelper.isUseSingleDate()) {
                to = LSHistoryFilterHelper.getEndDateString();
                mFilterTo = LSHistoryFilterHelper.getEndDate();
            }
        }

        final String pageFrom = from;
        // A single-date filter sends the same day as both bounds. With the filter off, from is
        // null, so pageTo is null as well.
        final String pageTo = mSingleFilter ? from : to;
        LSAppHelper.requestOrdersHistory(mState.getId(), pageFrom, pageTo, new LSHistoryRequestCallback() {
            @Override
            public void onError(String message) {
                // Callbacks can arrive after the fragment is detached, when getActivity() would be
                // unusable.
                if (isAdded()) {
                    hideProgress();
                    LSDialogHelper.showAlertCenterText(getActivity(), message);
                }
            }

            @Override
            public void onComplete(BetHistory history) {
                if (isAdded()) {
                    // Paging reuses exactly these dates. The generation bump makes any page still
                    // in flight from the previous load be ignored.
                    mReloading = false;
                    mPageFrom = pageFrom;
                    mPageTo = pageTo;
                    mHistoryGeneration++;
                    mRowsCount = history.getOrders() != null ? history.getOrders().length : 0;
                    // A full page of 20 orders means more may follow
                    mCanLoadMore = (history.getOrders() != null && history.getOrders().length == Api.LS_HISTORY_DOWNLOAD_ROW_COUNT);
                    mHistoryFooter.findViewById(R.id.historyProgress).setVisibility(mCanLoadMore ? View.VISIBLE : View.GONE);
                    hideProgress();

                    // An empty result drops the adapter and shows the no-bets text.
                    if (history.getOrders() != null && history.getOrders().length > 0) {
                        mAdapter = new BetAdapter(getActivity(), getFragmentManager(), history.getOrders(), true, null, mIsDialog);
                        setListAdapter(mAdapter);
                    } else {
                        mAdapter = null;
                        setListAdapter(null);
                        setListShown(true);
                        setEmptyText(getString(R.string.account_no_bet));
                    }

                    // Account information is refreshed only after loading the Undefined or Winning
                    // lists.
                    if (mState == CalculationState.Undefined || mState == CalculationState.Winning) {
                        ((MainActivity) getActivity()).updateAccountInformation();
                    }

                    // The extra is removed after the first use, so later reloads do not open the
                    // detail screen again. It is removed even when empty.
                    if (getActivity().getIntent() != null && getActivity().getIntent().hasExtra("ls_param_barcode")) {
                        String barcode = getActivity().getIntent().getStringExtra("ls_param_barcode");
                        if (!TextUtils.isEmpty(barcode)) {
                            // needRequest is true and isFreeBet false, so the detail screen looks
                            // up the free-bet flag itself.
                            getActivity().getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(!LSApplication.getInstance().isTablet() ? R.id.mainContainer : R.id.main_content_container, AccountMyBetFragment.newFragment(barcode, mIsDialog, true, false))
                                    .addToBackStack(null)
                                    .commitAllowingStateLoss();
                        }
                        getActivity().getIntent().removeExtra("ls_param_barcode");
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause.
        getActivity().registerReceiver(mReceiver, new IntentFilter(FILTER_UPDATE_HISTORY));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mReceiver);
        hideProgress();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(@NonNull Context aContext, @NonNull Intent aIntent) {
            if (FILTER_UPDATE_HISTORY.equals(aIntent.getAction()) && isAdded()) {
                updateHistory();
            }
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
        //do nothing
    }

    @Override
    public void onScroll(@NonNull AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last visible position reaches the item total, which includes the footer.
        // For example, first 10, visible 10, total 20 starts a load, while first 0 with the same
        // counts does not. mIsLoading prevents overlapping requests.
        if (mCanLoadMore && !mIsLoading && (firstVisibleItem + visibleItemCount >= totalItemCount)
                && totalItemCount > 0) {
            mIsLoading = true;
            loadPartHistory();
        }
    }

    /**
     * The dates are the ones used by the first request.
     * On error mCanLoadMore is unchanged, so the next scroll retries.
     */
    private void loadPartHistory() {
        // Captured now and compared in onComplete, to detect a first-page reload that happened
        // meanwhile.
        final int generation = mHistoryGeneration;

        LSAppHelper.requestMoreOrdersHistory(mState.getId(), mPageFrom, mPageTo, mRowsCount, new LSHistoryRequestCallback() {
            @Override
            public void onError(String message) {
                mIsLoading = false;
            }

            @Override
            public void onComplete(BetHistory history) {
                mIsLoading = false;
                // mIsLoading is cleared before the staleness check, so scrolling can trigger again
                // even when this page is dropped.
                if (generation != mHistoryGeneration) return;
                if (history.getOrders() != null) {
                    // Only a full page keeps paging on. A shorter page hides the footer spinner
                    // and stops further requests.
                    mCanLoadMore = (history.getOrders().length == Api.LS_HISTORY_DOWNLOAD_ROW_COUNT);
                    mHistoryFooter.findViewById(R.id.historyProgress).setVisibility(mCanLoadMore ? View.VISIBLE : View.GONE);
                    if (history.getOrders().length > 0) {
                        // The offset advances by the number of orders received, so the next
                        // request starts right after them.
                        mRowsCount += history.getOrders().length;
                        mAdapter.addItems(history.getOrders());
                    }
                }
            }
        });
    }

    /**
     * Lets other code force onViewCreated to call updateHistory instead of reusing the current
     * adapter.
     */
    public void setReloading(boolean reloading) {
        mReloading = reloading;
    }

    /**
     * Phones get a modal dialog that cannot be cancelled. Tablets hide the list to show its
     * built-in progress indicator.
     */
    private void showProgress() {
        if (!LSApplication.getInstance().isTablet()) {
            mProgress = new ProgressDialog(getActivity());
            mProgress.setCancelable(false);
            mProgress.setMessage(getString(R.string.account_my_bet_loading));
            mProgress.setIndeterminate(true);
            mProgress.show();
        } else {
            setListShown(false);
        }
    }

    /**
     * Mirrors showProgress for each device type. On phones, clearing mProgress makes a repeat call
     * harmless.
     */
    private void hideProgress() {
        if (!LSApplication.getInstance().isTablet()) {
            if (mProgress != null && mProgress.isShowing()) {
                mProgress.dismiss();
                mProgress = null;
            }
        } else {
            setListShown(true);
        }
    }

}
