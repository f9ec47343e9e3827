/*
 * Shows a screen for adding money to the user's bookmaker account. On first display it requests
 * the available payment methods, appends the current login's saved templates after a null
 * separator, and opens a chooser. A selection set through setSelectedBankingInfo is loaded into
 * the amount and number fields in onResume. The send button posts the amount, method name and
 * cleaned number, then either shows an SMS instruction with the returned payment ID or opens the
 * returned URL, and can save the entry as a template. mBankingInfo, mSelectedInfo and mShownInfo
 * are kept while only the view is rebuilt, so a loaded list is reused instead of requested again.
 */
package ru.talvinex.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.BaseCallback;
import ru.talvinex.api.callback.LSBankingInfoCallback;
import ru.talvinex.api.model.banking.BankingInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.tablet.dialog.TabletWebDialogFragment;
import ru.talvinex.ui.common.view.LSMaskedEditText;
import ru.talvinex.ui.webview.WebViewFragment;
import ru.talvinex.utils.LSDialog;

/**
 * Listens to its own clicks and to text changes in both input fields, so the send button state
 * follows every edit.
 */
public class AccountAddMoneyFragment extends Fragment implements View.OnClickListener, TextWatcher {

    public static final String TAG = AccountAddMoneyFragment.class.getSimpleName();
    private ProgressBar mProgress;
    private EditText mAmountEdit;
    private LSMaskedEditText mNumberEdit;
    private TextView mBankingType;
    private ImageView mBankingImage;
    private Button mSendBtn;
    private CheckBox mSaveTemplate;

    /**
     * Payment methods, followed by a null separator and the saved templates when any exist; null
     * until the first request succeeds.
     */
    private ArrayList<BankingInfo> mBankingInfo;
    /**
     * The entry being paid with; null until one is set and again after its template is deleted.
     */
    private BankingInfo mSelectedInfo;
    // The selection whose amount and number were last loaded into the fields.
    private BankingInfo mShownInfo;
    /**
     * Blocking spinner shown while a payment request runs; null whenever none is showing.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_add_money, container, false);
        if(null != view) {
            mProgress = (ProgressBar) view.findViewById(R.id.addMoneyProgress);
            mAmountEdit = (EditText) view.findViewById(R.id.addMoneyAmountEdit);
            mNumberEdit = (LSMaskedEditText) view.findViewById(R.id.addMoneyNumberEdit);
            mBankingType = (TextView) view.findViewById(R.id.addMoneyTypeView);
            mBankingImage = (ImageView) view.findViewById(R.id.addMoneyBankingImage);
            mSendBtn = (Button) view.findViewById(R.id.addMoneyBtn);
            mSaveTemplate = (CheckBox) view.findViewById(R.id.addMoneySaveTemplate);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host is an AppCompatActivity, since the cast fails otherwise.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.add_money));

            // Phones get an up arrow; on tablets it is hidden.
            if (!LSApplication.getInstance().isTablet()) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        }

        mBankingType.setOnClickListener(this);
        mSendBtn.setOnClickListener(this);

        // When only the view is rebuilt, the list is still in the field, so the loaded methods are
        // shown again rather than requested.
        if (mBankingInfo == null) {
            getBanking();
        } else {
            updateInterface();
        }

        // Watchers are attached here, before onResume, so its setText calls also recompute the
        // send button state.
        mAmountEdit.addTextChangedListener(this);
        mNumberEdit.addTextChangedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mSelectedInfo) {
            // A new selection is loaded here, after the view's saved text was put back, so text
            // typed for the shown selection is kept.
            if (mSelectedInfo != mShownInfo) {
                mAmountEdit.setText(mSelectedInfo.getAmount());
                mNumberEdit.setText(mSelectedInfo.getPhoneNumber());
                mShownInfo = mSelectedInfo;
            }
            updateInterface();
        } else if (null != mBankingInfo && !mBankingInfo.isEmpty()) {
            // With methods loaded but nothing selected, the screen closes itself by popping the
            // back stack; on the first resume the list is still null because loading is
            // asynchronous, so the screen stays.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so a spinner left by a pending payment request is dismissed; the
        // callback's later hideProgress then finds nothing to dismiss.
        hideKeyboard();
        hideProgress();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_money, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The info item needs a selection because its handler reads the selection's name and URL.
        boolean hasInfo = mSelectedInfo != null;

        MenuItem item = menu.findItem(R.id.menu_add_money_info);
        if (item != null) {
            item.setVisible(hasInfo);
        }

        MenuItem itemDel = menu.findItem(R.id.menu_add_money_delete);
        if (itemDel != null) {
            // Delete is offered only when the selection is a saved template, that is, it comes
            // after the null separator.
            int separator = hasInfo ? mBankingInfo.indexOf(null) : -1;
            // For [A, B, null, T1] the separator is at index 2, so only T1 at index 3 shows
            // delete; with no templates indexOf(null) is -1 and delete stays hidden.
            itemDel.setVisible(separator >= 0 && mBankingInfo.indexOf(mSelectedInfo) > separator);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_add_money_delete:
                // The template is removed from storage first, then from the in-memory list.
                LSAppHelper.changeBankingTemplate(LSAppHelper.getLogin(), mSelectedInfo, true);
                mBankingInfo.remove(mSelectedInfo);
                // If the deleted template was the last one, the list now ends with the separator,
                // which is dropped; for example [A, B, null, T1] becomes [A, B, null] and then [A,
                // B].
                if (mBankingInfo.get(mBankingInfo.size() - 1) == null) {
                    mBankingInfo.remove(mBankingInfo.size() - 1);
                }
                // Clearing the selection and reopening the chooser makes the user pick again.
                mSelectedInfo = null;
                showCashTypeChoice();
                return true;

            case R.id.menu_add_money_info:
                String title = mSelectedInfo.getLocalizedName();
                String url = mSelectedInfo.getInfoUrl();

                // Phones show the info page as a full-screen fragment on the back stack; tablets
                // show it in a dialog.
                if (!LSApplication.getInstance().isTablet()) {
                    Fragment fragment = WebViewFragment.newInstance(url, null, title, true, null);
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .replace(!LSApplication.getInstance().isTablet() ? R.id.mainContainer : R.id.main_content_container,
                                    fragment)
                            .addToBackStack(null)
                            .commit();
                } else {
                    TabletWebDialogFragment.showInstance(getFragmentManager(), title, url);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(@NonNull View v) {
        if (v.getId() == R.id.addMoneyTypeView) {
            showCashTypeChoice();
        } else if (R.id.addMoneyBtn == v.getId()) {
            // The keyboard is hidden and the spinner shown before the login check, and both
            // request callbacks begin with hideProgress.
            hideKeyboard();
            showProgress();
            // The request needs a logged-in user with a bookmaker account; otherwise an
            // auth-expired broadcast is sent instead.
            if (LSUser.getInstance().isLogged() && LSUser.getInstance().getBookmakerAccount() != null) {
                // Card payments send no number; other methods send the number with mask characters
                // stripped by getNumber.
                LSAppHelper.requestAddFunds(mSelectedInfo.isBankingCard() ? null : getNumber(),
                        mSelectedInfo.getName(),
                        mAmountEdit.getText().toString(),
                        new BaseCallback() {
                            @Override
                            public void onError(VolleyError error) {
                                hideProgress();
                                // Callbacks may arrive after the fragment is detached, so isAdded
                                // guards every use of resources and the activity.
                                if (isAdded()) {
                                    String errorString = getString(R.string.err_unknown);
                                    // A StatusDescription header from the server takes priority
                                    // over the no-connection message; the header is URL-decoded as
                                    // UTF-8, and if decoding fails the unknown-error text is kept.
                                    if (null != error
                                            && null != error.networkResponse
                                            && error.networkResponse.headers.containsKey("StatusDescription")) {
                                        try {
                                            errorString = URLDecoder.decode(error.networkResponse.headers.get("StatusDescription"), "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (error instanceof NoConnectionError) {
                                        errorString = getString(R.string.err_no_internet);
                                    }
                                    new LSDialog.Builder(getActivity())
                                            .title(R.string.error)
                                            .message(errorString)
                                            .center(true).show();
                                }
                            }

                            @Override
                            public void onComplete(JSONObject jsonObject) {
                                hideProgress();
                                if (isAdded()) {
                                    // The response Type selects the outcome: PaymentID shows an
                                    // SMS instruction, NavigateURL opens the URL with an
                                    // ACTION_VIEW intent, and any other type only hides the
                                    // spinner.
                                    String type = jsonObject.optString("Type");
                                    if ("PaymentID".equals(type)) {
                                        // Saving a template stores both the amount and the number
                                        // as typed, mask characters included, on the selected
                                        // entry before persisting it.
                                        if (mSaveTemplate.isChecked()) {
                                            mSelectedInfo.setAmount(mAmountEdit.getText().toString());
                                            mSelectedInfo.setPhoneNumber(mNumberEdit.getText().toString());
                                            LSAppHelper.changeBankingTemplate(LSAppHelper.getLogin(), mSelectedInfo, false);
                                        }
                                        String id = jsonObject.optString("PaymentID");
                                        String message;
                                        // Four operators get their own instruction with the
                                        // payment ID filled in; any other method gets a generic
                                        // text with no ID.
                                        if (BankingInfo.Banking.BEELINE == mSelectedInfo.getBanking()) {
                                            message = getString(R.string.add_money_sms_beeline_instruction, id);
                                        } else if (BankingInfo.Banking.MEGAFON == mSelectedInfo.getBanking()) {
                                            message = getString(R.string.add_money_sms_megafon_instruction, id);
                                        } else if (BankingInfo.Banking.MTS == mSelectedInfo.getBanking()) {
                                            message = getString(R.string.add_money_sms_mts_instruction, id);
                                        } else if (BankingInfo.Banking.QIWI == mSelectedInfo.getBanking()) {
                                            message = getString(R.string.add_money_sms_qiwi_instruction, id);
                                        } else {
                                            message = getString(R.string.add_money_sms_instruction);
                                        }
                                        new LSDialog.Builder(getActivity())
                                                .message(message)
                                                .positiveHandler(new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                                                        // The back stack is popped only if this screen is
                                                        // still visible when the dialog is confirmed.
                                                        if (isVisible()) {
                                                            getActivity().getSupportFragmentManager().popBackStack();
                                                        }
                                                    }
                                                })
                                                .center(true)
                                                .show();
                                    } else if ("NavigateURL".equals(type)) {
                                        // Only the amount is saved on this path; the entry's
                                        // stored number is left unchanged.
                                        if (mSaveTemplate.isChecked()) {
                                            mSelectedInfo.setAmount(mAmountEdit.getText().toString());
                                            LSAppHelper.changeBankingTemplate(LSAppHelper.getLogin(), mSelectedInfo, false);
                                        }
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(jsonObject.optString("NavigateURL")));
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
            } else {
                getActivity().sendBroadcast(new Intent("ru.talvinex.mainactivity.auth.expired"));
            }
        }
    }

    /**
     * Opens the chooser with the whole list and the current selection, replacing the main
     * container on the back stack; commitAllowingStateLoss lets this run from an asynchronous
     * callback even after the activity state was saved.
     */
    private void showCashTypeChoice() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        Fragment fragment = SelectBankingFragment.newInstance(mBankingInfo, mSelectedInfo);
        manager.beginTransaction()
                .replace(!LSApplication.getInstance().isTablet() ? R.id.mainContainer : R.id.main_content_container,
                        fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
        // Send is enabled only with a selection and a non-empty amount, plus a non-empty number
        // unless the method is a banking card; updateInterface repeats the same rule.
        mSendBtn.setEnabled(mSelectedInfo != null && !TextUtils.isEmpty(mAmountEdit.getText().toString())
                && (mSelectedInfo.isBankingCard()
                || !TextUtils.isEmpty(mNumberEdit.getText().toString())));
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Hides the keyboard for whichever input field has focus; if neither has focus, nothing
     * happens.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            if (mAmountEdit.hasFocus()) {
                imm.hideSoftInputFromWindow(mAmountEdit.getWindowToken(), 0);
            } else if (mNumberEdit.hasFocus()) {
                imm.hideSoftInputFromWindow(mNumberEdit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Shows the inline progress bar and requests methods; on error only the bar is hidden, leaving
     * the screen with no selection and no retry.
     */
    private void getBanking() {
        mProgress.setVisibility(View.VISIBLE);
        if (LSUser.getInstance().isLogged() && LSUser.getInstance().getBookmakerAccount() != null) {
            LSAppHelper.requestAddFundsMethods(new LSBankingInfoCallback() {
                @Override
                public void onError(String error) {
                    if (isAdded()) {
                        mProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onComplete(List<BankingInfo> bankingInfos) {
                    if (isAdded()) {
                        if (null != bankingInfos && !bankingInfos.isEmpty()) {
                            // Copies the result, then appends a null separator and the templates
                            // only if any exist; for example methods [A, B] and template T1 give
                            // [A, B, null, T1].
                            mBankingInfo = new ArrayList<>(bankingInfos);
                            List<BankingInfo> templates = LSAppHelper.getBankingTemplates(LSAppHelper.getLogin());
                            if(!templates.isEmpty()) {
                                mBankingInfo.add(null);
                                mBankingInfo.addAll(templates);
                            }
                            // The interface is refreshed before the chooser opens, and the chooser
                            // then replaces this screen in the container.
                            updateInterface();
                            showCashTypeChoice();
                        } else {
                            // An empty or null result offers retry, which repeats the whole
                            // request, or cancel, which closes this screen.
                            new LSDialog.Builder(getActivity())
                                    .message(R.string.add_money_no_cash_types)
                                    .buttons(new int[] {R.string.retry, R.string.cancel})
                                    .positiveHandler(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(@NonNull DialogInterface dialog, int which) {
                                            getBanking();
                                        }
                                    })
                                    .negativeHandler(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            getActivity().getSupportFragmentManager().popBackStack();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });
        } else {
            getActivity().sendBroadcast(new Intent("ru.talvinex.mainactivity.auth.expired"));
        }
    }

    /**
     * Syncs the views with mSelectedInfo and needs an attached activity; with no selection it only
     * hides the progress bar and the form container and rebuilds the menu.
     */
    private void updateInterface() {
        Activity activity = getActivity();
        mProgress.setVisibility(View.GONE);
        activity.findViewById(R.id.addMoneyContainer).setVisibility(mSelectedInfo != null ? View.VISIBLE : View.GONE);
        // Rebuilding the menu reruns onPrepareOptionsMenu, so the info and delete items follow the
        // selection.
        activity.invalidateOptionsMenu();
        if (null != mSelectedInfo) {
            mBankingType.setText(mSelectedInfo.getLocalizedName());
            mBankingImage.setVisibility(View.VISIBLE);
            mBankingImage.setBackgroundResource(mSelectedInfo.getImageResource());
            // An entry with a stored amount, such as a saved template, labels the button as retry
            // and the checkbox as changing the template; otherwise they read as a first send and a
            // new save.
            mSendBtn.setText(TextUtils.isEmpty(mSelectedInfo.getAmount()) ? R.string.add_money_complete : R.string.retry);
            mSendBtn.setEnabled(mSelectedInfo != null && !TextUtils.isEmpty(mAmountEdit.getText().toString())
                    && (mSelectedInfo.isBankingCard()
                    || !TextUtils.isEmpty(mNumberEdit.getText().toString())));
            mSaveTemplate.setText(TextUtils.isEmpty(mSelectedInfo.getAmount()) ? R.string.add_money_save_template : R.string.add_money_change_template);
            // Card payments hide the number field and its divider, matching the send rule that
            // ignores the number for cards.
            activity.findViewById(R.id.addMoneyNumberContainer).setVisibility(
                    mSelectedInfo.isBankingCard() ? View.GONE : View.VISIBLE);
            activity.findViewById(R.id.addMoneyNumberDivider).setVisibility(
                    mSelectedInfo.isBankingCard() ? View.GONE : View.VISIBLE);
        }
    }

    private void showProgress() {
        // A new dialog is made for each request; it cannot be cancelled by the user, so it stays
        // until hideProgress runs.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    private void hideProgress() {
        // Does nothing when no dialog is showing, so the callbacks and onPause may call it in any
        // order.
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Removes only the characters ( ) _ and -, so text such as (912)345-67-89 becomes 9123456789;
     * other characters such as spaces or + are kept.
     */
    private String getNumber() {
        return mNumberEdit.getText().toString()
                .replace("(", "")
                .replace(")", "")
                .replace("_", "")
                .replace("-", "");
    }

    /**
     * Only stores the selection; the next onResume loads the entry's amount and number if it
     * differs from mShownInfo, then refreshes the view.
     */
    public void setSelectedBankingInfo(BankingInfo aInfo) {
        mSelectedInfo = aInfo;
    }
}
