/*
 * Shows one outcome from the cart as a single-selection bet screen, lets the user type a stake or
 * switch to a free-bet ticket tab, and submits the bet. onViewCreated finds the outcome by the nid
 * that newFragment stored in the arguments, fills the event header and wires the amount field;
 * each amount change flows into updateSendButton, which recomputes the possible win shown on the
 * button. Line-update and free-bet broadcasts received while resumed become handler messages, so
 * refreshes run in mStaticHandler. onClick branches on login state: logged-in users pass balance
 * and min/max checks before the cart sends a cash bet or a lottery-ticket bet, others are logged
 * in with saved credentials or sent to the login screen. mIsFreeBet, set by onTabClick, decides
 * which amount each later step uses.
 */
package ru.talvinex.fragment;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;
import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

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
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.api.model.lottery.LotteryTicket;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFormatterHelper;
import ru.talvinex.helper.LoginErrorHelper;
import ru.talvinex.helper.TypeImageHelper;
import ru.talvinex.srstatistic.LSEmblemCache;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBasketView;
import ru.talvinex.utils.LSDialog;
import ru.talvinex.utils.LSTimeZoneUtils;
import ru.talvinex.utils.Pair;

import rx.functions.Action1;

public class OdinarFragment extends BasketTypeFragmentBase implements View.OnClickListener, LSBasketView.OnTabClickListener {

    /**
     * Argument key holding the outcome nid; onViewCreated reads it back to look the outcome up in
     * the cart.
     */
    private static final String ARG_ID = "arg_bet_id";
    /**
     * Message codes posted by mReceiver and dispatched in mStaticHandler; onClick also posts
     * MSG_UPDATE_OUTCOME when the outcome turns out to be suspended.
     */
    private static final int MSG_UPDATE_OUTCOME = 0x1001;
    private static final int MSG_UPDATE_FREEBET = 0x1002;

    /**
     * Outcome being bet on. It stays null when the cart has no item for the nid; then
     * onViewCreated wires nothing, and the next MSG_UPDATE_OUTCOME pops the back stack.
     */
    private Outcome mOutcome;
    private TextView mTimeView, mValueView, mFakeView, mWarningView;
    private EditText mValueEdit;
    private Button mSendButton;
    private ProgressDialog mProgress;
    private LSBasketView mBasketView;
    private Handler mHandler;
    /**
     * Formats the betting deadline as hours and minutes, for example 19:30, when no live match
     * time is available.
     */
    private final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * True while the free-bet tab is selected: the stake then comes from the lottery ticket
     * instead of mValueEdit, and the stake is subtracted from the shown win.
     */
    private boolean mIsFreeBet = false;
    /**
     * Computed once in onCreateView from LSAppHelper.hasLotteries; it controls tab visibility and
     * whether min/max text is also pushed to the basket view.
     */
    private boolean mShowFreebet = false;

    /**
     * Stores the nid under ARG_ID and the event type's ordinal under "arg_basket_type"; this class
     * never reads the second key itself.
     */
    public static OdinarFragment newFragment(String nid, LSEventType eventType) {
        Bundle args = new Bundle();
        args.putString(ARG_ID, nid);
        args.putInt("arg_basket_type", eventType.ordinal());
        OdinarFragment fragment = new OdinarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Routes the free-bet action to MSG_UPDATE_FREEBET and every other registered action, the two
     * line-updated actions from onResume, to MSG_UPDATE_OUTCOME, so the refresh work happens in
     * the handler rather than in onReceive.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ru.talvinex.lottery.FREE_BET_UPDATE_ACTION":
                    mHandler.sendEmptyMessage(MSG_UPDATE_FREEBET);
                    break;
                default:
                    mHandler.sendEmptyMessage(MSG_UPDATE_OUTCOME);
                    break;
            }
        }
    };

    /**
     * Only on phones and only inside MainActivity, the drawer toggle is disabled and the action
     * bar shows the bet title; on tablets or other hosts the action bar is left as it is.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity && !LSApplication.getInstance().isTablet()) {
            MainActivity activity = (MainActivity) context;
            activity.setDrawerToggleEnabled(false);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.bet_title);
            }
        }
    }

    /**
     * Inflates the layout and caches the views the other methods update. LinkMovementMethod is set
     * on the warning view so links in its text respond to taps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bet_odinar, container, false);
        mTimeView = (TextView) view.findViewById(R.id.betTimeView);
        mValueView = (TextView) view.findViewById(R.id.betValueView);
        mSendButton = (Button) view.findViewById(R.id.bet_btn);
        mBasketView = (LSBasketView) view.findViewById(R.id.basketContainer);
        mBasketView.setScoreContent(R.layout.view_basket_odinar);
        mShowFreebet = LSAppHelper.hasLotteries();
        mBasketView.setTabVisibility(mShowFreebet);
        mBasketView.setOnTabClickListener(this);
        mValueEdit = (EditText) view.findViewById(R.id.betSummaEdit);
        mFakeView = (TextView) view.findViewById(R.id.betSummaEditFakeView);
        mWarningView = (TextView) view.findViewById(R.id.warningMillionView);
        mWarningView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The handler must exist before the first broadcast, and it does, because the receiver is
        // registered later, in onResume.
        mHandler = DPStaticHandlerFactory.create(mStaticHandler);
        mSendButton.setText(Html.fromHtml(getString(R.string.bet_complete)));

        // Shows whatever account data is already cached, then refreshes once requestAccount
        // finishes; the isVisible check skips the update when the fragment is no longer shown.
        updateAccountInfo();
        LSAppHelper.requestAccount(new LSSuccessRequestCallback() {
            @Override
            public void onComplete() {
                if (isVisible()) {
                    updateAccountInfo();
                }
            }
        });

        // Everything below, including the text watcher and the click listener, is wired only when
        // this lookup finds an outcome.
        mOutcome = mCart.getItemByNid(getArguments().getString(ARG_ID));
        if (mOutcome != null) {
            // A suspended outcome still gets its screen filled, but the button is disabled and an
            // alert is shown.
            if (!mOutcome.isLiveEnabled()) {
                mSendButton.setEnabled(false);
                new LSDialog.Builder(getActivity()).message(R.string.bet_is_not_allowed).show();
            }
            updateMinMaxText((TextView) view.findViewById(R.id.betSummaDescView));

            Event event = mOutcome.getParent(Event.class);

            if (event != null) {
                String time;
                // A live event with a match time shows that time; otherwise the deadline is
                // formatted with mFormat.
                if (event.isLive() && !TextUtils.isEmpty(event.getMatchTime())) {
                    time = event.getMatchTime();
                } else {
                    time = LSTimeZoneUtils.format(mFormat, event.getFinBetDate());
                }
                mTimeView.setText(time);

                // Each emblem is loaded only when the emblem cache already holds it; otherwise the
                // view is set to GONE so it takes no space.
                ImageView imageTeam1Emblem = (ImageView) view.findViewById(R.id.betTeam1Emblem);
                if (LSEmblemCache.getInstance().containsImage(event.getTeam1(), false)) {
                    imageTeam1Emblem.setVisibility(View.VISIBLE);
                    LSEmblemCache.getInstance().loadImageForTeam(event.getTeam1(), false, imageTeam1Emblem);
                } else {
                    imageTeam1Emblem.setVisibility(View.GONE);
                }
                ImageView imageTeam2Emblem = (ImageView) view.findViewById(R.id.betTeam2Emblem);
                if (LSEmblemCache.getInstance().containsImage(event.getTeam2(), false)) {
                    imageTeam2Emblem.setVisibility(View.VISIBLE);
                    LSEmblemCache.getInstance().loadImageForTeam(event.getTeam2(), false, imageTeam2Emblem);
                } else {
                    imageTeam2Emblem.setVisibility(View.GONE);
                }

                ((TextView) view.findViewById(R.id.betTeam1View)).setText(event.getTeam1());
                ((TextView) view.findViewById(R.id.betTeam2View)).setText(event.getTeam2());
                // The sport icon is chosen from the name of the outcome's Type ancestor.
                view.findViewById(R.id.betImage).setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(mOutcome.getParent(Type.class).getName()));

                ((TextView) view.findViewById(R.id.betCommentView)).setText(event.getComment());

                TextView titleView = (TextView) view.findViewById(R.id.betTitleView);
                // For a live-enabled event the title reads like "Group (Block) - Outcome";
                // otherwise it shows the suspended text.
                if (event.isLiveEnabled()) {
                    StringBuilder comment = new StringBuilder();
                    comment.append(mOutcome.getParent(Group.class).getTitle()).append(" (")
                            .append(mOutcome.getParent(Block.class).getTitle()).append(")").append(" - ")
                            .append(mOutcome.getTitle());
                    titleView.setText(comment);
                } else {
                    titleView.setText(getString(R.string.event_bet_suspended));
                }
                mValueView.setText(mOutcome.getValue());

                // Black for an unchanged coefficient, outcome_inc when it went up, and outcome_dec
                // for any other state.
                int color;
                if (mOutcome.getState() == Outcome.UpdateState.Unchanged) {
                    color = android.R.color.black;
                } else {
                    color = mOutcome.getState() == Outcome.UpdateState.Incremented ? R.color.outcome_inc : R.color.outcome_dec;
                }
                mValueView.setTextColor(getResources().getColor(color));

                mValueEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        // An empty field or exactly "0" clears the formatted amount and disables
                        // the button. Any other text is parsed as a float and goes through
                        // updateSendButton; text that is not a number is treated like an empty field.
                        if (TextUtils.equals("0", charSequence) || TextUtils.isEmpty(charSequence)) {
                            mFakeView.setText("");
                            mSendButton.setEnabled(false);
                            mSendButton.setText(Html.fromHtml(getString(R.string.bet_complete)));
                        } else {
                            try {
                                updateSendButton(Float.valueOf(charSequence.toString()));
                            } catch (NumberFormatException e) {
                                mFakeView.setText("");
                                mSendButton.setEnabled(false);
                                mSendButton.setText(Html.fromHtml(getString(R.string.bet_complete)));
                            }
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                });

                // The click listener is attached only when the outcome has an Event parent, so
                // without one the button does nothing.
                mSendButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, where isResumed() is
        // already false. The two must stay paired, because unregistering a receiver that was never
        // registered throws.
        if (isResumed()) {
            IntentFilter intentFilter = new IntentFilter("ru.talvinex.lsliveservice.line.updated");
            intentFilter.addAction("ru.talvinex.lslineservice.line.updated");
            intentFilter.addAction("ru.talvinex.lottery.FREE_BET_UPDATE_ACTION");
            getActivity().registerReceiver(mReceiver, intentFilter);
        }
        // Refreshes the free-bet tab on each resume; when updateFreebet reports true, the win is
        // recomputed from the current ticket amount.
        if (mBasketView.updateFreebet()) {
            updateSendButton(LSAppHelper.getTicket().getAmount());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The isAdded guard matters because both the unregister call and hideKeyboard need the
        // activity.
        if (isAdded()) {
            getActivity().unregisterReceiver(mReceiver);
            hideKeyboard();
        }
        // Dismissing and clearing the dialog here leaves nothing to dismiss when a late request
        // callback calls hideProgress.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Three paths: a logged-in user with a bookmaker account goes on to the bet checks; a
     * logged-out user with saved credentials is logged in silently; anyone else is sent to
     * LoginActivity. A logged-in user without a bookmaker account gets no response.
     */
    @Override
    public void onClick(View v) {
        if (LSUser.getInstance().isLogged()) {
            final LSAccount account = LSUser.getInstance().getBookmakerAccount();
            if (account != null) {
                // The stake is the ticket amount on the free-bet tab; otherwise the typed text is
                // parsed and an empty field counts as 0, so "150" gives 150.0.
                final Float value;
                if (mIsFreeBet) {
                    value = LSAppHelper.getTicket().getAmount();
                } else {
                    value = !TextUtils.isEmpty(mValueEdit.getText().toString()) ? Float.valueOf(mValueEdit.getText().toString()) : 0;
                }
                // The balance check applies only to cash bets. With a balance of 100 and a stake
                // of 150, the no-money dialog at the else branch is shown.
                if (mIsFreeBet || account.getBalance() >= value) {
                    // When the cart knows no min/max, any amount passes. With min 10 and max 5000,
                    // both 10 and 5000 pass because the bounds are inclusive, while 9.5 leads to
                    // the amount alert.
                    BetAmount min_max = mCart.getMinMax(mOutcome.getId());
                    if (min_max == null || (value >= min_max.getMinAmount() && value <= min_max.getMaxAmount())) {
                        final Event event = mOutcome.getParent(Event.class);
                        // A last liveness check right before sending; if the outcome or event is
                        // suspended, nothing is sent and a refresh is posted instead.
                        if (mOutcome != null && mOutcome.isLiveEnabled() && event != null && event.isLiveEnabled()) {
                            FlurryAgent.logEvent("BET_ODINAR");
                            FlurryAgent.logEvent("BET", new HashMap<String, String>() {{
                                put("type", "odinar");
                            }});

                            // The button stays disabled behind a non-cancelable progress dialog
                            // until a callback re-enables it, so one tap produces one request.
                            mSendButton.setEnabled(false);
                            mProgress = new ProgressDialog(getActivity());
                            mProgress.setCancelable(false);
                            mProgress.setMessage(getString(R.string.bet_sending));
                            mProgress.show();
                            if (!mIsFreeBet) {
                                // The cash bet sends the raw text of the amount field as the
                                // amount, with a one-element list holding this outcome's id.
                                mCart.send(BetTypes.Odinar, mValueEdit.getText().toString(), Collections.singletonList(mOutcome.getId()), -1, new LSRequestCallback() {
                                    @Override
                                    public void onError(String error) {
                                        // hideProgress runs before the isAdded check, so the
                                        // dialog is dismissed even when the fragment is no longer
                                        // attached.
                                        hideProgress();
                                        if (isAdded()) {
                                            mSendButton.setEnabled(true);
                                            // Only the cart's no-internet error gets a second
                                            // button: on phones it pops back inclusively to
                                            // "tag_baskettabsfragment" and opens bet history.
                                            // Every other error shows a plain alert.
                                            if (getActivity().getString(R.string.err_no_internet_cart).equals(error)) {
                                                LSDialogHelper.showAlertCenterText(
                                                        getActivity(),
                                                        getString(R.string.bet_failed),
                                                        error,
                                                        new String[]{getString(R.string.close), getString(R.string.view)},
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        },
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (isAdded() && !mIsTablet) {
                                                                    getActivity().getSupportFragmentManager().popBackStack("tag_baskettabsfragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                                    ((MainActivity) getActivity()).openBetHistory();
                                                                }
                                                            }
                                                        });
                                            } else {
                                                LSDialogHelper.showAlertCenterText(
                                                        getActivity(),
                                                        getActivity().getString(R.string.bet_failed),
                                                        error);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onComplete() {
                                        // On success the OK button pops this screen and refreshes
                                        // account info on phones, or calls mListener on tablets.
                                        hideProgress();
                                        if (isAdded()) {
                                            mSendButton.setEnabled(true);
                                            LSDialogHelper.showAlertCenterText(
                                                    getActivity(),
                                                    getActivity().getString(R.string.bet_success),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            if (!mIsTablet) {
                                                                getActivity().getSupportFragmentManager().popBackStack();
                                                                ((MainActivity) getActivity()).updateAccountInformation();
                                                            } else if (mListener != null) {
                                                                mListener.onDismiss();
                                                            }
                                                        }
                                                    });
                                        }
                                        // The outcome is removed from the cart whether or not the
                                        // fragment is still attached, because the bet was
                                        // accepted.
                                        mCart.removeFromCart(mOutcome);
                                    }
                                });
                            } else {
                                // The free-bet path passes the whole ticket and the Outcome
                                // object; the callback reports a list of per-item errors instead
                                // of a single error.
                                mCart.sendLottery(BetTypes.Odinar, LSAppHelper.getTicket(), Collections.singletonList(mOutcome), -1, new LSOrderBatchCallback() {
                                    @Override
                                    public void onComplete(List<Pair<Long, String>> errorItems) {
                                        hideProgress();
                                        // Checks isResumed rather than isAdded. When the screen is
                                        // not resumed, no dialog is shown, but an error-free
                                        // result still removes the outcome from the cart.
                                        if (isResumed()) {
                                            mSendButton.setEnabled(true);
                                            // Only the first error message is shown, even when
                                            // several items failed.
                                            if (!errorItems.isEmpty()) {
                                                LSDialogHelper.showAlertCenterText(
                                                        getActivity(),
                                                        getActivity().getString(R.string.bet_failed),
                                                        errorItems.get(0).getSecond());
                                            } else {
                                                LSDialogHelper.showAlertCenterText(
                                                        getActivity(),
                                                        getActivity().getString(R.string.bet_success),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                if (isAdded()) {
                                                                    if (mIsTablet) {
                                                                        if (mListener != null) {
                                                                            mListener.onDismiss();
                                                                        }
                                                                    } else {
                                                                        getActivity().getSupportFragmentManager().popBackStack();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                mCart.removeFromCart(mOutcome);
                                            }
                                        } else if (errorItems.isEmpty()) {
                                            mCart.removeFromCart(mOutcome);
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                        // Transport failures on the free-bet path only re-enable
                                        // the button and show the message; the outcome stays in
                                        // the cart.
                                        hideProgress();
                                        if (isResumed()) {
                                            mSendButton.setEnabled(true);
                                            LSDialogHelper.showAlertCenterText(
                                                    getActivity(),
                                                    getActivity().getString(R.string.bet_failed),
                                                    error);
                                        }
                                    }
                                });
                            }
                        } else {
                            // A suspended outcome or event triggers a cart refresh through the
                            // handler, which disables the button and shows the not-allowed alert
                            // if the outcome is still not live.
                            mHandler.sendEmptyMessage(MSG_UPDATE_OUTCOME);
                        }

                    } else {
                        // min_max cannot be null here, since a null min_max already passes the
                        // range check.
                        LSDialogHelper.showAlertCenterText(
                                getActivity(),
                                getString(R.string.bet_amount_alert, min_max.getMinAmountString(), min_max.getMaxAmountString()));
                    }
                } else {
                    // The dialog's action fills the field with the balance cut to whole units, for
                    // example 99.75 becomes "99", and moves the cursor to the end; the text
                    // watcher then recomputes the button.
                    Activity activity = getActivity();
                    LSDialogHelper.showNoMoney(activity, mIsTablet, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mValueEdit.setText("" + (long) account.getBalance());
                            mValueEdit.setSelection(mValueEdit.getText().length());
                        }
                    });
                }
            }
        } else if (!LSUser.getInstance().isLogged() && LSAppHelper.canLogin()) {
            // The progress dialog can be cancelled here, unlike the one used when sending. A
            // successful login stores the session and requests lottery, push token and account
            // data, but does not resend the bet; the user taps again.
            mProgress = new ProgressDialog(getActivity());
            mProgress.setMessage(getString(R.string.account_auth));
            mProgress.setIndeterminate(true);
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.setCancelable(true);
            mProgress.show();

            LSApplication.getInstance().getAccountComponent().getAccountService()
                    .login(LSAppHelper.getLogin(), LSAppHelper.getPassword())
                    .subscribe(new Action1<kotlin.Pair<LSUserInfo, LSRefreshInfo>>() {
                                   @Override
                                   public void call(kotlin.Pair<LSUserInfo, LSRefreshInfo> loginInfo) {
                                       LSAppHelper.onSuccessLogin(loginInfo.getFirst(), loginInfo.getSecond());
                                       LSAppHelper.requestLottery(null);
                                       LSAppHelper.updatePushToken(getActivity(), true, null);
                                       LSAppHelper.requestAccount(null);
                                       hideProgress();
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {
                                       // The progress is hidden first; errors after detach are
                                       // ignored, and otherwise LoginErrorHelper handles them and
                                       // may open LoginActivity through the supplied callback.
                                       hideProgress();
                                       if (!isAdded()) {
                                           return;
                                       }
                                       LoginErrorHelper.handleError(throwable, getActivity(), new Function0<Unit>() {
                                           @Override
                                           public Unit invoke() {
                                               startActivity(new Intent(getActivity(), LoginActivity.class));
                                               return null;
                                           }
                                       });
                                   }
                               }
                    );
        } else {
            // Reached when the user is not logged in and LSAppHelper.canLogin is false.
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * Switching to the free-bet tab hides the keyboard and prices the bet from the ticket, with
     * the button enabled only when a ticket exists. Switching back re-evaluates the typed text the
     * same way the text watcher does.
     */
    @Override
    public void onTabClick(boolean isFreeBet) {
        mIsFreeBet = isFreeBet;

        if (isFreeBet) {
            hideKeyboard();
            LotteryTicket ticket = LSAppHelper.getTicket();
            mSendButton.setEnabled(ticket != null);
            if (ticket != null) {
                updateSendButton(ticket.getAmount());
            } else {
                mSendButton.setText(Html.fromHtml(getString(R.string.bet_complete)));
            }
        } else {
            String value = mValueEdit.getText().toString();
            if ("0".equals(value) || TextUtils.isEmpty(value)) {
                mSendButton.setText(Html.fromHtml(getString(R.string.bet_complete)));
                mSendButton.setEnabled(false);
            } else {
                updateSendButton(Float.parseFloat(value));
            }
        }
    }

    /**
     * Can be called any number of times: onPause and every request callback go through it, and
     * after the first call mProgress is null.
     */
    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Uses the cached min/max when present. Otherwise it asks the cart to load them and fills the
     * text on completion, but only if the fragment is still visible; the passed TextView is
     * captured for that later write.
     */
    private void updateMinMaxText(final TextView view) {
        BetAmount betAmount = mCart.getMinMax(mOutcome.getId());
        if (betAmount == null) {
            mCart.requestMinMax(new LSSuccessRequestCallback() {
                @Override
                public void onComplete() {
                    if (isVisible()) {
                        BetAmount betAmount = mCart.getMinMax(mOutcome.getId());
                        if (betAmount != null) {
                            view.setText(getString(R.string.basket_odinar_summa_desc, betAmount.getMinAmountString(), betAmount.getMaxAmountString()));
                            if (mShowFreebet) {
                                mBasketView.setMinMax(getString(R.string.basket_odinar_summa_desc, betAmount.getMinAmountString(), betAmount.getMaxAmountString()));
                            }
                        }
                    }
                }
            });
        } else {
            view.setText(getString(R.string.basket_odinar_summa_desc, betAmount.getMinAmountString(), betAmount.getMaxAmountString()));
            if (mShowFreebet) {
                mBasketView.setMinMax(getString(R.string.basket_odinar_summa_desc, betAmount.getMinAmountString(), betAmount.getMaxAmountString()));
            }
        }
    }

    /**
     * Does nothing unless the fragment is visible, since it reads getView. The user block is
     * hidden when nobody is logged in or there is no bookmaker account.
     */
    private void updateAccountInfo() {
        if (isVisible()) {
            final LSAccount account;
            if (LSUser.getInstance().isLogged()) {
                account = LSUser.getInstance().getBookmakerAccount();
            } else {
                account = null;
            }
            getView().findViewById(R.id.betUserContainer).setVisibility(account != null ? View.VISIBLE : View.GONE);
            if (account != null) {
                ((TextView) getView().findViewById(R.id.betUserInfoView)).setText(getString(R.string.user_number, account.getAccountNumber()));
                ((TextView) getView().findViewById(R.id.betUserBalanceView)).setText(getString(R.string.user_balance, account.getLocalizedBalance()));
            }
        }
    }

    /**
     * Recomputes the possible win for a stake and puts it on the button. The grouped stake text is
     * updated only for cash bets, because on the free-bet tab the amount field is not the stake.
     */
    private void updateSendButton(float value) {
        if (!mIsFreeBet) {
            mFakeView.setText(LSFormatterHelper.formatGroupedValue(value));
        }

        // Coefficient times stake, minus the stake for a free bet. With a stake of 100 at 2.5, a
        // cash bet shows 250 and a free bet shows 150.
        float numberBet = value * Float.valueOf(mOutcome.getValue()) - (!mIsFreeBet ? 0 : value);
        // The raw win and the stake go through getLimitWin before the threshold check and the
        // button text use the result.
        numberBet = LSCartManagerBase.getLimitWin(numberBet, value);
        // Warn when the possible win exceeds one million
        mWarningView.setVisibility(LSCartManagerBase.LS_WIN_SHOW_MSG < numberBet ? View.VISIBLE : View.GONE);
        mSendButton.setText(Html.fromHtml(getString(R.string.bet_complete_fmt, LSFormatterHelper.formatGroupedValue(numberBet))));
        // The button follows the outcome's own liveness, so a suspended outcome keeps it disabled
        // whatever the amount.
        mSendButton.setEnabled(mOutcome.isLiveEnabled());
    }

    /**
     * Uses the amount field's window token, so it needs the view to exist and the fragment to be
     * attached.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mValueEdit.getWindowToken(), 0);
        }
    }

    /**
     * Handles the two message codes. An outcome refresh runs only while resumed: it forces a cart
     * update, repeats the liveness check, redraws time, coefficient and colour, and reprices a
     * non-empty amount; a missing outcome closes the screen. A free-bet refresh mirrors onResume.
     */
    private final DPStaticHandler mStaticHandler = new DPStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_OUTCOME) {
                if (isResumed()) {
                    // The cart is forced to update before the outcome fields are read again below.
                    mCart.forceUpdate(getActivity(), true);
                    if (mOutcome != null) {
                        if (!mOutcome.isLiveEnabled()) {
                            mSendButton.setEnabled(false);
                            new LSDialog.Builder(getActivity()).message(R.string.bet_is_not_allowed).show();
                        }

                        Event event = mOutcome.getParent(Event.class);

                        if (event != null) {
                            String time;
                            if (event.isLive() && !TextUtils.isEmpty(event.getMatchTime())) {
                                time = event.getMatchTime();
                            } else {
                                time = LSTimeZoneUtils.format(mFormat, event.getFinBetDate());
                            }
                            mTimeView.setText(time);
                        }

                        mValueView.setText(mOutcome.getValue());

                        int color;
                        if (mOutcome.getState() == Outcome.UpdateState.Unchanged) {
                            color = android.R.color.black;
                        } else {
                            color = mOutcome.getState() == Outcome.UpdateState.Incremented ? R.color.outcome_inc : R.color.outcome_dec;
                        }
                        mValueView.setTextColor(getResources().getColor(color));

                        // Only typed text is repriced here; an empty field leaves the button as it
                        // was.
                        final String valueString = mValueEdit.getText().toString();
                        if (!TextUtils.isEmpty(valueString)) {
                            updateSendButton(Float.valueOf(valueString));
                        }
                    } else {
                        // With no outcome to show, the screen removes itself from the back stack.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                }
            } else if (msg.what == MSG_UPDATE_FREEBET) {
                // Same refresh as in onResume, so a free-bet broadcast reprices the button from
                // the current ticket amount.
                if (mBasketView.updateFreebet()) {
                    updateSendButton(LSAppHelper.getTicket().getAmount());
                }
            }
        }
    };
}
