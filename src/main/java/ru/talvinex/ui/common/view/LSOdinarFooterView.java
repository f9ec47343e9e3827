/*
 * Drives the footer of a basket screen in which one amount is entered and placed as the same stake
 * on every enabled outcome in the cart. Each edit of the amount field asks the inherited cart for
 * the total stake and possible win, updates a grouped copy of the amount, toggles a large-win
 * warning and the post button, and stores the raw text back into the cart. Pressing the button
 * checks login, the min/max limits loaded from the cart and the account balance, then asks for
 * confirmation and sends all enabled outcomes in one batch request. The batch callbacks fill two
 * failure lists, which handleResult turns into a success or failure dialog before handing the
 * failed outcomes back to the cart.
 */
package ru.talvinex.ui.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSOrderBatchCallback;
import ru.talvinex.api.callback.LSSuccessRequestCallback;
import ru.talvinex.api.model.bet.BetAmount;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.fragment.BasketFragment;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.helper.LSFormatterHelper;
import ru.talvinex.helper.LSPluralsHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.LSDialog;
import ru.talvinex.utils.Pair;

public final class LSOdinarFooterView extends LSFooterView implements TextWatcher, View.OnClickListener {

    /**
     * Compared with the raw field text, so only the exact string "0" counts as zero; it is also
     * shown as the total and the win when the field is cleared.
     */
    private static final String ZERO = "0";
    private final TextView mCommonView;
    private final TextView mPossibleView;
    private final TextView mSummaDescView;
    private final Button mPostBetBtn;
    /**
     * Shows the entered amount in grouped format next to the raw edit field; it is emptied
     * whenever the field is empty or "0".
     */
    private final TextView mFakeView;
    private final EditText mValueEdit;
    private final TextView mWarningView;

    /**
     * Filled by the batch callbacks and read by handleResult; in the per-item path an outcome and
     * its message are added together, so index i of both lists describes the same failed bet.
     */
    private final List<Outcome> mFailedBet = new ArrayList<>();
    private final List<String> mFailedBetMessage = new ArrayList<>();

    private final InputMethodManager mImm;
    /**
     * Set by saveKeyboardState and read by restoreKeyboardState, so the soft keyboard can be
     * reopened on the amount field.
     */
    private boolean mKeyboardShown = false;
    /**
     * Reset to zero before each batch send.
     */
    private int mCurrentBet;

    public LSOdinarFooterView(final Context context, AttributeSet attrs, int defStyleAttr, LSEventType type) {
        super(context, attrs, defStyleAttr, type);

        // The layout must be inflated into this view before any of the findViewById calls below
        // can find the child views.
        inflate(context, R.layout.footer_odinar, this);
        this.mCommonView = (TextView) findViewById(R.id.commonSummaView);
        this.mPossibleView = (TextView) findViewById(R.id.possibleSummaView);
        this.mPostBetBtn = (Button) findViewById(R.id.odinarBtn);
        this.mFakeView = (TextView) findViewById(R.id.summaEditFakeView);
        this.mValueEdit = (EditText) findViewById(R.id.summaEdit);
        this.mSummaDescView = (TextView) findViewById(R.id.summaDescView);
        this.mWarningView = (TextView) findViewById(R.id.warningMillionView);

        mWarningView.setMovementMethod(LinkMovementMethod.getInstance());

        // The listener is attached before setText, so restoring the cart's last value already runs
        // onTextChanged and fills the totals, the grouped copy and the button state; the reverse
        // order would leave them blank until the first edit.
        this.mValueEdit.addTextChangedListener(this);
        this.mValueEdit.setText(mCart.getLastOdinarValue());
        this.mPostBetBtn.setOnClickListener(this);

        this.mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only fetches limits when a user is logged in; otherwise the description keeps its layout
        // text.
        updateMinMaxText();
    }

    public LSOdinarFooterView(Context context, LSEventType type) {
        this(context, null, type);
    }

    public LSOdinarFooterView(final Context context, AttributeSet attrs, LSEventType type) {
        this(context, attrs, 0, type);
    }

    @Override
    public void setControlEnabled(boolean isWorking) {
        mValueEdit.setEnabled(isWorking);
        mPostBetBtn.setEnabled(isWorking);
    }

    @Override
    public void notifyUpdateFooter() {
        // Recomputes the labels from the current text when the cart changes without an edit.
        // Unlike onTextChanged it still computes totals for "0" and only disables posting, and on
        // an empty field it leaves the previous labels as they were.
        String sValue = mValueEdit.getText().toString();
        if (!TextUtils.isEmpty(sValue)) {
            float bet = Float.valueOf(sValue);
            mCommonView.setText(LSFormatterHelper.formatGroupedValue(mCart.getOrdinaryTotalBetForMoney(bet)));
            float posSumma = mCart.getOrdinaryTotalWinForMoney(bet);
            mPossibleView.setText(LSFormatterHelper.formatGroupedValue(posSumma));

            mFakeView.setText(LSFormatterHelper.formatGroupedValue(bet));

            // Example: text "0" shows the totals for a zero stake but leaves postingEnabled false.
            boolean postingEnabled = !ZERO.equals(sValue);
            // warn when the possible win exceeds one million
            if (posSumma > LSCartManagerBase.LS_WIN_SHOW_MSG) {
                mWarningView.setVisibility(VISIBLE);
            } else {
                mWarningView.setVisibility(GONE);
            }
            mPostBetBtn.setEnabled(postingEnabled);
        }
        updateMinMaxText();
    }

    @Override
    public void saveKeyboardState(boolean isShown) {
        // Keeps the flag only when the caller reports the keyboard as shown and the input method
        // manager is active on the amount field itself.
        this.mKeyboardShown = isShown && mImm != null && mImm.isActive(mValueEdit);
    }

    @Override
    public void restoreKeyboardState() {
        if (mImm != null && mKeyboardShown) {
            mValueEdit.requestFocus();
            // Focus is requested first so the forced keyboard opens for the amount field.
            mImm.showSoftInput(mValueEdit, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void setEditMode(boolean mode) {
        // Leaving edit mode re-enables the button only when the field is non-empty.
        mValueEdit.setEnabled(!mode);
        mPostBetBtn.setEnabled(!mode && !TextUtils.isEmpty(mValueEdit.getText().toString()));
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Any non-empty text other than "0" is parsed as a float stake and passed to the cart's
        // total-bet and total-win methods; for "100" all three labels show grouped values derived
        // from 100. Empty or "0" resets both labels to "0", clears the grouped copy and disables
        // the button.
        if (!TextUtils.isEmpty(charSequence) && !ZERO.equals(charSequence.toString())) {
            float bet = Float.valueOf(charSequence.toString());
            mCommonView.setText(LSFormatterHelper.formatGroupedValue(mCart.getOrdinaryTotalBetForMoney(bet)));
            float posSumma = mCart.getOrdinaryTotalWinForMoney(bet);
            mPossibleView.setText(LSFormatterHelper.formatGroupedValue(posSumma));

            mFakeView.setText(LSFormatterHelper.formatGroupedValue(bet));

            boolean postingEnabled = true;
            // warn when the possible win exceeds one million
            if (posSumma > LSCartManagerBase.LS_WIN_SHOW_MSG) {
                mWarningView.setVisibility(VISIBLE);
            } else {
                mWarningView.setVisibility(GONE);
            }
            mPostBetBtn.setEnabled(postingEnabled);
        } else {
            mCommonView.setText(ZERO);
            mPossibleView.setText(ZERO);
            mFakeView.setText("");
            mPostBetBtn.setEnabled(false);
        }
        // The raw text, empty included, is stored on every change; this is the value the
        // constructor restores.
        mCart.setLastOdinarValue(charSequence.toString());
    }

    @Override
    public void afterTextChanged(Editable editable) {}

    /**
     * The cart fetches the limits asynchronously; on completion the first element of the pair
     * supplies the minimum and the second the maximum for the description. A null pair leaves the
     * text unchanged.
     */
    private void updateMinMaxText() {
        if (LSUser.getInstance().isLogged()) {
            this.mCart.requestMinMax(new LSSuccessRequestCallback() {
                @Override
                public void onComplete() {
                    Pair<BetAmount, BetAmount> result = mCart.getMinMax();
                    if (result != null) {
                        mSummaDescView.setText(getResources().getString(R.string.basket_odinar_summa_desc,
                                result.getFirst().getMinAmountString(),
                                result.getSecond().getMaxAmountString()));
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The keyboard is hidden first, whichever branch follows.
        if (mImm != null) {
            mImm.hideSoftInputFromWindow(mValueEdit.getWindowToken(), 0);
        }

        // An empty field only disables the button and stops here.
        if (TextUtils.isEmpty(mValueEdit.getText().toString())) {
            mPostBetBtn.setEnabled(false);
            return;
        }

        // Without a login or a bookmaker account the fragment handler, when set, is asked to show
        // the login screen instead.
        if (LSUser.getInstance().isLogged() && LSUser.getInstance().getBookmakerAccount() != null) {
            final LSAccount account = LSUser.getInstance().getBookmakerAccount();
            final List<Outcome> enabledOutcomes = mCart.getOnlyEnabledCart();

            final Context ctx = getContext();
            // The amount is parsed as a whole number here, while the text watcher parses it as a
            // float.
            int enteredValue = Integer.parseInt(mValueEdit.getText().toString());
            Pair<BetAmount, BetAmount> minmax = mCart.getMinMax();

            // The range check runs only once the limits are loaded; with a null pair it is skipped
            // and the balance check comes next. Example: limits 10 to 5000 and an entry of 5 show
            // the alert with both bounds.
            if (minmax != null && (enteredValue < minmax.getFirst().getMinAmount() || enteredValue > minmax.getSecond().getMaxAmount())) {
                LSDialogHelper.showAlertCenterText(ctx,
                        ctx.getString(R.string.bet_amount_alert,
                                minmax.getFirst().getMinAmountString(),
                                minmax.getSecond().getMaxAmountString()));
            } else if (enabledOutcomes.size() * enteredValue > account.getBalance()) {
                // The balance must cover the stake on every enabled outcome: three outcomes at 200
                // need 600, so a balance of 500 opens the no-money dialog.
                LSDialogHelper.showNoMoney(ctx, LSApplication.getInstance().isTablet(), new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        // Fills the field with the balance truncated to a whole number, e.g. 537.8
                        // becomes "537", with the cursor at the end; the text watcher then
                        // recomputes the totals.
                        mValueEdit.setText((long) account.getBalance() + "");
                        mValueEdit.setSelection(mValueEdit.getText().length());
                    }
                });
            } else {
                // Disabled while the confirmation dialog is open; the cancel handler and both
                // batch callbacks enable it again.
                mPostBetBtn.setEnabled(false);
                View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_odinar, null);
                ((TextView) dialogView.findViewById(R.id.dlgOdinarText)).setText(
                        LSPluralsHelper.getQuantityString(R.array.bet_amount_quantity, enabledOutcomes.size()));
                ((TextView) dialogView.findViewById(R.id.dlgOdinarText2)).setText(R.string.basket_odinar);

                // The dialog cannot be dismissed by back or outside taps, so one of the two
                // handlers always runs and restores or sends.
                new LSDialog.Builder(getContext())
                        .cancelable(false)
                        .view(dialogView)
                        .positiveHandler(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Failure lists and counter are reset before sending so results of
                                // an earlier batch cannot leak into this one.
                                showProgress(getContext().getString(R.string.bet_sending_all));
                                mFailedBet.clear();
                                mFailedBetMessage.clear();
                                mCurrentBet = 0;
                                try {
                                    String betValue = mValueEdit.getText().toString();
                                    FlurryAgent.logEvent("BET_ODINAR_ALL");
                                    // Logs one BET_ODINAR_ALL event plus one odinar BET event per
                                    // enabled outcome, so three outcomes give four events.
                                    for (int i = 0; i < enabledOutcomes.size(); i++) {
                                        FlurryAgent.logEvent("BET", new HashMap<String, String>() {
                                            {
                                                put("type", "odinar");
                                            }
                                        });
                                    }
                                    mCart.sendBatchOdinar(betValue, enabledOutcomes, new LSOrderBatchCallback() {
                                        @Override
                                        public void onError(String message) {
                                            mPostBetBtn.setEnabled(true);
                                            mFailedBet.addAll(enabledOutcomes);
                                            if (!mFailedBetMessage.contains(message)) {
                                                mFailedBetMessage.add(message);
                                            }
                                            handleResult(true);
                                        }

                                        @Override
                                        public void onComplete(List<Pair<Long, String>> errorItems) {
                                            mPostBetBtn.setEnabled(true);
                                            // Each error pairs an outcome id with a message; the
                                            // first enabled outcome with that id is recorded
                                            // together with its message, and ids not among the
                                            // enabled outcomes are ignored. An empty list means
                                            // every bet was accepted.
                                            if (!errorItems.isEmpty()) {
                                                for (Pair<Long, String> error : errorItems) {
                                                    for (Outcome outcome : enabledOutcomes) {
                                                        if (outcome.getId() == error.getFirst().longValue()) {
                                                            mFailedBet.add(outcome);
                                                            mFailedBetMessage.add(error.getSecond());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            handleResult(false);
                                        }
                                    });
                                } catch (NumberFormatException ex) {
                                    // Parsing trouble inside the send restores the button, removes
                                    // the progress indicator and reports an incorrect amount.
                                    mPostBetBtn.setEnabled(true);
                                    hideProgress();
                                    LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.bet_incorrect_summa));
                                }
                            }
                        })
                        .negativeHandler(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling only closes the dialog and re-enables posting;
                                // nothing is sent.
                                dialog.dismiss();
                                mPostBetBtn.setEnabled(true);
                            }
                        })
                        .show();
            }
        } else if (mFragmentHandler != null) {
            mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_LOGIN);
        }
    }

    /**
     * isNetwork is true only from onError. Hides progress, asks the fragment to refresh the
     * profile and the outcomes, shows the result, refreshes the account and then passes the failed
     * outcomes to the cart.
     */
    private void handleResult(boolean isNetwork) {
        hideProgress();
        if (mFragmentHandler != null) {
            mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_UPDATE_PROFILE);
            mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_UPDATE_OUTCOME);
        }
        if (!mFailedBet.isEmpty()) {
            if (isNetwork) {
                // The second button pops the back stack up to and including the
                // "tag_baskettabsfragment" entry and opens the bet history through MainActivity.
                LSDialogHelper.showAlertCenterText(getContext(),
                        getContext().getString(R.string.bet_failed), mFailedBetMessage.get(0),
                        new String[]{
                                getContext().getString(R.string.close),
                                getContext().getString(R.string.view)
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((AppCompatActivity) getContext()).getSupportFragmentManager().popBackStack("tag_baskettabsfragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                ((MainActivity) getContext()).openBetHistory();
                            }
                        });
            } else {
                // Builds one HTML block per failed outcome: bold team names, group title, the ad
                // value for total groups, the block title, then the outcome title and ad value for
                // fora groups or just the title otherwise, and the server message in italics.
                // Example: teams A and B, group "Result" in block "Main", outcome "1", message
                // "Odds changed" yields "A - B", "Result (Main) - 1" and "Odds changed" on
                // separate lines.
                String stringMessage = "";
                for (int i = 0; i < mFailedBet.size(); i++) {
                    // Two line breaks separate consecutive outcomes; none precede the first.
                    if (!TextUtils.isEmpty(stringMessage)) stringMessage += "<br>" + "<br>";
                    Outcome outcome = mFailedBet.get(i);
                    Event event = (Event) outcome.getParent(Event.class);
                    // An outcome without an Event parent contributes only its message line.
                    if (event != null) {
                        stringMessage += "<b>" + event.getTeam1() + "</b> - <b>" + event.getTeam2() + "</b>";
                        Group group = (Group) outcome.getParent(Group.class);
                        if (group != null) {
                            stringMessage += "<br>" + group.getTitle();
                            if (group.isTotal()) {
                                stringMessage += " - " + outcome.getAdValue();
                            }
                            stringMessage += " (" + outcome.getParent(Block.class).getTitle() + ")";
                            if (group.isFora()) {
                                stringMessage += " " + outcome.getTitle() + " - " + outcome.getAdValue();
                            } else {
                                stringMessage += " - " + outcome.getTitle();
                            }
                        }
                    }
                    // Reads the message at the same index as the outcome, relying on both lists
                    // being filled in step by onComplete.
                    stringMessage += "<br>" + "<i>" + mFailedBetMessage.get(i) + "</i>";
                }
                // Html.fromHtml followed by toString drops the tags, so the dialog receives plain
                // text with line breaks instead of bold or italics.
                LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.bet_failed), Html.fromHtml(stringMessage).toString());
            }
        } else {
            LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.bet_success));
            // Clearing the field runs the text watcher, which resets the labels and stores an
            // empty value in the cart.
            mValueEdit.setText("");
        }
        // Account information is refreshed only when the view is hosted directly by MainActivity.
        if (getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).updateAccountInformation();
        }

        // The failed outcomes are handed to the cart before the list is cleared; swapping these
        // two lines would pass an empty list.
        mCart.removeEnabledButLeaveThese(mFailedBet);
        mFailedBet.clear();
    }

    private void handleResult() {
        mCurrentBet++;
        if (mCurrentBet == (mCart.getOnlyEnabledCart()).size()) {
            hideProgress();
            if (mFragmentHandler != null) {
                mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_UPDATE_PROFILE);
                mFragmentHandler.sendEmptyMessage(BasketFragment.MSG_UPDATE_OUTCOME);
            }
            if (!mFailedBet.isEmpty()) {
                if (mFailedBetMessage.size() == 1 && mFailedBetMessage.get(0).equals(getContext().getString(R.string.err_no_internet_cart))) {
                    LSDialogHelper.showAlertCenterText(getContext(),
                            getContext().getString(R.string.bet_failed), mFailedBetMessage.get(0),
                            new String[]{
                                    getContext().getString(R.string.close),
                                    getContext().getString(R.string.view)
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((AppCompatActivity) getContext()).getSupportFragmentManager().popBackStack("tag_baskettabsfragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    ((MainActivity) getContext()).openBetHistory();
                                }
                            });
                } else {
                    for (String m : mFailedBetMessage) {
                        LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.bet_failed), m);
                    }
                }
            } else {
                LSDialogHelper.showAlertCenterText(getContext(), getContext().getString(R.string.bet_success));
                mValueEdit.setText("");
            }
            if (getContext() instanceof MainActivity) {
                ((MainActivity) getContext()).updateAccountInformation();
            }

            mCart.removeEnabledButLeaveThese(mFailedBet);
            mFailedBet.clear();
        }
    }
}
