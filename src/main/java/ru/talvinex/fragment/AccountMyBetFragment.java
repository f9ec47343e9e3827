/*
 * Shows the details of one bet order, picked by the barcode in the fragment arguments.
 * onViewCreated adjusts the action bar and shows a loading dialog, then requests the order. When
 * needRequest is set, it also fetches the fully calculated order history to read the order's
 * free-bet flag. Otherwise, or if that lookup fails, it uses the free-bet argument.
 * updateOrderInfo then fills the layout. showProgress and hideProgress share the dialog in
 * mProgress, onPause dismisses it, and cancelling it pops the back stack.
 */
package ru.talvinex.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.AccountOrderAdapter;
import ru.talvinex.api.callback.LSHistoryRequestCallback;
import ru.talvinex.api.callback.LSOrderRequestCallback;
import ru.talvinex.api.model.history.BetHistory;
import ru.talvinex.api.model.history.BetOrder;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.LSTimeZoneUtils;

public class AccountMyBetFragment extends Fragment {

    /**
     * Argument keys written by newFragment and read back in onViewCreated and the request
     * callbacks.
     */
    private static final String ARG_BAR_CODE = "ls_arg_bar_code";
    private static final String ARG_IS_DIALOG = "ls_arg_is_dialog";
    private static final String ARG_NEED_REQUEST = "ls_arg_need_request";
    private static final String ARG_IS_FREE_BET = "ls_arg_is_free_bet";

    /**
     * Also passed to AccountOrderAdapter, so the order date and the item rows use the same
     * day.month.year, 24-hour pattern.
     */
    private final SimpleDateFormat FORMAT = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

    private ProgressDialog mProgress;

    /**
     * Resolved in onViewCreated and applied by updateOrderInfo to the status text for waiting, won
     * and lost orders.
     */
    private int mWaitingColor;
    private int mWinColor;
    private int mLoseColor;

    /**
     * isDialog leaves the action bar alone. needRequest adds a history lookup to learn the
     * free-bet flag. isFreeBet is the fallback when there is no lookup or it fails.
     */
    public static AccountMyBetFragment newFragment(String barCode, boolean isDialog, boolean needRequest, boolean isFreeBet) {
        Bundle aArgs = new Bundle();
        aArgs.putString(ARG_BAR_CODE, barCode);
        aArgs.putBoolean(ARG_IS_DIALOG, isDialog);
        aArgs.putBoolean(ARG_NEED_REQUEST, needRequest);
        aArgs.putBoolean(ARG_IS_FREE_BET, isFreeBet);
        AccountMyBetFragment aFragment = new AccountMyBetFragment();
        aFragment.setArguments(aArgs);
        return aFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_account_bet_info, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Colors are resolved before any request starts, so they are set by the time a callback
        // reaches updateOrderInfo.
        mWaitingColor = ContextCompat.getColor(getActivity(), R.color.my_bet_title_grey);
        mWinColor = ContextCompat.getColor(getActivity(), R.color.my_bet_title_green);
        mLoseColor = ContextCompat.getColor(getActivity(), R.color.my_bet_title_red);

        final Bundle args = getArguments();
        // Without arguments no request is made, and the inflated layout stays unfilled.
        if (args != null) {
            final String barcode = args.getString(ARG_BAR_CODE);
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null && !args.getBoolean(ARG_IS_DIALOG)) {
                // Phones disable the drawer toggle and show the order number as the title. Tablets
                // instead turn on the up arrow in the content area.
                if (!LSApplication.getInstance().isTablet()) {
                    ((MainActivity) getActivity()).setDrawerToggleEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(true);
                    actionBar.setTitle(getString(R.string.order_num, barcode));
                } else {
                    ((MainActivity) getActivity()).setContentHomeAsUpEnabled(true);
                }
            }

            // The dialog is shown before the request. Pressing back on it cancels it, which pops
            // this fragment off the back stack.
            showProgress(barcode);
            LSAppHelper.requestOrderInfo(barcode, new LSOrderRequestCallback() {
                @Override
                public void onError(String message) {
                    // A result that arrives while the fragment is not visible is dropped,
                    // including the dialog handling here.
                    if (isVisible()) {
                        hideProgress();
                    }
                }

                @Override
                public void onComplete(final BetOrder order) {
                    if (isVisible()) {
                        // When true, a second request runs and the order is shown only after it
                        // finishes, so the dialog stays up across both calls.
                        if (args.getBoolean(ARG_NEED_REQUEST, false)) {
                            // Look up the order in the history to find out whether it was a free bet
                            LSAppHelper.requestOrdersHistory(AccountMyBetsFragment.CalculationState.AllCalculated.getId(),
                                    null, null, new LSHistoryRequestCallback() {
                                        @Override
                                        public void onComplete(BetHistory history) {
                                            boolean isFreebet = false;

                                            // If the history has no orders or no barcode match,
                                            // isFreebet stays false. An empty barcode never
                                            // matches, and only the first matching order is used.
                                            if (history.getOrders() != null) {
                                                for (BetOrder betOrder : history.getOrders()) {
                                                    if (!TextUtils.isEmpty(barcode) && barcode.equals(betOrder.getBarCode())) {
                                                        isFreebet = betOrder.isFreebet();
                                                        break;
                                                    }

                                                }
                                            }

                                            hideProgress();
                                            updateOrderInfo(order, isFreebet);
                                        }

                                        @Override
                                        public void onError(String message) {
                                            // On a history error the order is still shown, with
                                            // the free-bet flag taken from the argument.
                                            hideProgress();
                                            updateOrderInfo(order, args.getBoolean(ARG_IS_FREE_BET, false));
                                        }
                                    });
                        } else {
                            hideProgress();
                            updateOrderInfo(order, args.getBoolean(ARG_IS_FREE_BET, false));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideProgress();
    }

    /**
     * Does nothing if the order is null or the view has been destroyed. It shows only the first
     * entry of getBets(), so that array is expected to hold at least one bet.
     */
    private void updateOrderInfo(final BetOrder aOrder, boolean isFreeBet) {
        View view = getView();
        if (aOrder != null && view != null) {
            ((TextView) view.findViewById(R.id.betInfoDateView)).setText(LSTimeZoneUtils.format(FORMAT, aOrder.getCreatedDate()));
            ((TextView) view.findViewById(R.id.betInfoTypeView)).setText(aOrder.getBets()[0].getTitle());
            ((TextView) view.findViewById(R.id.betInfoBetView)).setText(!isFreeBet ? aOrder.getOrderAmount() :
                        getString(R.string.free_bet_summa, aOrder.getOrderAmount()));

            // Not calculated shows waiting in grey. Calculated and won shows win in green. Every
            // other calculated order shows lose in red.
            final TextView tvStatus = (TextView) view.findViewById(R.id.betInfoStatusView);
            if (tvStatus != null) {
                if (!aOrder.isCalculated()) {
                    tvStatus.setText(R.string.order_waiting);
                    tvStatus.setTextColor(mWaitingColor);
                } else if (aOrder.isWinned()) {
                    tvStatus.setText(getString(R.string.order_win));
                    tvStatus.setTextColor(mWinColor);
                } else {
                    tvStatus.setText(getString(R.string.order_lose));
                    tvStatus.setTextColor(mLoseColor);
                }
            }

            // The winning line is visible only for calculated, won orders, but its text is set in
            // every case.
            final TextView tvWin = (TextView) view.findViewById(R.id.betInfoWinView);
            tvWin.setVisibility(aOrder.isCalculated() && aOrder.isWinned() ? View.VISIBLE : View.GONE);
            tvWin.setText(String.format("%s - %s", getString(R.string.order_win), aOrder.getWinningAmount()));

            // Header and footer are added before setAdapter, which older ListView versions
            // require. Both are inflated from the same layout.
            ListView listView = (ListView) view.findViewById(R.id.betInfoListView);
            listView.addHeaderView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_footer_fake, null));
            listView.addFooterView(((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header_footer_fake, null));
            // Rows come from the items of the first bet only.
            listView.setAdapter(new AccountOrderAdapter(getActivity(), aOrder.getBets()[0].getItems(), FORMAT));

            ((TextView) view.findViewById(R.id.betInfoBonusView)).setText(aOrder.getBonusAmount());
        }
    }

    /**
     * Replaces any earlier dialog reference. A touch outside does not cancel it, but the back key
     * does, and that cancel leaves the screen.
     */
    private void showProgress(String barCode) {
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.order_loading, barCode));
        mProgress.setIndeterminate(true);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mProgress.show();
    }

    /**
     * Clearing mProgress after dismiss makes a repeat call harmless, since onPause and the
     * callbacks may both call this.
     */
    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }
}
