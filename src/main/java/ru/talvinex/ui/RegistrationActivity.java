/*
 * Collects a new account's personal data, contact details, password, secret question and currency
 * on one scrolling form, checks each field against regular expressions, and sends the result as a
 * JSON object to the account service. The country and phone-country pickers stay disabled until
 * the country list arrives asynchronously. Until then the lookups fall back to fixed defaults: the
 * "RU" country and a ten-digit phone pattern. The selected country codes and the currency code are
 * kept as view tags, and those tags are what validation and the request body read. Pressing the
 * register button runs every check and builds one HTML error text that is shown in a dialog; only
 * when nothing fails does it build and submit the request. The server reply swaps the form for a
 * success panel, but only while the activity is resumed.
 */
package ru.talvinex.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.RegistrationCountryAdapter;
import ru.talvinex.api.callback.LSCountriesCallback;
import ru.talvinex.api.model.info.InfoCountry;
import ru.talvinex.api.model.info.InfoCurrency;
import ru.talvinex.controller.configaration.data.ContentUrl;
import ru.talvinex.controller.statistic.AppsFlyerStatistic;
import ru.talvinex.fragment.DatePickerFragment;
import ru.talvinex.helper.LSCountryCodesHelper;
import ru.talvinex.helper.LSDialogHelper;
import ru.talvinex.utils.LSDialog;

import rx.functions.Action1;

public class RegistrationActivity extends AppCompatActivity implements View.OnClickListener,
        DatePickerFragment.DatePickerListener, CompoundButton.OnCheckedChangeListener {

    private static final String TEMPLATE_EMAIL = "^\\w+([-_+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";

    /**
     * Any 6 to 32 characters, so "abc12" (5) fails and "abc123" passes; the anchors force a
     * whole-string match even though checkField uses find().
     */
    private static final String TEMPLATE_PWD = "^.{6,32}$";

    /**
     * Shared pattern for names, city, custom question and answer: one or more Latin letters,
     * letters from the escaped ranges, digits, underscore, space or hyphen. Because of the '+', an
     * empty field always fails.
     */
    private static final String TEMPLATE = "^[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401_0-9 \\-]+$";

    /**
     * Human-readable birthday shown on the form in the device locale, e.g. "05 March 1990" in an
     * English locale.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    /**
     * Wire format for the BirthDate field; Locale.US keeps the digits ASCII whatever the device
     * locale, and ".000" and "Z" are literal text.
     */
    private static final DateFormat FORMAT_BIRTHDAY = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'", Locale.US);

    /**
     * The two defaults below are the initial tag values, and they are also the only codes that the
     * fallback branches of currencyByAlpha and nameByAlpha recognise.
     */
    private static final String DEFAULT_CURRENCY = "RUR";

    private static final String DEFAULT_COUNTRY = "RU";

    /**
     * Ten density-independent pixels converted to pixels once, at class load, through the
     * application instance; it is reapplied after every background swap because a new background
     * drawable can replace the view's padding.
     */
    private static final int PADDING = (int) (10F * LSApplication.getInstance().getResources().getDisplayMetrics().density);

    /**
     * Set by onPause and onResume and read by both registration callbacks, which skip all UI work
     * while it is false.
     */
    private final AtomicBoolean mIsResumed = new AtomicBoolean(false);

    /**
     * Created only in completeRegistration and set to null whenever it is dismissed, so later
     * checks see there is nothing left to close.
     */
    private ProgressDialog mProgressDialog;

    private EditText mLastNameEdit;

    private EditText mNameEdit;

    private EditText mMiddleNameEdit;

    private EditText mRegCityEdit;

    private EditText mRegMobilePhoneEdit;

    private View mRegMobileContainer;

    private EditText mRegEmailEdit;

    private EditText mRegPwdEdit;

    private EditText mRegPwdRepeatEdit;

    private EditText mRegAnswerEdit;

    private View mRegCountryContainer;

    private ImageView mRegCountryImage;

    private CheckBox mMr;

    private CheckBox mMs;

    private CheckBox mRegApproval;

    private ImageView mRegMobileImage;

    private TextView mRegMobilePrefix;

    private TextView mBirthdayView;

    private TextView mRegBirthdayError;

    private EditText mQuestionView;

    private TextView mRegCountryView;

    private TextView mRegCurrencyView;

    private Button mSelectQuestionView;

    private String[] mQuestions;

    /**
     * Index into mQuestions. It starts at 0, matching the button text set in onCreate; the last
     * index means the user types their own question into mQuestionView.
     */
    private int mSelectedQuestionIdx;

    /**
     * Birthday in FORMAT_BIRTHDAY form; it stays null until a date is picked, and the registration
     * check tests exactly that.
     */
    private String mBirthDay;

    /**
     * The last picked date, passed back to the picker so it reopens at the previous choice.
     */
    private GregorianCalendar mCalendar;

    /**
     * Empty until the country request succeeds; the lookup helpers treat an empty list as "not
     * loaded" and return their defaults.
     */
    private List<InfoCountry> mCountries = Collections.emptyList();

    /**
     * Holds the single ruble entry once onCreate finishes.
     */
    private List<InfoCurrency> mCurrencies = Collections.emptyList();

    /**
     * HTML text built during one registration attempt; null or empty means no check has failed
     * yet.
     */
    private String mErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        final ScrollView scrollView = (ScrollView) findViewById(R.id.regDataContainer);
        // Tapping the alarm scrolls to the bottom of the form; post() defers the scroll until
        // pending layout is done, so the full height is known.
        findViewById(R.id.regAlarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        // The array's last entry is the "own question" choice and the others are fixed questions.
        mQuestions = getResources().getStringArray(R.array.reg_questions);

        // Each resetError call attaches a watcher that clears the field's error text and red
        // background as soon as its text changes; checkField only sets the red mark and leaves
        // clearing to this watcher.
        mNameEdit = (EditText) findViewById(R.id.regName);
        resetError(mNameEdit);

        mMiddleNameEdit = (EditText) findViewById(R.id.regMidName);
        resetError(mMiddleNameEdit);

        mLastNameEdit = (EditText) findViewById(R.id.regSurname);
        resetError(mLastNameEdit);

        mBirthdayView = (TextView) findViewById(R.id.regBirthdayDescription);
        mRegBirthdayError = (TextView) findViewById(R.id.regBirthdayError);

        mQuestionView = (EditText) findViewById(R.id.regQuestion);
        resetError(mQuestionView);
        // The whole birthday row opens the date picker, since the date is not typed.
        findViewById(R.id.regBirthdayContainer).setOnClickListener(this);

        mRegMobileContainer = findViewById(R.id.regMobileContainer);
        mRegMobilePhoneEdit = (EditText) findViewById(R.id.regMobile);
        resetError(mRegMobilePhoneEdit);

        mSelectQuestionView = (Button) findViewById(R.id.regSelectQuestion);
        // The first question is preselected, matching the initial mSelectedQuestionIdx of 0.
        mSelectQuestionView.setText(mQuestions[0]);
        mSelectQuestionView.setOnClickListener(this);

        // Both gender boxes share onCheckedChanged, which makes the pair behave like radio
        // buttons.
        mMr = (CheckBox) findViewById(R.id.regMr);
        mMr.setOnCheckedChangeListener(this);
        mMs = (CheckBox) findViewById(R.id.regMs);
        mMs.setOnCheckedChangeListener(this);

        mRegCountryView = (TextView) findViewById(R.id.regCountry);
        // mCountries is still empty here, so nameByAlpha returns the fallback string for "RU"
        // rather than a server-supplied name.
        mRegCountryView.setText(nameByAlpha(DEFAULT_COUNTRY));

        mRegCountryImage = (ImageView) findViewById(R.id.regCountryImage);
        mRegCountryImage.setImageResource(LSCountryCodesHelper.getCountryFlagResource(DEFAULT_COUNTRY));

        mRegCountryContainer = findViewById(R.id.regCountryContainer);
        // The tag holds the selected alpha-2 code and becomes the CountryCode field of the
        // request.
        mRegCountryContainer.setTag(DEFAULT_COUNTRY);
        mRegCountryContainer.setOnClickListener(this);
        // Disabled until the country list loads, so the picker does not open on an empty list.
        mRegCountryContainer.setEnabled(false);

        mRegCityEdit = (EditText) findViewById(R.id.regCity);
        resetError(mRegCityEdit);

        mRegMobileImage = (ImageView) findViewById(R.id.regMobileImage);
        // This tag holds the phone country's alpha-2 code, kept apart from the residence country;
        // it selects the phone pattern and the allowed length.
        mRegMobileImage.setTag(DEFAULT_COUNTRY);
        mRegMobileImage.setOnClickListener(this);
        // Both phone-country entry points stay disabled until the country list loads.
        mRegMobileImage.setEnabled(false);

        mRegMobilePrefix =(TextView) findViewById(R.id.regMobilePrefix);
        mRegMobilePrefix.setOnClickListener(this);
        mRegMobilePrefix.setEnabled(false);

        mRegCurrencyView = (TextView) findViewById(R.id.regCurrency);
        // mCurrencies is still empty at this point, so currencyByAlpha takes its fallback and
        // returns the reg_default_currency string for "RUR".
        mRegCurrencyView.setText(currencyByAlpha(DEFAULT_CURRENCY));
        // The tag holds the alpha-3 code that is sent as DefaultCurrency.
        mRegCurrencyView.setTag(DEFAULT_CURRENCY);

        final View currencyContainer = findViewById(R.id.regCurrencyContainer);
        currencyContainer.setOnClickListener(this);
        currencyContainer.setEnabled(false);

        mRegEmailEdit = (EditText) findViewById(R.id.regEmail);
        resetError(mRegEmailEdit);

        mRegPwdEdit = (EditText) findViewById(R.id.regPwd);
        resetError(mRegPwdEdit);

        mRegPwdRepeatEdit = (EditText) findViewById(R.id.regPwdRepeat);
        resetError(mRegPwdRepeatEdit);

        mRegAnswerEdit = (EditText) findViewById(R.id.regAnswer);
        resetError(mRegAnswerEdit);

        mRegApproval = (CheckBox) findViewById(R.id.regApproval);

        // The three URLs fill the placeholders of the reg_approval HTML; LinkMovementMethod below
        // makes those links tappable inside the checkbox text.
        final ContentUrl url = LSApplication.getInstance().getConfiguration().getContentUrl();
        final String html = getString(R.string.reg_approval,
                url.getUnderAgeGambling(),
                url.getTermsAndConditions(),
                url.getBettingRules());

        mRegApproval.setText(Html.fromHtml(html));
        mRegApproval.setOnCheckedChangeListener(this);
        mRegApproval.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.regRegistration).setOnClickListener(this);
        findViewById(R.id.regSuccessContinue).setOnClickListener(this);

        // On success the loaded list enables both pickers and limits the phone field to the digit
        // count of the current phone country, e.g. 10 when that country's pattern is "^\\d{10}$".
        // On error nothing changes, and the pickers stay disabled with the fallback defaults.
        LSAppHelper.requestCountries(new LSCountriesCallback() {
            @Override
            public void onSuccess(List<InfoCountry> aCountryList) {
                mCountries = aCountryList;
                mRegCountryContainer.setEnabled(true);
                mRegMobileImage.setEnabled(true);
                mRegMobilePrefix.setEnabled(true);
                // setFilters replaces any earlier filters, so only this length limit applies.
                mRegMobilePhoneEdit.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(phoneNumbersCount((String) mRegMobileImage.getTag()))
                });
            }

            @Override
            public void onError(String error) { }
        });

        // A fixed one-entry currency list built locally, which lets the currency picker be enabled
        // at once without any request.
        mCurrencies = new ArrayList<InfoCurrency>() {
            {
                add(new InfoCurrency(getString(R.string.ruble_title), "RUR"));
            }
        };
        currencyContainer.setEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-runs the field checks so that failing fields are painted red again after a
        // configuration change; only backgrounds change here and no error texts are set.
        super.onConfigurationChanged(newConfig);
        checkField(TEMPLATE, mLastNameEdit);
        checkField(TEMPLATE, mNameEdit);
        checkField(TEMPLATE, mMiddleNameEdit);
        checkField(TEMPLATE, mRegCityEdit);
        checkField(TEMPLATE, mQuestionView);
        checkField(TEMPLATE, mRegAnswerEdit);

        checkField(templateByAlpha((String) mRegMobileImage.getTag()), mRegMobilePhoneEdit);
        checkField(TEMPLATE_EMAIL, mRegEmailEdit);
        checkField(TEMPLATE_PWD, mRegPwdEdit);

        // A password mismatch is marked here directly because checkField only tests patterns.
        if (!mRegPwdEdit.getText().toString().equals(mRegPwdRepeatEdit.getText().toString())) {
            mRegPwdRepeatEdit.setBackgroundResource(R.drawable.input_red);
            mRegPwdRepeatEdit.setPadding(PADDING, PADDING, PADDING, PADDING);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the dialog is dismissed, so a registration result that arrives later
        // leaves the UI untouched.
        mIsResumed.set(false);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed.set(true);
    }

    @Override
    public void onClick(@NonNull View v) {

        switch (v.getId()) {

            case R.id.regBirthdayContainer:

                // Reopens the picker at the last chosen date when there is one.
                final DatePickerFragment fragment;
                if (mCalendar != null) {
                    fragment = DatePickerFragment.newInstance(mCalendar);
                } else {
                    fragment = DatePickerFragment.newInstance();
                }

                fragment.setListener(this);
                fragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.regCountryContainer:

                // The current tag goes to the adapter, and the dialog gets no checked index (-1)
                // and no list listener; the selection is handled by the adapter's own listener,
                // which is set after show().
                final RegistrationCountryAdapter adapter = new RegistrationCountryAdapter(this, mCountries, (String) mRegCountryContainer.getTag());
                final AlertDialog dialog = new LSDialog.Builder(this).choice(
                        adapter,
                        -1,
                        null
                ).create();
                dialog.show();

                adapter.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        // The clicked position indexes mCountries directly, so the adapter must
                        // list the countries in the same order.
                        final String alpha = mCountries.get(i).getAlpha2Name();
                        mRegCountryImage.setImageResource(LSCountryCodesHelper.getCountryFlagResource(alpha));
                        mRegCountryContainer.setTag(alpha);
                        mRegCountryView.setText(nameByAlpha(alpha));
                        dialog.dismiss();
                    }
                });

                break;

            case R.id.regMobileImage:
            case R.id.regMobilePrefix:
                // The same kind of dialog as for the residence country, but bound to the
                // phone-country tag.
                final RegistrationCountryAdapter countryAdapter = new RegistrationCountryAdapter(this, mCountries, (String) mRegMobileImage.getTag());
                final AlertDialog countrySelection = new LSDialog.Builder(this).choice(
                        countryAdapter,
                        -1,
                        null
                ).create();
                countrySelection.show();

                countryAdapter.setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        final String alpha = mCountries.get(i).getAlpha2Name();
                        mRegMobileImage.setImageResource(LSCountryCodesHelper.getCountryFlagResource(alpha));
                        mRegMobileImage.setTag(alpha);
                        // Changing the phone country clears the number and its error and resizes
                        // the length filter, since the old digits may not fit the new country's
                        // pattern.
                        mRegMobilePrefix.setText("+" + mCountries.get(i).getMobilePrefix());
                        mRegMobilePhoneEdit.setError(null);
                        mRegMobilePhoneEdit.setText("");
                        mRegMobilePhoneEdit.setFilters(new InputFilter[]{
                                new InputFilter.LengthFilter(phoneNumbersCount((String) mRegMobileImage.getTag()))
                        });
                        countrySelection.dismiss();
                    }
                });
                break;

            case R.id.regCurrencyContainer:
                // Names are copied in list order so the dialog position 'which' maps straight back
                // into mCurrencies.
                final String[] currencies = new String[mCurrencies.size()];
                for (int i = 0; i < mCurrencies.size(); i++) {
                    currencies[i] = mCurrencies.get(i).getName();
                }

                // This is -1 when the tag matches no entry, which opens the list with nothing
                // checked.
                final int idx = currencyIdxByAlpha((String) mRegCurrencyView.getTag());

                new LSDialog.Builder(this).choice(currencies, idx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        mRegCurrencyView.setTag(mCurrencies.get(which).getAlpha3Name());
                        mRegCurrencyView.setText(currencyByAlpha(mCurrencies.get(which).getAlpha3Name()));
                        dialog.dismiss();
                    }
                }).show();
                break;

            case R.id.regSelectQuestion:
                final String[] items = getResources().getStringArray(R.array.reg_questions);
                new LSDialog.Builder(this).choice(items, mSelectedQuestionIdx, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        mSelectedQuestionIdx = which;
                        // The custom-question field is visible only for the last entry;
                        // getQuestion and the registration check follow the same rule.
                        mQuestionView.setVisibility(mSelectedQuestionIdx == mQuestions.length - 1 ? View.VISIBLE : View.GONE);
                        mSelectQuestionView.setText(mQuestions[mSelectedQuestionIdx]);
                        dialog.dismiss();
                    }
                }).show();

                break;

            case R.id.regRegistration:

                // Every check runs even after a failure, so all offending fields get marked at
                // once. Name, birthday, city, question and answer failures share one title
                // message, which only the first of them sets. Phone, email, password, repeat and
                // approval failures each append their own message after a "<br><br>" separator.
                // Example: a bad last name plus a bad email gives the title, then "<br><br>", then
                // the email message.
                mErrorMessage = null;

                if (!checkField(TEMPLATE, mLastNameEdit)) {
                    mLastNameEdit.setError(getString(R.string.reg_template_error_1));
                    // Newlines become <br> so the line breaks survive the later Html.fromHtml
                    // conversion, which treats raw newlines as plain whitespace.
                    mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                }

                if (!checkField(TEMPLATE, mNameEdit)) {
                    mNameEdit.setError(getString(R.string.reg_template_error_1));
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                    }
                }

                if (!checkField(TEMPLATE, mMiddleNameEdit)) {
                    mMiddleNameEdit.setError(getString(R.string.reg_template_error_1));
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                    }
                }

                // The birthday error is set on a separate TextView because there is no editable
                // date field.
                if (TextUtils.isEmpty(mBirthDay)) {
                    mRegBirthdayError.setError(getString(R.string.reg_template_birthday));
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                    }
                }

                if (!checkField(TEMPLATE, mRegCityEdit)) {
                    mRegCityEdit.setError(getString(R.string.reg_template_error_1).replace("\n", "<br>"));
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                    }
                }

                // The custom question is checked only when it is the selected choice.
                if (mSelectedQuestionIdx == (mQuestions.length - 1) && !checkField(TEMPLATE, mQuestionView)) {
                    mQuestionView.setError(getString(R.string.reg_template_error_1).replace("\n", "<br>"));
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                    }
                }

                if (!checkField(TEMPLATE, mRegAnswerEdit)) {
                    mRegAnswerEdit.setError(getString(R.string.reg_template_error_1));
                    if (TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage = getString(R.string.reg_error_title).replace("\n", "<br>");
                    }
                }

                // The phone pattern and the digit count shown in both messages come from the
                // phone-country tag; with the fallback pattern the messages report 10.
                if (!checkField(templateByAlpha((String) mRegMobileImage.getTag()), mRegMobilePhoneEdit)) {
                    final int phoneNumberCount = phoneNumbersCount((String) mRegMobileImage.getTag());
                    mRegMobilePhoneEdit.setError(getString(R.string.reg_template_phone, phoneNumberCount));
                    final String message = getString(R.string.reg_error_phone, phoneNumberCount).replace("\n", "<br>");
                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage += "<br><br>" + message;
                    } else {
                        mErrorMessage = message;
                    }
                }

                if (!checkField(TEMPLATE_EMAIL, mRegEmailEdit)) {
                    mRegEmailEdit.setError(getString(R.string.reg_template_email));
                    final String message = getString(R.string.reg_error_email).replace("\n", "<br>");
                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage += "<br><br>" + message;
                    } else {
                        mErrorMessage = message;
                    }
                }

                if (!checkField(TEMPLATE_PWD, mRegPwdEdit)) {
                    mRegPwdEdit.setError(getString(R.string.reg_template_pwd));
                    // Both password fields get the pattern error, matching checkField, which marks
                    // both of them red.
                    mRegPwdRepeatEdit.setError(getString(R.string.reg_template_pwd));

                    final String message = getString(R.string.reg_error_pwd).replace("\n", "<br>");
                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage += "<br><br>" + message;
                    } else {
                        mErrorMessage = message;
                    }
                }

                // Compares the raw texts. Two empty fields count as equal here, so the empty case
                // is left to the pattern check above.
                if (!mRegPwdEdit.getText().toString().equals(mRegPwdRepeatEdit.getText().toString())) {
                    mRegPwdRepeatEdit.setError(getString(R.string.reg_error_pwd_repeat));
                    mRegPwdRepeatEdit.setBackgroundResource(R.drawable.input_red);
                    mRegPwdRepeatEdit.setPadding(PADDING, PADDING, PADDING, PADDING);
                    final String message = getString(R.string.reg_error_pwd_repeat);
                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage += "<br><br>" + message;
                    } else {
                        mErrorMessage = message;
                    }
                }

                // An unchecked consent box only adds a message; the box itself gets no mark.
                if (!mRegApproval.isChecked()) {
                    final String message = getString(R.string.reg_error_approval);
                    if (!TextUtils.isEmpty(mErrorMessage)) {
                        mErrorMessage += "<br><br>" + message;
                    } else {
                        mErrorMessage = message;
                    }
                }

                // An empty message means every check passed. Otherwise a trailing <br> is added,
                // and Html.fromHtml(...).toString() turns the markup into plain text with line
                // breaks for the dialog.
                if (TextUtils.isEmpty(mErrorMessage)) {
                    completeRegistration();
                } else {
                    mErrorMessage += "<br>";
                    LSDialogHelper.showAlertCenterText(this, getString(R.string.error), Html.fromHtml(mErrorMessage).toString());
                }

                break;

            case R.id.regSuccessContinue:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only the gender pair is handled here; the approval box is read at submit time. Listeners
        // are removed while both boxes are set so that setChecked does not re-enter this method.
        // The box that fired ends up checked and the other unchecked even when the event was an
        // uncheck, so once one is chosen, one stays chosen.
        if (buttonView.getId() != mRegApproval.getId()) {
            mMr.setOnCheckedChangeListener(null);
            mMs.setOnCheckedChangeListener(null);

            mMr.setChecked(buttonView.getId() == R.id.regMr);
            mMs.setChecked(buttonView.getId() == R.id.regMs);

            mMr.setOnCheckedChangeListener(this);
            mMs.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onDateChanged(int aYear, int aMonth, int aDay) {
        // A year of 1900 is ignored and any previous date is kept. Otherwise the time is fixed at
        // 00:00:01. For example aYear 1990, aMonth 2, aDay 5 (GregorianCalendar months count from
        // zero) stores "1990-03-05T00:00:01.000Z" and shows "05 March 1990" in an English locale.
        if (aYear != 1900) {
            mCalendar = new GregorianCalendar(aYear, aMonth, aDay);
            mCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
            mCalendar.set(GregorianCalendar.MINUTE, 0);
            mCalendar.set(GregorianCalendar.SECOND, 1);
            mBirthDay = FORMAT_BIRTHDAY.format(mCalendar.getTime());
            mBirthdayView.setText(FORMAT.format(mCalendar.getTime()));
            // Clears the mark set by the registration check.
            mRegBirthdayError.setError(null);
        }
    }

    /**
     * Looks up the display name for an alpha-3 code. With a loaded list, an unknown or empty code
     * gives ""; with no list, only "RUR" is recognised, through a fixed string resource.
     */
    private String currencyByAlpha(String aAlpha) {
        if (mCurrencies != null && !mCurrencies.isEmpty()) {
            for (InfoCurrency currency : mCurrencies) {
                if (!TextUtils.isEmpty(aAlpha) && aAlpha.equals(currency.getAlpha3Name())) {
                    return currency.getName();
                }
            }
            return "";
        } else {
            if ("RUR".equals(aAlpha)) {
                return getResources().getString(R.string.reg_default_currency);
            }
            return "";
        }
    }

    /**
     * Returns the position of the code in mCurrencies, or -1 when the code is absent or the list
     * is empty.
     */
    private int currencyIdxByAlpha(String aAlpha) {
        if (mCurrencies != null && !mCurrencies.isEmpty()) {
            for (int i = 0; i < mCurrencies.size(); i++) {
                if (!TextUtils.isEmpty(aAlpha) && aAlpha.equals(mCurrencies.get(i).getAlpha3Name())) {
                    return i;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    /**
     * The same lookup for countries by alpha-2 code; before the list loads, "RU" is the only code
     * it knows.
     */
    private String nameByAlpha(String aAlpha) {
        if (mCountries != null && !mCountries.isEmpty()) {
            for (InfoCountry country : mCountries) {
                if (!TextUtils.isEmpty(aAlpha) && aAlpha.equals(country.getAlpha2Name())) {
                    return country.getName();
                }
            }
            return "";
        } else {
            if ("RU".equals(aAlpha)) {
                return getResources().getString(R.string.reg_default_country);
            }
            return "";
        }
    }

    /**
     * Returns the phone-number regex of a country; unknown codes and the not-yet-loaded case both
     * fall back to exactly ten digits.
     */
    private String templateByAlpha(String aAlpha) {
        if (mCountries != null && !mCountries.isEmpty()) {
            for (InfoCountry country : mCountries) {
                if (!TextUtils.isEmpty(aAlpha) && aAlpha.equals(country.getAlpha2Name())) {
                    return country.getMobilePattern();
                }
            }
            return "^\\d{10}$";
        } else {
            return "^\\d{10}$";
        }
    }

    /**
     * Derives the allowed digit count by deleting every non-digit from the pattern and parsing
     * what is left: "^\\d{10}$" leaves "10", giving 10. A pattern with no digits leaves "" and
     * parseInt throws; that case, like a null or empty pattern, ends in the default of 10.
     */
    private int phoneNumbersCount(String aAlpha) {
        final String tpl = templateByAlpha(aAlpha);
        if (!TextUtils.isEmpty(tpl)) {
            try {
                return Integer.parseInt(tpl.replaceAll("[^\\d]", ""));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 10;
    }

    /**
     * Builds the request body from double-brace-initialised JSONObjects. A JSONException from any
     * put skips the progress dialog and the request entirely.
     */
    private void completeRegistration() {
        try {

            final JSONObject jsAccount = new JSONObject() {
                {
                    put("FirstName", mNameEdit.getText().toString());
                    put("MiddleName", mMiddleNameEdit.getText().toString());
                    put("LastName", mLastNameEdit.getText().toString());
                    // Anything other than the Mr box checked, including neither box checked, is
                    // sent as Female.
                    put("Gender", mMr.isChecked() ? "Male" : "Female");
                    put("BirthDate", mBirthDay);
                    put("CountryCode", mRegCountryContainer.getTag());
                    put("City", mRegCityEdit.getText().toString());
                    // MobilePhone is sent only when a number was typed, as the displayed prefix
                    // followed by the digits, so prefix "+N" and digits "123" give "+N123".
                    if (mRegMobilePhoneEdit.getText() != null && !TextUtils.isEmpty(mRegMobilePhoneEdit.getText().toString())) {
                        put("MobilePhone", mRegMobilePrefix.getText().toString() + mRegMobilePhoneEdit.getText().toString());
                    }
                    put("EMail", mRegEmailEdit.getText().toString());
                    put("Password", mRegPwdEdit.getText().toString());
                    put("SecretQuestion", getQuestion());
                    put("SecretQuestionAnswer", mRegAnswerEdit.getText().toString());
                    // Always true here, because submission is only reached with the approval box
                    // checked.
                    put("OfferAccepted", true);
                    put("Settings", new JSONObject() {
                        {
                            put("DefaultCurrency", new JSONObject() {
                                {
                                    // The currency code comes from the view tag, not from the
                                    // displayed name.
                                    put("Alpha3EngName", mRegCurrencyView.getTag());
                                }
                            });
                        }
                    });
                }
            };

            // Shown before subscribing. Both callbacks dismiss it only while the activity is
            // resumed; otherwise onPause has already dismissed it.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.login_registration));
            mProgressDialog.show();

            LSApplication.getInstance().getAccountComponent().getAccountService().register(jsAccount)
                    .subscribe(new Action1<Unit>() {
                        @Override
                        public void call(Unit unit) {
                            // The registration event is tracked even while the activity is paused;
                            // only the UI update is skipped then.
                            AppsFlyerStatistic.trackRegister();
                            if (mIsResumed.get()) {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }

                                final ActionBar bar = getSupportActionBar();
                                if (bar != null) {
                                    bar.setDisplayHomeAsUpEnabled(false);
                                }

                                // Success hides the form and shows the confirmation panel with the
                                // entered name and email; that panel's continue button finishes
                                // the activity.
                                findViewById(R.id.regDataContainer).setVisibility(View.GONE);
                                findViewById(R.id.regSuccessContainer).setVisibility(View.VISIBLE);

                                ((TextView) findViewById(R.id.regSuccessName)).setText(getString(R.string.reg_succ_name,
                                        mNameEdit.getText().toString(),
                                        mLastNameEdit.getText().toString()));

                                ((TextView) findViewById(R.id.regSuccessEmail)).setText("(" + mRegEmailEdit.getText().toString() + ").");
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            if (mIsResumed.get()) {
                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }
                                // The throwable's message is shown unchanged in a dialog.
                                new LSDialog.Builder(RegistrationActivity.this).message(throwable.getMessage()).show();
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tests the text with find(); for the anchored patterns used here, that means the whole text
     * must match. On failure it paints the field red: the phone container instead of the phone
     * field, both password fields together, or otherwise the field itself. It never clears a mark;
     * resetError's watcher does that.
     */
    private boolean checkField(String aTemplate, EditText aField) {
        final Pattern p = Pattern.compile(aTemplate);
        final Matcher m = p.matcher(aField.getText().toString());
        final boolean result = m.find();
        if (!result) {
            if (aField == mRegMobilePhoneEdit) {
                mRegMobileContainer.setBackgroundResource(R.drawable.input_red);
            } else if(aField == mRegPwdEdit) {
                mRegPwdEdit.setBackgroundResource(R.drawable.input_red);
                mRegPwdEdit.setPadding(PADDING, PADDING, PADDING, PADDING);
                mRegPwdRepeatEdit.setBackgroundResource(R.drawable.input_red);
                mRegPwdRepeatEdit.setPadding(PADDING, PADDING, PADDING, PADDING);
            } else {
                aField.setBackgroundResource(R.drawable.input_red);
                aField.setPadding(PADDING, PADDING, PADDING, PADDING);
            }
        }
        return result;
    }

    /**
     * Returns the typed text when the last choice is selected, and otherwise the fixed question
     * text.
     */
    private String getQuestion() {
        return mSelectedQuestionIdx == mQuestions.length - 1 ? mQuestionView.getText().toString() : mQuestions[mSelectedQuestionIdx];
    }

    private void resetError(final EditText aEditText) {
        aEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
                // Any edit clears the error text and restores the normal background; for the phone
                // field the background belongs to its container, matching checkField.
                aEditText.setError(null);
                if (aEditText != mRegMobilePhoneEdit) {
                    aEditText.setBackgroundResource(R.drawable.input);
                    aEditText.setPadding(PADDING, PADDING, PADDING, PADDING);
                } else {
                    mRegMobileContainer.setBackgroundResource(R.drawable.input);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }
}
