/*
 * Shows a calendar with per-day order counts and, below it, the bets of the selected day, acting
 * as the begin or end date picker of the bet-history filter. Day counts are fetched once for the
 * range from the calendar's minimum date to today and cached in mOderCountsByDate. Picking a day
 * that has an entry there, or any day while the cache is empty, requests that day's history into
 * the list. The calendar's controls come from a custom action-bar view or from the parent dialog's
 * toolbar, depending on the dialog flag. On pause the chosen date is written to
 * LSHistoryFilterHelper as begin or end date, and an update broadcast goes out.
 */
package ru.talvinex.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.devpocket.dpanda.handler.DPStaticHandler;
import com.devpocket.dpanda.handler.DPStaticHandlerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.talvinex.LSAppHelper;
import ru.talvinex.R;
import ru.talvinex.adapter.BetAdapter;
import ru.talvinex.api.callback.LSHistoryRequestCallback;
import ru.talvinex.api.callback.LSOrderCountRequestCallback;
import ru.talvinex.api.model.history.BetHistory;
import ru.talvinex.helper.LSHistoryFilterHelper;
import ru.talvinex.tablet.dialog.TabletBetFilterCalendarDialogFragment;
import ru.talvinex.ui.common.view.LSCalendarView;

public class CalendarFragment extends Fragment implements LSCalendarView.OnCalendarChangedListener {

    public static final String TAG = AccountMyBetsFilterFragment.class.getSimpleName();

    /**
     * onDateChanged looks days up in mOderCountsByDate by strings in this pattern, so the keys
     * from the order-count request only match if they use the same pattern.
     */
    private static final DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private static final String ARG_INTERVAL = "ls_arg_cal_interval";
    private static final String ARG_TIME = "ls_arg_cal_time";
    private static final String ARG_ID_DIALOG = "ls_arg_is_dialog";

    /**
     * Lives on the fragment instance rather than the view, so a recreated view reuses it;
     * onViewCreated refetches only while it is empty.
     */
    private Map<String, Integer> mOderCountsByDate = new HashMap<>();

    private Handler mHandler;

    private LSCalendarView mCalendarView;
    private ProgressBar mProgress;
    private ListView mHistoryItems;

    /**
     * True while a history request is in flight; updateCalendar reads it to decide whether the
     * progress bar shows.
     */
    private boolean mIsRequesting;
    private boolean mIsStartInterval;
    private boolean mIsDialog;
    /**
     * Selected day in milliseconds; 0 means nothing chosen, which skips the initial history load
     * and the filter update in onPause.
     */
    private long mSelectedDate;

    /**
     * mHandler wraps this and is handed to each BetAdapter; a BetAdapter.MSG_UPDATE_ORIENTATION
     * message re-applies list and progress visibility for the current orientation.
     */
    private final DPStaticHandler mStaticHandler = new DPStaticHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == BetAdapter.MSG_UPDATE_ORIENTATION) {
                updateCalendar(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    };

    /**
     * isStartInterval picks begin versus end date, date is the initial selection in milliseconds
     * (0 for none), and aIsDialog selects the dialog toolbar over the action bar.
     */
    public static CalendarFragment newFragment(boolean isStartInterval, long date, boolean aIsDialog) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_INTERVAL, isStartInterval);
        args.putLong(ARG_TIME, date);
        args.putBoolean(ARG_ID_DIALOG, aIsDialog);

        CalendarFragment fragment = new CalendarFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_filter_date, container, false);
        mCalendarView = (LSCalendarView) view.findViewById(R.id.filterDateCalendarView);
        mProgress = (ProgressBar) view.findViewById(R.id.filterDateProgressView);
        mHistoryItems = (ListView) view.findViewById(R.id.filterDateEventsView);
        return view;
    }

    @Override
    @SuppressLint("InflateParams")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mHandler = DPStaticHandlerFactory.create(mStaticHandler);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(ARG_TIME)) {
                mSelectedDate = args.getLong(ARG_TIME);
                // The time is removed after the first read, so a recreated view keeps the user's
                // latest date instead of the initial one. The interval flag is read every time.
                args.remove(ARG_TIME);
            }
            // A missing flag defaults to true, so the fragment then edits the begin date.
            mIsStartInterval = args.getBoolean(ARG_INTERVAL, true);
            mIsDialog = args.getBoolean(ARG_ID_DIALOG);
        }

        // custom view in header
        View pageView = null;
        if (!mIsDialog) {
            // The custom action-bar view is inflated with no parent, which is why InflateParams is
            // suppressed.
            pageView = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_calendar, null);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setCustomView(pageView);
                actionBar.setDisplayShowCustomEnabled(true);
            }
        } else {
            // If the parent or its view is missing, pageView stays null and the calendar is never
            // initialized or given listeners.
            Fragment fragmentParent = getParentFragmentSupport();
            if (fragmentParent != null && fragmentParent.getView() != null) {
                pageView = fragmentParent.getView().findViewById(R.id.dialog_calendar_toolbar);
                pageView.setVisibility(View.VISIBLE);
            }
        }

        if (pageView != null) {
            mCalendarView.setCalendarController(pageView);
            mCalendarView.initialize(mSelectedDate);
            mCalendarView.setOnCalendarChangedListener(this);

            if (mOderCountsByDate.isEmpty()) {
                // onError is empty, so a failed count request leaves the cache empty and
                // onDateChanged then requests history for every picked day.
                LSAppHelper.requestOrderCount(mCalendarView.getMinDateString(), mCalendarView.getCurrentDateString(), new LSOrderCountRequestCallback() {
                    @Override
                    public void onError(String error) {
                    }

                    @Override
                    public void onComplete(Map<String, Integer> map) {
                        // Clearing first makes the reply replace the cache rather than merge into
                        // it.
                        mOderCountsByDate.clear();
                        mOderCountsByDate.putAll(map);

                        mCalendarView.setCalendarEvents(map);
                    }
                });
            } else {
                mCalendarView.setCalendarEvents(mOderCountsByDate);
            }
        }

        // A preselected date loads that day's history straight away, without waiting for a tap.
        if (mSelectedDate != 0) {
            requestOrderCount();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any reply that arrives later also clears the flag, and its isResumed check keeps it from
        // touching the views.
        mIsRequesting = false;
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(false);

        if (mSelectedDate != 0) {
            // LocalBroadcastManager queues delivery on the main thread, so receivers run after the
            // begin or end date below has been stored.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ru.talvinex.tablet.dialog.ACTION_UPDATE"));

            if (mIsStartInterval) {
                LSHistoryFilterHelper.setBeginDate(mSelectedDate);
            } else {
                LSHistoryFilterHelper.setEndDate(mSelectedDate);
            }
        }
    }

    @Override
    public void onDateChanged(long selectedDate) {
        // Cleared at once so the previous day's bets never show under the new date.
        mHistoryItems.setAdapter(null);
        // A day missing from a non-empty cache is treated as having no orders and its list stays
        // empty; a day present with any count, even zero, is fetched.
        if (mOderCountsByDate.containsKey(FORMAT.format(new Date(selectedDate))) || mOderCountsByDate.isEmpty()) {
            requestOrderCount();
        }

        // Stored only after the request; requestOrderCount reads the date from the calendar view,
        // not from this field.
        mSelectedDate = selectedDate;
    }

    private void updateCalendar(boolean isPortraitMode) {
        // In landscape both views are hidden with INVISIBLE, so they keep their layout space.
        mHistoryItems.setVisibility(isPortraitMode ? View.VISIBLE : View.INVISIBLE);
        mProgress.setVisibility(isPortraitMode && mIsRequesting ? View.VISIBLE : View.INVISIBLE);
    }

    private Fragment getParentFragmentSupport() {
        // Below API 17 the dialog is found by TabletBetFilterCalendarDialogFragment.TAG in the
        // activity's fragment manager; otherwise the direct parent fragment is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return getActivity().getSupportFragmentManager().findFragmentByTag(TabletBetFilterCalendarDialogFragment.TAG);
        } else {
            return getParentFragment();
        }
    }

    private void requestOrderCount() {
        int visibility;
        // The progress bar shows only in portrait, matching updateCalendar, which hides the list
        // in landscape.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }
        mProgress.setVisibility(visibility);
        mIsRequesting = true;

        // The same string is both start and end of the range, so exactly one day is requested; it
        // is also compared when the reply comes back.
        final String selectedDateString = mCalendarView.getSelectedDateString();
        LSAppHelper.requestOrdersHistory(AccountMyBetsFragment.CalculationState.Undefined.getId(), selectedDateString, selectedDateString, new LSHistoryRequestCallback() {
            @Override
            public void onError(String error) {
                mIsRequesting = false;
                // The views may be gone after a pause, so they are only touched while the fragment
                // is resumed.
                if (isResumed()) {
                    mProgress.setVisibility(View.GONE);
                }
            }

            @Override
            public void onComplete(BetHistory history) {
                mIsRequesting = false;
                if (isResumed()) {
                    mProgress.setVisibility(View.GONE);
                    // A late reply for a date no longer selected does not fill the list.
                    if (TextUtils.equals(selectedDateString, mCalendarView.getSelectedDateString())) {
                        mHistoryItems.setAdapter(new BetAdapter(getActivity(), getFragmentManager(), history.getOrders(), false, mHandler, mIsDialog));
                    }
                }
            }
        });
    }
}
