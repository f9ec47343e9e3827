/*
 * Edits the My bets date filter stored in LSHistoryFilterHelper; of the filter's state, only the
 * period switch is held here. updateDates redraws the form from the helper on view creation, on
 * resume, on the local calendar broadcast and when the child back stack empties. In a dialog the
 * calendar sits on this fragment's child back stack, and a back stack listener swaps form and
 * calendar. Outside a dialog it goes on the activity's back stack, and the form is rebuilt when
 * the user returns. Show broadcasts the change and then closes this screen.
 */
package ru.talvinex.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.helper.LSHistoryFilterHelper;
import ru.talvinex.ui.MainActivity;

/**
 * Date filter of My bets: one day, or a period from a begin date to an end date. Each date is
 * picked in CalendarFragment, which stores it in LSHistoryFilterHelper when it closes. "Show" goes
 * back to the bets, which reload for the filter; "Reset" turns the filter off.
 * <p>
 * Outside a dialog the calendar replaces this screen on the back stack. Inside a dialog it is
 * shown in this fragment, with its month controls in the toolbar R.id.dialog_calendar_toolbar.
 */
public class AccountMyBetsFilterFragment extends Fragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final String TAG = AccountMyBetsFilterFragment.class.getSimpleName();

    /**
     * A missing argument bundle or key means not a dialog.
     */
    private static final String ARG_IS_DIALOG = "ls_arg_filter_is_dialog";

    /**
     * Sent by CalendarFragment after it stored a date.
     */
    private static final String ACTION_CALENDAR_UPDATE = "ru.talvinex.tablet.dialog.ACTION_UPDATE";

    /**
     * Full month name in the default locale as it was when the fragment was created.
     */
    private final DateFormat mFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    private boolean mIsDialog;

    /**
     * Period mode; kept while the calendar is open, so a period without an end date yet stays a
     * period.
     */
    private boolean mIsPeriod;

    private View mForm;
    private CheckBox mPeriodCheck;
    private TextView mBeginTitle;
    private TextView mBeginView;
    private View mEndContainer;
    private TextView mEndView;
    private View mCalendarToolbar;
    private View mCalendarContainer;
    private View mCalendarDoneButton;

    /**
     * Registered only between onResume and onPause; the getView check skips the update while no
     * view exists.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CALENDAR_UPDATE.equals(intent.getAction()) && getView() != null) {
                updateDates();
            }
        }
    };

    /**
     * Runs on every child back stack change. Pushing the calendar leaves a count of 1 and does
     * nothing; when Done or back empties the stack, the form returns with the stored dates.
     */
    private final FragmentManager.OnBackStackChangedListener mCalendarListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            if (getView() != null && getChildFragmentManager().getBackStackEntryCount() == 0) {
                showCalendar(false);
                updateDates();
            }
        }
    };

    public static AccountMyBetsFilterFragment newFragment(boolean isDialog) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_DIALOG, isDialog);
        AccountMyBetsFilterFragment fragment = new AccountMyBetsFilterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Read once per instance: newFragment(true) gives dialog mode, and no arguments give the
        // full screen.
        mIsDialog = args != null && args.getBoolean(ARG_IS_DIALOG, false);
        // Starts from the stored filter: period mode unless the helper is set to a single date.
        mIsPeriod = !LSHistoryFilterHelper.isUseSingleDate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_my_bets_filter, container, false);
        mForm = view.findViewById(R.id.filterForm);
        mPeriodCheck = (CheckBox) view.findViewById(R.id.filterPeriodCheck);
        mBeginTitle = (TextView) view.findViewById(R.id.filterBeginTitle);
        mBeginView = (TextView) view.findViewById(R.id.filterBeginView);
        mEndContainer = view.findViewById(R.id.filterEndContainer);
        mEndView = (TextView) view.findViewById(R.id.filterEndView);
        mCalendarToolbar = view.findViewById(R.id.dialog_calendar_toolbar);
        mCalendarContainer = view.findViewById(R.id.filterCalendarContainer);
        mCalendarDoneButton = view.findViewById(R.id.filterCalendarDoneBtn);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar belongs to the activity, so a dialog leaves it alone.
        if (!mIsDialog) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.acc_filter_title);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            // The navigation button goes back to the bets.
            if (!LSApplication.getInstance().isTablet() && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setDrawerToggleEnabled(false);
            }
        }

        // Checked before the listener is attached, so restoring the state does not run
        // onCheckedChanged and clear the end date.
        mPeriodCheck.setChecked(mIsPeriod);
        mPeriodCheck.setOnCheckedChangeListener(this);
        mBeginView.setOnClickListener(this);
        mEndView.setOnClickListener(this);
        mCalendarDoneButton.setOnClickListener(this);
        view.findViewById(R.id.filterApplyBtn).setOnClickListener(this);
        view.findViewById(R.id.filterResetBtn).setOnClickListener(this);

        // Added for each view and removed in onDestroyView, so a rebuilt view does not stack
        // listeners.
        getChildFragmentManager().addOnBackStackChangedListener(mCalendarListener);
        // After recreation the child back stack may still hold the calendar, so visibility follows
        // the stack count instead of always starting on the form.
        showCalendar(getChildFragmentManager().getBackStackEntryCount() > 0);
        updateDates();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, new IntentFilter(ACTION_CALENDAR_UPDATE));
        // Picks up dates stored while the receiver was unregistered.
        updateDates();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroyView() {
        // Removed before the view goes, so the listener never touches views of a destroyed layout.
        getChildFragmentManager().removeOnBackStackChangedListener(mCalendarListener);
        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the period off clears the end date, so switching back to a period shows an empty
        // end field.
        mIsPeriod = isChecked;
        if (!isChecked) {
            // One day: the end date is dropped.
            LSHistoryFilterHelper.setEndDate(0);
        }
        updateDates();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filterBeginView:
                // Passes the stored begin date, 0 when none, for the calendar to start from; the
                // end field does the same below.
                openCalendar(true, LSHistoryFilterHelper.getBeginDate());
                break;
            case R.id.filterEndView:
                openCalendar(false, LSHistoryFilterHelper.getEndDate());
                break;
            case R.id.filterCalendarDoneBtn:
                // Emptying the child back stack makes mCalendarListener show the form again.
                getChildFragmentManager().popBackStack();
                break;
            case R.id.filterResetBtn:
                // Reset only clears the stored dates and the switch; the bets reload only when
                // Show is pressed.
                LSHistoryFilterHelper.setBeginDate(0);
                LSHistoryFilterHelper.setEndDate(0);
                mIsPeriod = false;
                // setChecked(false) on an already unchecked box does not call onCheckedChanged, so
                // updateDates is called directly below.
                mPeriodCheck.setChecked(false);
                updateDates();
                break;
            case R.id.filterApplyBtn:
                apply();
                break;
        }
    }

    private void openCalendar(boolean isBegin, long date) {
        // In a dialog the calendar goes into this fragment's own container and child back stack,
        // so back closes the calendar, not the dialog.
        if (mIsDialog) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.filterCalendarContainer, CalendarFragment.newFragment(isBegin, date, true), CalendarFragment.TAG)
                    .addToBackStack(CalendarFragment.TAG)
                    .commit();
            // The form is hidden at once; mCalendarListener only handles the way back.
            showCalendar(true);
        } else {
            // Tablets and phones hold the main content in different containers.
            int container = LSApplication.getInstance().isTablet() ? R.id.main_content_container : R.id.mainContainer;
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(container, CalendarFragment.newFragment(isBegin, date, false), CalendarFragment.TAG)
                    .addToBackStack(CalendarFragment.TAG)
                    .commit();
        }
    }

    /**
     * Lists that are on screen reload now; the others compare the filter when they come back.
     */
    private void apply() {
        // Sent through the activity before closing, while this fragment is still attached to it.
        getActivity().sendBroadcast(new Intent(AccountMyBetsFragment.FILTER_UPDATE_HISTORY));
        Fragment parent = getParentFragment();
        // A dialog host is dismissed allowing state loss, so applying after the state is saved
        // does not throw; otherwise this screen is popped from its manager's back stack.
        if (mIsDialog && parent instanceof DialogFragment) {
            ((DialogFragment) parent).dismissAllowingStateLoss();
        } else if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    private void showCalendar(boolean show) {
        // Form and calendar never show together: show true hides the form and shows the calendar
        // with its Done button.
        mForm.setVisibility(show ? View.GONE : View.VISIBLE);
        mCalendarContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        mCalendarDoneButton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            // CalendarFragment shows the toolbar when it starts.
            mCalendarToolbar.setVisibility(View.GONE);
        }
    }

    private void updateDates() {
        // Guards calls that arrive before onCreateView has assigned the views.
        if (mBeginView == null) {
            return;
        }
        // In single-date mode the first field is titled as the date and the end row is hidden, but
        // the end text is still set.
        mBeginTitle.setText(mIsPeriod ? R.string.acc_filter_from : R.string.acc_filter_date);
        mBeginView.setText(formatDate(LSHistoryFilterHelper.getBeginDate()));
        mEndContainer.setVisibility(mIsPeriod ? View.VISIBLE : View.GONE);
        mEndView.setText(formatDate(LSHistoryFilterHelper.getEndDate()));
    }

    /**
     * Empty for no date, so the hint shows.
     */
    private String formatDate(long date) {
        // 0 is what the helper stores for no date; any other value is taken as epoch milliseconds.
        return date != 0 ? mFormat.format(new Date(date)) : "";
    }
}
