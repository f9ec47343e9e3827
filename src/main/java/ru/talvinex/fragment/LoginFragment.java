/*
 * Shows a login form, sends the typed credentials through AccountService, and on success stores
 * the session, the login, the password and the save-password choice before requesting the account.
 * LSAppHelper reports that account request back through onComplete or onError. Those two close the
 * host activity with RESULT_OK or, in dialog mode, post events over EventBus. onCreate reads the
 * dialog flag, onCreateView binds the views, and onActivityCreated wires listeners and fills the
 * fields, so it relies on the views bound before it. mProgress, mIsCancelled and mIsPaused are
 * shared between the login flow, the restore-password flow and the lifecycle callbacks.
 */
package ru.talvinex.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jakewharton.rxbinding.widget.RxTextView;

import kotlin.Pair;
import kotlin.Unit;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.callback.LSRequestCallback;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.event.TabletDialogHideEvent;
import ru.talvinex.event.UpdateAccountEvent;
import ru.talvinex.helper.LoginErrorHelper;
import ru.talvinex.network.account.AccountService;
import ru.talvinex.ui.RegistrationActivity;
import ru.talvinex.utils.LSDialog;

import rx.functions.Action1;

public class LoginFragment extends Fragment implements TextWatcher, LSRequestCallback {

    /**
     * Bundle keys for saving the typed login, password and save-password checkbox across
     * recreation in onSaveInstanceState.
     */
    private static final String VAL_LOGIN = "val_login";
    private static final String VAL_PASSWORD = "val_password";
    private static final String VAL_SAVE_PWD = "val_save_pwd";

    /**
     * Argument read in onCreate; when true, onComplete and onError post events instead of
     * finishing the activity.
     */
    public static final String ARG_IS_DIALOG = "arg_is_dialog";

    /**
     * Read as a boolean extra from the host activity's intent, not from the fragment arguments.
     */
    public static final String ARG_AUTO_LOGIN = "arg_auto_login";

    private final AccountService mService = LSApplication.getInstance().getAccountComponent().getAccountService();

    private EditText mLoginView;

    private EditText mPasswordView;

    private Button mLoginBtn;

    private CheckBox mSavePasswordBtn;

    private ProgressDialog mProgress;

    /**
     * Set in onPause and cleared in onResume; the failure handler skips the error UI while it is
     * true.
     */
    private boolean mIsPaused;

    /**
     * Set when the user cancels a progress dialog and reset at the start of each login, so a login
     * reply that arrives after a cancel is dropped.
     */
    private boolean mIsCancelled;

    private boolean mIsDialog;

    private final Action1<Throwable> fail = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            hideProgress();
            if (!mIsPaused) {
                // Keeps the typed login even on failure, so onActivityCreated can prefill it next
                // time.
                LSAppHelper.setLogin(mLoginView.getText().toString());
                LoginErrorHelper.handleError(throwable, getActivity(), null);
            }
        }
    };

    private final Action1<Pair<LSUserInfo, LSRefreshInfo>> success = new Action1<Pair<LSUserInfo, LSRefreshInfo>>() {
        @Override
        public void call(Pair<LSUserInfo, LSRefreshInfo> p) {
            // Ignores the reply if the user cancelled the progress dialog or the fragment is no
            // longer attached to an activity.
            if (mIsCancelled || !isAdded()) return;
            LSAppHelper.onSuccessLogin(p.getFirst(), p.getSecond());
            LSAppHelper.setLogin(mLoginView.getText().toString());
            LSAppHelper.setPassword(mPasswordView.getText().toString());
            LSAppHelper.setIsSavePassword(mSavePasswordBtn.isChecked());
            LSAppHelper.updatePushToken(getActivity(), true, null);
            // Passes this fragment as the callback, so the flow continues in onComplete or
            // onError.
            LSAppHelper.requestAccount(LoginFragment.this);
            LSAppHelper.requestLottery(null);
        }
    };

    /**
     * Factory that stores the dialog flag in the arguments, so it is read again in onCreate after
     * the system recreates the fragment.
     */
    public static LoginFragment newInstance(boolean isDialog) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_DIALOG, isDialog);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to false, the full-screen activity mode, when the argument is missing.
            mIsDialog = args.getBoolean(ARG_IS_DIALOG, false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_login, container, false);
        if (view != null) {
            mLoginBtn = (Button) view.findViewById(R.id.loginBtn);
            mLoginView = (EditText) view.findViewById(R.id.loginTextEdit);
            mPasswordView = (EditText) view.findViewById(R.id.passwordTextEdit);
            mSavePasswordBtn = (CheckBox) view.findViewById(R.id.savePasswordBtn);
            CheckBox passwordShowBtn = (CheckBox) view.findViewById(R.id.passwordShowBtn);
            passwordShowBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Switches the password field between two input types depending on whether the
                    // show-password box is checked.
                    mPasswordView.setInputType(isChecked ? 0x00000091 : 0x00000081);
                    // Keeps the cursor at the end of the text after the input type changes.
                    mPasswordView.setSelection(mPasswordView.getText().length());
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        View rootView = getView();
        if (rootView != null) {
            final TextView forgotPasswordView = (TextView) rootView.findViewById(R.id.loginForgotPassword);
            forgotPasswordView.setText(Html.fromHtml(getString(R.string.login_forgot_password)));
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    // Builds a dialog with an email field and sends a change-password request for
                    // the entered address.
                    View v = LayoutInflater.from(getContext()).inflate(R.layout.view_restore_password, null);
                    final EditText editText = (EditText) v.findViewById(R.id.restore_email);
                    final Context context = getActivity();
                    AlertDialog dialog = new LSDialog.Builder(context)
                            .title(R.string.change_password_alert_title)
                            .view(v)
                            .buttons(new int[]{android.R.string.ok, R.string.cancel})
                            .positiveHandler(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(@NonNull DialogInterface dialog, int which) {
                                    // Reuses the mProgress field, so hideProgress and onPause also
                                    // dismiss this dialog.
                                    mProgress = new ProgressDialog(context);
                                    mProgress.setMessage(getString(R.string.change_password_alert_title));
                                    mProgress.setIndeterminate(true);
                                    mProgress.setCanceledOnTouchOutside(false);
                                    mProgress.setCancelable(true);
                                    mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            // Sets the same mIsCancelled flag that the login flow
                                            // uses.
                                            mIsCancelled = true;
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    mProgress.show();
                                    mService.changePassword(editText.getText().toString())
                                            .subscribe(new Action1<Unit>() {
                                                @Override
                                                public void call(Unit unit) {
                                                    hideProgress();
                                                    // The progress dialog is hidden first; the result
                                                    // dialog is shown only if the fragment is still
                                                    // attached.
                                                    if (!isAdded()) return;
                                                    new LSDialog.Builder(getActivity()).message(R.string.change_password_success).show();
                                                }
                                            }, new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    hideProgress();
                                                    if (!isAdded()) return;
                                                    // Shows the error's own message only when it equals
                                                    // the no-internet string; any other message is
                                                    // replaced by the generic change-password failure
                                                    // text.
                                                    new LSDialog.Builder(getActivity()).message(getString(R.string.err_no_internet).equals(throwable.getMessage()) ? throwable.getMessage() : getString(R.string.change_password_fail)).show();
                                                }
                                            });
                                }
                            })
                            .show();
                    // Lets the dialog's container take focus so the email field does not start out
                    // focused.
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    editText.clearFocus();

                    // The dialog has already been shown at this point, which is when its buttons
                    // exist; OK stays disabled until the email field holds at least one character.
                    final Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnOk.setEnabled(false);
                    RxTextView.textChanges(editText).subscribe(new Action1<CharSequence>() {
                        @Override
                        public void call(CharSequence charSequence) {
                            btnOk.setEnabled(!TextUtils.isEmpty(charSequence));
                        }
                    });
                }
            });

            View loginBtn = rootView.findViewById(R.id.loginBtn);
            loginBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    onLoginClick(v);
                }
            });

            final TextView tv = (TextView) rootView.findViewById(R.id.tvRegistration);
            tv.setText(Html.fromHtml("<u>" + getString(R.string.login_registration) + "</u>"));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    startActivity(new Intent(activity, RegistrationActivity.class));
                }
            });
        }

        // Initial checkbox state; both branches below set it again.
        mSavePasswordBtn.setChecked(!TextUtils.isEmpty(LSAppHelper.getPassword()));

        // Listeners are attached before the fields are filled, so setText calls onTextChanged and
        // the login button's enabled state matches the prefilled text.
        mLoginView.addTextChangedListener(this);
        mPasswordView.addTextChangedListener(this);
        // After recreation, the values the user typed win over the stored ones.
        if (savedInstanceState != null) {
            mLoginView.setText(savedInstanceState.getString(VAL_LOGIN, null));
            mPasswordView.setText(savedInstanceState.getString(VAL_PASSWORD, null));
            mSavePasswordBtn.setChecked(savedInstanceState.getBoolean(VAL_SAVE_PWD, false));
        } else {
            mLoginView.setText(LSAppHelper.getLogin());
            if (LSAppHelper.isSavePassword()) {
                // The stored password is prefilled only if the user chose to save it.
                mPasswordView.setText(LSAppHelper.getPassword());
            }
            mSavePasswordBtn.setChecked(LSAppHelper.isSavePassword());
        }

        // Auto-login happens only when the intent asks for it, LSAppHelper.canLogin() allows it
        // and both a stored login and a stored password are non-empty.
        boolean loginValid = false;
        Intent intent = activity.getIntent();
        if (intent != null) {
            loginValid = intent.getBooleanExtra(ARG_AUTO_LOGIN, false);
        }
        if (loginValid) {
            loginValid &= LSAppHelper.canLogin();
        }
        if (loginValid && (!TextUtils.isEmpty(LSAppHelper.getLogin()) && !TextUtils.isEmpty(LSAppHelper.getPassword()))) {
            // Sends whatever the fields now hold, which came from the stored values unless saved
            // state replaced them; the null view marks the attempt as automatic.
            onLoginClick(null);
        }

        // Default result, so leaving without a successful login reports a cancel; onComplete and
        // onError replace it with RESULT_OK.
        activity.setResult(Activity.RESULT_CANCELED);
    }

    /**
     * Marks the app active and allows error dialogs again.
     */
    @Override
    public void onResume() {
        super.onResume();
        LSAppHelper.setActivate(true);
        mIsPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsPaused = true;
        LSAppHelper.setActivate(false);
        // Hides the soft keyboard using the token of whichever field has focus, or the password
        // field's token otherwise.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mLoginView.hasFocus() ? mLoginView.getWindowToken() : mPasswordView.getWindowToken(), 0);
        }
        // The pending request keeps running; only its progress dialog is closed.
        hideProgress();
    }

    private void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            // dismiss, not cancel: only the user's cancel sets mIsCancelled and drops the reply.
            mProgress.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the field contents, including the typed password, into the instance state bundle.
        outState.putString(VAL_LOGIN, mLoginView.getText().toString());
        outState.putString(VAL_PASSWORD, mPasswordView.getText().toString());
        outState.putBoolean(VAL_SAVE_PWD, mSavePasswordBtn.isChecked());
    }

    /**
     * Called by the login button with its view, or with null for auto-login.
     */
    public void onLoginClick(View v) {
        // Passes whether the view is null as the event's second argument, so taps and auto-logins
        // differ in that flag.
        FlurryAgent.logEvent("LOGIN", v == null);
        // Clears any earlier cancel so this attempt's reply is not dropped.
        mIsCancelled = false;
        mProgress = new ProgressDialog(getActivity());
        mProgress.setMessage(getString(R.string.account_auth));
        mProgress.setIndeterminate(true);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mIsCancelled = true;
                dialogInterface.dismiss();
            }
        });
        mProgress.show();
        // The reply goes to success or fail; cancelling the progress dialog does not stop the
        // request, it only makes success ignore the reply.
        mService.login(mLoginView.getText().toString(), mPasswordView.getText().toString()).subscribe(success, fail);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // do nothing
    }

    @Override
    public void onTextChanged(@NonNull CharSequence charSequence, int i, int i1, int i2) {
        // Enables login only when both fields are non-empty; for example, login "a" with an empty
        // password keeps the button disabled.
        mLoginBtn.setEnabled(!TextUtils.isEmpty(mLoginView.getText().toString()) && !TextUtils.isEmpty(mPasswordView.getText().toString()));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // do nothing
    }

    /**
     * Account request callback. In activity mode it returns RESULT_OK and closes the activity. In
     * dialog mode it posts an account update and an event to hide the tablet dialog.
     */
    @Override
    public void onComplete() {
        if (!mIsDialog) {
            if (!isAdded()) return;
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            EventBus.getDefault().post(new UpdateAccountEvent());
            EventBus.getDefault().post(new TabletDialogHideEvent());
        }
    }

    /**
     * Handles an account request failure the same way as onComplete; the error text is not used.
     */
    @Override
    public void onError(String error) {
        if (!mIsDialog) {
            if (!isAdded()) return;
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        } else {
            EventBus.getDefault().post(new UpdateAccountEvent());
            EventBus.getDefault().post(new TabletDialogHideEvent());
        }
    }
}
