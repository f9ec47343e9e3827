/*
 * Shows one month of selectable days and reports the picked day to a listener. The constructor
 * builds a row of weekday labels and a fixed grid of day cells, then calls initialize to set
 * today, the earliest selectable day, the selection and the shown month. render refills every cell
 * from mMonth, mToday, mMinDay, mSelected and mEvents, tagging each real day with its start-of-day
 * time, which onClick hands back to the listener. changeMonth and updateController keep the shown
 * month between the first covered month and the current one. Any setter may run after
 * construction, because mMonth is set by then.
 */
package ru.talvinex.ui.common.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.talvinex.R;

/**
 * Month calendar of the bet history filter. It shows one month as a grid of day cells; days from
 * the minimum date up to today can be picked, and each day cell also shows the number of orders
 * set for it with setCalendarEvents. The month is switched with the previous and next buttons of
 * the controller view (R.id.calendarPrevBtn, R.id.calendarNextBtn) and its title is written to
 * R.id.calendarTitleView there. All date strings are "yyyy-MM-dd".
 */
public class LSCalendarView extends LinearLayout implements View.OnClickListener {

    public interface OnCalendarChangedListener {
        /**
         * Receives the start of the picked day in local time.
         */
        void onDateChanged(long date);
    }

    /**
     * The calendar covers the current month and this many months before it.
     */
    private static final int MONTHS_BACK = 11;

    /**
     * Six rows of seven always fit a month: the worst case is an offset of 6 plus 31 days, which
     * needs 37 of the 42 cells.
     */
    private static final int WEEKS = 6;
    private static final int DAYS_IN_WEEK = 7;

    /**
     * ARGB text colors for enabled days, days outside the range, and the weekday labels.
     */
    private static final int COLOR_TEXT = 0xFF212121;
    private static final int COLOR_DISABLED = 0xFFBDBDBD;
    private static final int COLOR_HEADER = 0xFF757575;

    /**
     * Locale.US keeps the keys in ASCII digits, so they match the keys of setCalendarEvents
     * whatever the device locale is; the title format uses the device locale for month names.
     */
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat mTitleFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

    /**
     * Cell index is week * DAYS_IN_WEEK + column, filled row by row from the top.
     */
    private final TextView[] mCells = new TextView[WEEKS * DAYS_IN_WEEK];
    private final TextView[] mWeekDays = new TextView[DAYS_IN_WEEK];

    /**
     * A private copy is held, so later changes to the caller's map show only after
     * setCalendarEvents is called again.
     */
    private Map<String, Integer> mEvents = Collections.emptyMap();

    /**
     * First day of the shown month, at midnight.
     */
    private Calendar mMonth;
    /**
     * Both are computed only in initialize, so a view kept across midnight keeps the old today
     * until initialize runs again.
     */
    private Calendar mToday;
    private Calendar mMinDay;
    /**
     * Start of the picked day, or 0 while nothing is picked.
     */
    private long mSelected;

    /**
     * Null until setCalendarController is given a view that holds them.
     */
    private View mPrevView;
    private View mNextView;
    private TextView mTitleView;

    private OnCalendarChangedListener mListener;

    public LSCalendarView(Context context) {
        super(context);
        init();
    }

    public LSCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LSCalendarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Cells are at least 40dp tall, converted to pixels; weight 1 with zero width gives seven
        // equal columns.
        final int cellHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                getResources().getDisplayMetrics());

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(HORIZONTAL);
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            view.setTextColor(COLOR_HEADER);
            header.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            mWeekDays[i] = view;
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int week = 0; week < WEEKS; week++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            for (int day = 0; day < DAYS_IN_WEEK; day++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setMinHeight(cellHeight);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                cell.setOnClickListener(this);
                row.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
                mCells[week * DAYS_IN_WEEK + day] = cell;
            }
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        // Runs last because render writes into every cell and label created above.
        initialize(0);
    }

    /**
     * Shows the month of the given date with that day picked, or the current month with no day
     * picked when the date is 0. A date outside the covered months shows the nearest covered one.
     */
    public void initialize(long date) {
        mToday = startOfDay(System.currentTimeMillis());
        mMinDay = (Calendar) mToday.clone();
        mMinDay.set(Calendar.DAY_OF_MONTH, 1);
        // Today in month M gives the first day of month M minus 11, so twelve months are
        // selectable in all.
        mMinDay.add(Calendar.MONTH, -MONTHS_BACK);

        // Stored as start of day, the same form as the cell tags set in render.
        mSelected = date != 0 ? startOfDay(date).getTimeInMillis() : 0;

        Calendar month = date != 0 ? startOfDay(date) : (Calendar) mToday.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Comparing first days works: the current month's first day is never after today, while
        // any later month's first day is.
        if (month.before(mMinDay)) {
            month = (Calendar) mMinDay.clone();
        } else if (month.after(mToday)) {
            month = (Calendar) mToday.clone();
            month.set(Calendar.DAY_OF_MONTH, 1);
        }
        mMonth = month;

        // Labels go first because they take the first weekday from mMonth.
        updateWeekDays();
        render();
    }

    /**
     * Takes the view that holds the month buttons and title.
     */
    public void setCalendarController(View controller) {
        // Listeners are removed from the old controller's buttons so they stop changing this
        // calendar.
        if (mPrevView != null) {
            mPrevView.setOnClickListener(null);
        }
        if (mNextView != null) {
            mNextView.setOnClickListener(null);
        }
        mPrevView = controller != null ? controller.findViewById(R.id.calendarPrevBtn) : null;
        mNextView = controller != null ? controller.findViewById(R.id.calendarNextBtn) : null;
        View title = controller != null ? controller.findViewById(R.id.calendarTitleView) : null;
        // A title view that is not a TextView is ignored.
        mTitleView = title instanceof TextView ? (TextView) title : null;

        if (mPrevView != null) {
            mPrevView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeMonth(-1);
                }
            });
        }
        if (mNextView != null) {
            mNextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeMonth(1);
                }
            });
        }
        // Title and button states are brought up to date at once, without waiting for the next
        // render.
        updateController();
    }

    /**
     * Order counts by "yyyy-MM-dd"; days missing from the map have none.
     */
    public void setCalendarEvents(Map<String, Integer> events) {
        // Null clears all counts.
        mEvents = events != null ? new HashMap<>(events) : Collections.<String, Integer>emptyMap();
        render();
    }

    public void setOnCalendarChangedListener(OnCalendarChangedListener listener) {
        mListener = listener;
    }

    /**
     * Today.
     */
    public String getCurrentDateString() {
        return format(mToday.getTimeInMillis());
    }

    /**
     * The first day that can be picked: the first day of the earliest covered month.
     */
    public String getMinDateString() {
        return format(mMinDay.getTimeInMillis());
    }

    /**
     * The picked day, or today while nothing is picked.
     */
    public String getSelectedDateString() {
        return format(mSelected != 0 ? mSelected : mToday.getTimeInMillis());
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // Blank cells carry no tag, and days outside the range carry a tag but are disabled, so
        // only selectable days get through.
        if (tag instanceof Long && v.isEnabled()) {
            mSelected = (Long) tag;
            render();
            if (mListener != null) {
                mListener.onDateChanged(mSelected);
            }
        }
    }

    private void changeMonth(int delta) {
        Calendar month = (Calendar) mMonth.clone();
        month.add(Calendar.MONTH, delta);
        // This keeps the same bounds that updateController uses to enable the buttons, so a step
        // past either end leaves the month unchanged.
        if (!month.before(mMinDay) && !month.after(mToday)) {
            mMonth = month;
            render();
        }
    }

    private void updateWeekDays() {
        // The array is indexed by the Calendar day constants from 1 to 7, and index 0 is unused.
        // With Monday (2) first, i=0 gives (1+0)%7+1=2 and i=6 gives (1+6)%7+1=1, Sunday.
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        int firstDay = mMonth != null ? mMonth.getFirstDayOfWeek() : Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < DAYS_IN_WEEK; i++) {
            int dayOfWeek = (firstDay - 1 + i) % DAYS_IN_WEEK + 1;
            mWeekDays[i].setText(names[dayOfWeek]);
        }
    }

    private void render() {
        if (mMonth == null) {
            return;
        }
        final int selectedColor = ContextCompat.getColor(getContext(), R.color.color_primary);
        // The selection is matched by its "yyyy-MM-dd" key, not by its time in milliseconds.
        final String selectedKey = mSelected != 0 ? format(mSelected) : null;
        final long todayTime = mToday.getTimeInMillis();

        Calendar day = (Calendar) mMonth.clone();
        // Number of blank cells before day 1. A month that starts on Wednesday (4) with Monday (2)
        // first gives (4-2+7)%7=2. The +7 keeps the result non-negative: Sunday (1) with Monday
        // first gives 6.
        final int offset = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + DAYS_IN_WEEK) % DAYS_IN_WEEK;
        final int daysInMonth = day.getActualMaximum(Calendar.DAY_OF_MONTH);

        for (int i = 0; i < mCells.length; i++) {
            TextView cell = mCells[i];
            // Cells before the offset or past the month's length get values below 1 or above
            // daysInMonth and are blanked.
            int dayOfMonth = i - offset + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                cell.setText("");
                cell.setTag(null);
                cell.setEnabled(false);
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }

            // One Calendar is reused for every cell; since mMonth is at midnight, every time here
            // is a start of day.
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            final long time = day.getTimeInMillis();
            final String key = format(time);
            final boolean enabled = !day.before(mMinDay) && !day.after(mToday);
            final boolean selected = key.equals(selectedKey);

            String number = String.valueOf(dayOfMonth);
            Integer count = mEvents.get(key);
            CharSequence text = number;
            // A missing or zero count shows only the day number; otherwise the count goes on a
            // second line at 70% size, with the span starting just after the newline.
            if (count != null && count > 0) {
                SpannableString spannable = new SpannableString(number + "\n" + count);
                spannable.setSpan(new RelativeSizeSpan(0.7f), number.length() + 1, spannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                text = spannable;
            }
            cell.setText(text);
            cell.setTag(time);
            cell.setEnabled(enabled);
            // Both times are local midnights, so only today's cell is equal and shown in bold.
            cell.setTypeface(null, time == todayTime ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) {
                cell.setBackgroundColor(selectedColor);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackgroundColor(Color.TRANSPARENT);
                cell.setTextColor(enabled ? COLOR_TEXT : COLOR_DISABLED);
            }
        }
        // Called on every render, so the title and buttons follow each change of month.
        updateController();
    }

    private void updateController() {
        if (mMonth == null) {
            return;
        }
        if (mTitleView != null) {
            mTitleView.setText(mTitleFormat.format(mMonth.getTime()));
        }
        Calendar previous = (Calendar) mMonth.clone();
        previous.add(Calendar.MONTH, -1);
        Calendar next = (Calendar) mMonth.clone();
        next.add(Calendar.MONTH, 1);
        if (mPrevView != null) {
            // Previous is allowed while its first day is not before mMinDay; next is allowed only
            // while the next month's first day is not after today, which is false whenever the
            // current month is shown.
            mPrevView.setEnabled(!previous.before(mMinDay));
        }
        if (mNextView != null) {
            mNextView.setEnabled(!next.after(mToday));
        }
    }

    private String format(long time) {
        return mDateFormat.format(new Date(time));
    }

    /**
     * Uses the default time zone, so "start of day" is local midnight.
     */
    private static Calendar startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
