/*
 * Drives a bet-slip screen that places one combined bet of type BetTypes.Express on every enabled
 * outcome in the cart, staked either with a typed amount or with the current lottery ticket when
 * the free-bet tab is chosen. onViewCreated builds the handler, wires the amount field and button,
 * shows account data and calls updateFragment to fill the coefficient, limits and potential win.
 * Between onResume and onPause a broadcast receiver turns line and free-bet updates into handler
 * messages that redraw the same values. A button tap checks login, balance, limits and cart
 * changes before completeBet sends the bet. mIsFreeBet, set by tab clicks, picks the checks and
 * the send path, and mProgress is shared by the login and sending dialogs.
 */
package ru.talvinex.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSOrderBatchCallback;
import ru.talvinex.api.callback.LSRequestCallback;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.model.bet.BetAmount;
import ru.talvinex.api.model.bet.BetTypes;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFormatterHelper;
import ru.talvinex.helper.LSPluralsHelper;
import ru.talvinex.helper.LoginErrorHelper;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBasketView;
import ru.talvinex.utils.Pair;

import rx.functions.Action1;

public class ExpressFragment extends BasketTypeFragmentBase implements
        TextWatcher,
        View.OnClickListener,
        LSBasketView.OnTabClickListener
{
    /**
     * Message codes handled by mStaticHandler. The receiver picks MSG_UPDATE_FREEBET for the
     * free-bet action and this one for every other action it gets.
     */
    private final static int MSG_UPDATE_OUTCOME = 0x1001; //обновление событий
    private final static int MSG_UPDATE_FREEBET = 0x1002; //обновление фрибета

    private LSBasketView mBasketView;
    /**
     * The progress dialog in use, either for automatic login or for sending a bet. hideProgress
     * dismisses it and sets it back to null.
     */
    private ProgressDialog mProgress;
    private TextView mCoeffView, mSummaDescr, mExpressFakeView, mWarningView;
    private EditText mValueEdit;
    private Button mExpressBtn;

    /**
     * Created in onViewCreated from mStaticHandler. It must exist before onResume registers the
     * receiver, which posts to it.
     */
    private Handler mHandler;
    /**
     * Set only by onTabClick. When true, onClick skips the empty-amount, balance and min/max
     * checks, and completeBet sends through sendLottery instead of send.
     */
    private boolean mIsFreeBet = false;
    /**
     * Read once from LSAppHelper.hasLotteries in onCreateView. It shows or hides the tabs and
     * decides whether the min/max text is also copied to the basket view.
     */
    private boolean mShowFreebet = false;

    /**
     * Stores the ordinal of the event type, so changing the order of the enum constants changes
     * what a saved argument means.
     */
    public static ExpressFragment newFragment(final LSEventType type) {
        ExpressFragment fragment = new ExpressFragment();
        Bundle args = new Bundle();
        args.putInt("arg_basket_type", type.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passes the broadcast on to mStaticHandler rather than touching views here. Any action other
     * than the free-bet one counts as an outcome update, which covers both line-updated actions in
     * the filter.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()){
                case "ru.talvinex.lottery.FREE_BET_UPDATE_ACTION":
                    mHandler.sendEmptyMessage(MSG_UPDATE_FREEBET);
                    break;
                default:
                    mHandler.sendEmptyMessage(MSG_UPDATE_OUTCOME);
            }
        }
    };

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Only on phones hosted by MainActivity: the drawer toggle is switched off and the action
        // bar shows the bet title. Tablets keep their bar unchanged.
        if (context instanceof MainActivity && !LSApplication.getInstance().isTablet()) {
            MainActivity activity = (MainActivity) context;
            activity.setDrawerToggleEnabled(false);
            ActionBar bar = activity.getSupportActionBar();
            if(bar != null){
                bar.setDisplayShowTitleEnabled(true);
                bar.setTitle(R.string.bet_title);
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view references are read only when inflation returns a view. Later methods use these
        // fields without null checks.
        final View view = inflater.inflate(R.layout.layout_bet_express, container, false);
        if (view != null) {
            // init ui
            mCoeffView = (TextView) view.findViewById(R.id.expressCoeffView);
            mExpressBtn = (Button) view.findViewById(R.id.bet_btn);
            mBasketView = (LSBasketView) view.findViewById(R.id.basketContainer);
            mBasketView.setScoreContent(R.layout.view_basket_express);
            // Computed before the tab visibility is set, so the tabs and the later min/max copying
            // agree.
            mShowFreebet = LSAppHelper.hasLotteries();
            mBasketView.setTabVisibility(mShowFreebet);
            mBasketView.setOnTabClickListener(this);
            mValueEdit = (EditText) view.findViewById(R.id.expressSummaEdit);
            mSummaDescr = (TextView) view.findViewById(R.id.expressSummaDescView);
            mExpressFakeView = (TextView) view.findViewById(R.id.expressSummaEditFakeView);
            mWarningView = (TextView) view.findViewById(R.id.warningMillionView);
            // Lets links inside the large-win warning text respond to taps.
            mWarningView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        return view;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The handler is built first, before any method that could post to it is reached.
        mHandler = DPStaticHandlerFactory.create(mStaticHandler); //init handler

        final TextView expressTitle = (TextView) view.findViewById(R.id.expressTitle);
        // Counts the whole cart, including disabled outcomes, for the plural title.
        final int cnt = mCart.getCartCount();
        expressTitle.setText(LSPluralsHelper.getQuantityString(R.array.basket_express_quantity, cnt));

        mValueEdit.addTextChangedListener(this);
        mExpressBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));
        mExpressBtn.setOnClickListener(this);

        // Shows cached account data at once, then again after a fresh account request finishes,
        // but only if the fragment is still visible by then.
        updateAccountInfo();
        LSAppHelper.requestAccount(new LSSuccessRequestCallback() {
            @Override
            public void onComplete() {
                if(isVisible()){
                    updateAccountInfo();
                }
            }
        });

        updateFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so updates arrive only while the fragment
        // is resumed.
        IntentFilter filter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
        filter.addAction("ru.talvinex.lslineservice.line.updated");
        filter.addAction("ru.talvinex.lottery.FREE_BET_UPDATE_ACTION");
        getActivity().registerReceiver(mReceiver, filter);

        // When the basket view reports a free-bet change, the potential win is redrawn from the
        // ticket amount with the stake subtracted.
        if(mBasketView.updateFreebet()){
            updateTotalWin(LSAppHelper.getTicket().getAmount(), true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The isAdded check guards getActivity, which both the unregister call and hideKeyboard
        // need. The progress dialog is closed either way.
        if(isAdded()) {
            getActivity().unregisterReceiver(mReceiver);
            hideKeyboard();
        }
        hideProgress();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // An empty field or the exact text "0" resets the label and disables the button. Text such
        // as "00" falls through to parsing, gives 0, and updateTotalWin disables the button
        // because 0 is not above 0.1.
        if (TextUtils.isEmpty(charSequence) || "0".equals(charSequence.toString())) {
            mExpressFakeView.setText("");
            mExpressBtn.setEnabled(false);
            mExpressBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));
            return;
        }
        // The fake view mirrors whatever text was typed.
        mExpressFakeView.setText(charSequence);
        try {
            // Text that is not a number, such as "12,5", throws here and leaves the button
            // disabled with the plain label.
            updateTotalWin(Float.parseFloat(charSequence.toString()), false);
        } catch (NumberFormatException ex) {
            mExpressBtn.setEnabled(false);
            mExpressBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onClick(final View view) {
        // The three branches are: a logged-in user places the bet, a logged-out user with stored
        // credentials is logged in silently, and anyone else is sent to the login screen.
        if (LSUser.getInstance().isLogged()) {
            final LSAccount account = LSUser.getInstance().getBookmakerAccount();
            // A logged-in user without a bookmaker account gets no response at all.
            if (account == null) return;

            final String summa = mValueEdit.getText().toString(); //форматированная сумма
            // An empty amount is allowed only for a free bet, where it is treated as 0 below.
            if(!mIsFreeBet && TextUtils.isEmpty(summa)){
                return;
            }
            final Float parsedSummaValue = ( !TextUtils.isEmpty(summa) ? Float.valueOf(summa) : 0); //несформатированная сумма

            // Example: with a balance of 150.75 and a stake of 200, the dialog's button fills the
            // field with "150", cut to a whole number. This fires onTextChanged and recomputes the
            // win.
            if (!mIsFreeBet && account.getBalance() < parsedSummaValue) {

                LSDialogHelper.showNoMoney(getActivity(), mIsTablet,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mValueEdit.setText((long) account.getBalance() + "");
                        mValueEdit.setSelection(mValueEdit.getText().length());
                    }
                });
                return;
            }

            // The minimum comes from the first element and the maximum from the second. When the
            // limits are not loaded yet (null), the range check is skipped.
            final Pair<BetAmount, BetAmount> minMax = mCart.getMinMax();
            if (!mIsFreeBet && minMax != null && (parsedSummaValue < minMax.getFirst().getMinAmount() || parsedSummaValue > minMax.getSecond().getMaxAmount())) {
                final String msg = getString(R.string.bet_amount_alert, minMax.getFirst().getMinAmountString(), minMax.getSecond().getMaxAmountString());
                LSDialogHelper.showAlertCenterText(getActivity(), msg);
                return;
            }

            // If the call returns true, the bet goes out immediately. Otherwise completeBet runs
            // only from the dialog button this listener is attached to.
            boolean notChanged = mCart.alertIfSomethingWasChanged(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialogInterface, final int i) {
                    completeBet();
                }
            });

            if (notChanged) {
                completeBet();
            }

        } // end isLogged
        else if (!LSUser.getInstance().isLogged() && LSAppHelper.canLogin()) {
            // start progress
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getString(R.string.account_auth));
            mProgress.setIndeterminate(true);
            mProgress.setCanceledOnTouchOutside(false);
            // Back can dismiss the dialog, but nothing here links that cancel to the login call,
            // which keeps running.
            mProgress.setCancelable(true);
            mProgress.show();

            // A successful login stores the session, requests lottery data, updates the push token
            // and refreshes the account. It does not place the bet, so the user must tap again.
            LSApplication.getInstance().getAccountComponent()
                    .getAccountService().login(LSAppHelper.getLogin(), LSAppHelper.getPassword())
                    .subscribe(new Action1<kotlin.Pair<LSUserInfo, LSRefreshInfo>>() {
                        @Override
                        public void call(kotlin.Pair<LSUserInfo, LSRefreshInfo> param) {

                            LSAppHelper.onSuccessLogin(param.getFirst(), param.getSecond());

                            LSAppHelper.requestLottery(null);
                            LSAppHelper.updatePushToken(getActivity(), true, null);

                            // update account
                            LSAppHelper.requestAccount(null);

                            hideProgress();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {

                            // The dialog is closed before the isAdded check, so it never outlives
                            // a detached fragment. Only an attached fragment shows the error.
                            hideProgress();

                            if (!isAdded()) {
                                return;
                            }
                            // The lambda is a fallback that opens the login screen. It returns
                            // null as the Unit result.
                            LoginErrorHelper.handleError(throwable, getActivity(), new Function0<Unit>() {
                                        @Override
                                        public Unit invoke() {
                                            startActivity(new Intent(getActivity(), LoginActivity.class));
                                            return null;
                                        }
                                    }
                            );
                        }
                    });
        }
        // end check
        else {
            // Reached when the user is logged out and cannot be logged in automatically.
            final Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onTabClick(boolean isFreebet) {
        // For a free bet, the button is enabled only if a ticket exists, and the win is shown net
        // of the ticket amount. Switching back recomputes from the typed amount, following the
        // same "0"/empty rule as onTextChanged.
        mIsFreeBet = isFreebet;
        if(isFreebet){
            hideKeyboard();
            final LotteryTicket ticket = LSAppHelper.getTicket();
            mExpressBtn.setEnabled(ticket != null);
            if(ticket != null){
                updateTotalWin(ticket.getAmount(), true);
            } else {
                mExpressBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));
            }

        } else {
            final String valueStr = mValueEdit.getText().toString();
            if ("0".equals(valueStr) || TextUtils.isEmpty(valueStr)) {
                mExpressBtn.setText(Html.fromHtml(getString(R.string.bet_complete)));
                mExpressBtn.setEnabled(false);
            } else {
                updateTotalWin(Float.parseFloat(valueStr), false);
            }
        }
    }

    private void completeBet() {
        // The keyboard is hidden even when the fragment is not resumed, and in that case nothing
        // is sent.
        hideKeyboard();
        if (!isResumed()) return;
        // Disabled so a second tap cannot submit again while the request is in flight. The
        // callbacks enable it again only when the fragment is visible or resumed.
        mExpressBtn.setEnabled(false);

        // show progress dialog
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.bet_sending));
        mProgress.setCancelable(false);
        mProgress.show();

        // Example: with 3 enabled outcomes this logs one BET_EXPRESS event and three BET events.
        FlurryAgent.logEvent("BET_EXPRESS");
        for (int i = 0; i < mCart.getOnlyEnabledCart().size(); ++i) {
            FlurryAgent.logEvent("BET", new HashMap<String, String>() {{
                put("type", "express");
            }});
        }

        if(!mIsFreeBet) {
            // Only enabled outcomes are sent. The stake is the raw text from the field, not the
            // parsed float.
            List<Long> eventIDs = new ArrayList<>();
            for (Outcome obj : mCart.getOnlyEnabledCart())
                eventIDs.add(obj.getId());

            mCart.send(BetTypes.Express, mValueEdit.getText().toString(), eventIDs, -1, new LSRequestCallback() {
                @Override
                public void onError(final String msg) {

                    // The progress dialog is always closed, but the button and dialogs are touched
                    // only while the fragment is visible.
                    hideProgress();
                    if (isVisible()) {
                        mExpressBtn.setEnabled(true);
                        // The no-internet case is found by comparing the message with the string
                        // resource. It adds a second button that leads to bet history on phones,
                        // or dismisses through mListener on tablets.
                        if (getActivity().getString(R.string.err_no_internet_cart).equals(msg)) {
                            LSDialogHelper.showAlertCenterText(
                                    getActivity(), getString(R.string.bet_failed), msg,
                                    new String[] {getString(R.string.close), getString(R.string.view)},
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,int which) {
                                            dialog.dismiss();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog,int which) {
                                            if (!isAdded()) return;
                                            if (!mIsTablet) {
                                                // Pops the back stack down to and including the
                                                // basket tabs entry before opening history.
                                                getActivity().getSupportFragmentManager().popBackStack("tag_baskettabsfragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                ((MainActivity) getActivity()).openBetHistory();
                                            } else if (mListener != null) {
                                                mListener.onDismiss();
                                            }
                                        }
                                    }
                            );
                        } else {
                            LSDialogHelper.showAlertCenterText(
                                    getActivity(), getActivity().getString(R.string.bet_failed), msg
                            );
                        }
                    } // end visible
                }

                @Override
                public void onComplete() {

                    hideProgress();
                    if (isVisible()) {
                        mExpressBtn.setEnabled(true);
                        // On phones the OK button pops one back-stack entry and refreshes account
                        // information. Tablets dismiss through mListener.
                        LSDialogHelper.showAlertCenterText(
                                getActivity(), getActivity().getString(R.string.bet_success),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, int which) {
                                        if (!isAdded()) return;
                                        if (!mIsTablet) {
                                            getActivity().getSupportFragmentManager().popBackStack();
                                            ((MainActivity) getActivity()).updateAccountInformation();
                                        } else if (mListener != null) {
                                            mListener.onDismiss();
                                        }
                                    }
                                }
                        );
                    }
                    // Outside the visibility check, so the enabled outcomes are cleared even when
                    // no dialog was shown.
                    mCart.removeOnlyEnabled();
                }
            });
        } else { //FREEBET

            // Sends the current ticket with the enabled outcomes. The callback gets a list of item
            // errors, and success means that list is empty.
            mCart.sendLottery(BetTypes.Express, LSAppHelper.getTicket(), mCart.getOnlyEnabledCart(), -1, new LSOrderBatchCallback() {
                @Override
                public void onComplete(final List<Pair<Long,String>> errorItems) {
                    hideProgress();
                    // Unlike the real-money path, nothing below runs unless the fragment is
                    // resumed. A successful bet still clears the cart when it is not resumed.
                    if (!isResumed()) {
                        if (errorItems.isEmpty()) mCart.removeOnlyEnabled();
                        return;
                    }
                    mExpressBtn.setEnabled(true);

                    if(!errorItems.isEmpty()) {
                        // Only the first error's text is shown, even when several items failed.
                        final String msg = errorItems.get(0).getSecond();
                        LSDialogHelper.showAlertCenterText(
                                getActivity(), getActivity().getString(R.string.bet_failed),
                                msg);
                    } else {
                        // ok close fragment
                        LSDialogHelper.showAlertCenterText(
                                getActivity(), getActivity().getString(R.string.bet_success),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialogInterface, int which) {
                                        if (!isAdded()) return;
                                        if (!mIsTablet) {
                                            // Unlike the real-money path, this pops the back stack
                                            // without refreshing account information.
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        } else if (mListener != null) {
                                            mListener.onDismiss();
                                        }
                                    }
                                }
                        );
                        mCart.removeOnlyEnabled();
                    }
                }

                @Override
                public void onError(final String errorMessage) {

                    hideProgress();
                    // On failure the cart is left unchanged, so the bet can be tried again.
                    if (!isResumed()) return;

                    mExpressBtn.setEnabled(true);
                    LSDialogHelper.showAlertCenterText(
                            getActivity(), getActivity().getString(R.string.bet_failed),
                            errorMessage
                    );
                }
            });
        } // end is freebet

    }

    /**
     * Runs at view creation and on every outcome-update message. It redraws the limits,
     * coefficient and win from the current cart and amount.
     */
    private void updateFragment(){
        //обновляем минимальную сумму
        updateMinMaxText();
        //обновляем коэффициент
        mCoeffView.setText(LSFormatterHelper.formatValue(mCart.getExpressBonusCoeff()));

        final String valueStr = mValueEdit.getText().toString();
        // The win is recomputed with the stake kept, even when the free-bet tab is active.
        if (!"0".equals(valueStr) && !TextUtils.isEmpty(valueStr)) {
            updateTotalWin(Float.parseFloat(valueStr), false);
        }

        // Example: 3 outcomes with 2 disabled leaves 1 enabled, so the button is disabled and an
        // alert is shown. A cart of only 1 outcome triggers no alert.
        if(mCart.getOnlyEnabledCart().size() < 2 && mCart.getCartContent().size() >= 2){
            mExpressBtn.setEnabled(false);
            LSDialogHelper.showAlertCenterText(getActivity(), getString(R.string.basket_express_less_2));
        }
    }

    private void updateMinMaxText() {
        // Limits are shown only to logged-in users. If none are cached they are requested, and the
        // text is filled in later, only if the fragment is still visible.
        if (LSUser.getInstance().isLogged()) {
            Pair<BetAmount, BetAmount> minMax = mCart.getMinMax();
            if (minMax == null) {
                mCart.requestMinMax(new LSSuccessRequestCallback() {
                    @Override
                    public void onComplete() {
                        if (isVisible()) {
                            Pair<BetAmount, BetAmount> minMax = mCart.getMinMax();
                            if (minMax != null) {
                                mSummaDescr.setText(getResources().getString(
                                        R.string.basket_odinar_summa_desc,
                                        minMax.getFirst().getMinAmountString(),
                                        minMax.getSecond().getMaxAmountString()
                                ));
                                // The same limit text is copied to the free-bet tab area only when
                                // that tab is shown.
                                if (mShowFreebet) {
                                        mBasketView.setMinMax(getResources().getString(
                                                R.string.basket_odinar_summa_desc,
                                                minMax.getFirst().getMinAmountString(),
                                                minMax.getSecond().getMaxAmountString()
                                        ));
                                }
                            }
                        }
                    }
                });
            } else {
                mSummaDescr.setText(getResources().getString(
                        R.string.basket_odinar_summa_desc,
                        minMax.getFirst().getMinAmountString(),
                        minMax.getSecond().getMaxAmountString()
                ));
                if (mShowFreebet) {
                    mBasketView.setMinMax(getResources().getString(
                            R.string.basket_odinar_summa_desc,
                            minMax.getFirst().getMinAmountString(),
                            minMax.getSecond().getMaxAmountString()
                    ));
                }
            }
        }
    }

    /**
     * Computes the potential win shown on the button. The coefficient is cut, not rounded, to two
     * decimals and multiplied by the stake. For a free bet the stake is then subtracted, and the
     * result is passed through the cart's win limit.
     */
    private void updateTotalWin(float summa, boolean cutFreebet){
        float value = 0f;
        try{
            // If reading the coefficient throws NumberFormatException, value stays 0, so the
            // product is 0 before the limit step.
            value = (int)(mCart.getExpressBonusCoeff() * 100.0) / 100f;
        } catch (NumberFormatException ex){ /* NOP */}
        // Example: coefficient 3.219 becomes 3.21. A stake of 50 gives 160.5, or 110.5 with
        // cutFreebet, before the limit is applied.
        value = value * summa;
        if(cutFreebet)
            value -= summa;

        value = LSCartManagerBase.getLimitWin(value, summa);

        // The warning appears only when the limited win is above LS_WIN_SHOW_MSG.
        mWarningView.setVisibility(value > LSCartManagerBase.LS_WIN_SHOW_MSG ? View.VISIBLE : View.GONE);
        mExpressBtn.setText(Html.fromHtml(getString(R.string.bet_complete_fmt,
                LSFormatterHelper.formatGroupedValue(value))));
        // A stake of exactly 0.1 or less keeps the button disabled, and this applies to ticket
        // amounts too.
        mExpressBtn.setEnabled(summa > 0.1);
    }

    private void updateAccountInfo() {
        // Guarded because it is also called from an asynchronous account callback, when the view
        // may be gone.
        if(!isAdded()) return;

        LSAccount userBookmakerAccount = null;
        if (LSUser.getInstance().isLogged())
            userBookmakerAccount = LSUser.getInstance().getBookmakerAccount();

        // The account block is hidden both for logged-out users and for users without a bookmaker
        // account.
        getView().findViewById(R.id.expressUserContainer).setVisibility(userBookmakerAccount != null ? View.VISIBLE : View.GONE);

        if (userBookmakerAccount != null) {
            ((TextView) getView().findViewById(R.id.expressUserNumView)).setText(getString(R.string.user_number, userBookmakerAccount.getAccountNumber()));
            ((TextView) getView().findViewById(R.id.expressUserCashView)).setText(getString(R.string.user_balance, userBookmakerAccount.getLocalizedBalance()));
        }
    }

    private void hideProgress(){
        // A dialog is dismissed only if it is showing, and the field is cleared so repeated calls
        // do nothing.
        if(mProgress != null && mProgress.isShowing()){
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void hideKeyboard() {
        // Needs an attached activity, since getActivity is called without a check here.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(mValueEdit.getWindowToken(), 0);
        }
    }

    /** static handler */
    final private DPStaticHandler mStaticHandler = new DPStaticHandler() {
        @Override
        public void handleMessage(final Message msg) {
            // Both branches check isAdded, because a message queued before detaching can still be
            // handled afterwards. The free-bet branch repeats the check done in onResume.
            switch (msg.what) {
                case MSG_UPDATE_OUTCOME:
                    if(isAdded()) {
                        updateFragment();
                    }
                    break;
                case MSG_UPDATE_FREEBET:
                    if(isAdded()) {
                        if(mBasketView.updateFreebet()) {
                            updateTotalWin(LSAppHelper.getTicket().getAmount(), true);
                        }
                    }
                    break;
            }
        }
    };
}
