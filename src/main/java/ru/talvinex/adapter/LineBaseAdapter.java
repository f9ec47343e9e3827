/*
 * Base for line list adapters: keeps the original and the shown item lists, a date window for
 * filtering rows, and two flags about special-case blocks. The window starts at midnight of the
 * day the adapter is built and ends at a length chosen by a stored preference. Subclasses call
 * isFilteredDate while filtering and call the two checks in order, since the second only runs when
 * the first set its flag.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.LSAppHelper;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;

public abstract class LineBaseAdapter<T> extends ArrayAdapter<T> {

    /**
     * Each span is its length minus one second, in milliseconds. Today is 23:59:59, or 86,399,000
     * ms, so the stop bound is the last second of the same day; the week and month windows are 7
     * and 30 days minus one second.
     */
    private static final long TODAY_INTERVAL = 23 * 60 * 60 * 1000L + 59 * 60 * 1000L + 59 * 1000L;
    private static final long TWO_DAY_INTERVAL = 47 * 60 * 60 * 1000L + 59 * 60 * 1000L + 59 * 1000L;
    private static final long WEEK_INTERVAL = 167 * 60 * 60 * 1000L + 59 * 60 * 1000L + 59 * 1000L;
    private static final long MONTH_INTERVAL = 719 * 60 * 60 * 1000L + 59 * 60 * 1000L + 59 * 1000L;

    /**
     * Rows currently shown, started as a copy of mOriginalItems so filtering can rebuild it from
     * the full list.
     */
    protected List<T> mItems;
    protected List<T> mOriginalItems;
    protected Map<T, Integer> mFilteredChildren = new HashMap<>();
    //++ date filter
    protected boolean mIsAllSpecial;
    protected boolean mIsAllSpecialOneOutcome;
    private long mStartFilter;
    private long mStopFilter;
    /**
     * current date with time = 00:00:00
     */
    private Date mStarToday;
    //--

    public LineBaseAdapter(Context aContext, int aTextViewResourceId, List<T> aObjects) {
        // The list given to ArrayAdapter is not the one this class keeps; both mOriginalItems and
        // mItems are separate copies.
        super(aContext, aTextViewResourceId, aObjects);
        mOriginalItems = new ArrayList<>(aObjects);
        mItems = new ArrayList<>(mOriginalItems);
        //++ date filter
        final Calendar currentTime = GregorianCalendar.getInstance();
        currentTime.set(Calendar.HOUR_OF_DAY, 0);
        currentTime.set(Calendar.MINUTE, 0);
        currentTime.set(Calendar.SECOND, 0);
        currentTime.set(Calendar.MILLISECOND, 0);
        // Taken once at construction, so the window stays anchored to the day the adapter was
        // created.
        mStarToday = currentTime.getTime();

        // Called from the constructor, so an overriding getFilter runs before subclass fields are
        // initialised.
        updateFilterRange();
        //--
    }

    @Override
    public int getCount() {
        // Returns 0 when mItems is null.
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int aPosition) {
        // Positions past the end return null instead of throwing.
        return aPosition < mItems.size() ? mItems.get(aPosition) : null;
    }


    /**
     * set the time filter interval according to the preferences
     */
    public void updateFilterRange() {
        mStartFilter = mStarToday.getTime();//current date with time 00:00:00.000
        // A missing preference reads as 4, which falls to the default branch and turns the filter
        // off.
        int preferences = LSAppHelper.getPreference().getInt("ls_pref_line_filter_position", 4);
        switch (preferences) {
            case 0: {// filter by today's date
                mStopFilter = mStartFilter + TODAY_INTERVAL;
                break;
            }
            case 1: {// filter by today's and tomorrow's date
                mStopFilter = mStartFilter + TWO_DAY_INTERVAL;
                break;
            }
            case 2: {// filter by week's date
                mStopFilter = mStartFilter + WEEK_INTERVAL;
                break;
            }
            case 3: {// filter by month's date
                mStopFilter = mStartFilter + MONTH_INTERVAL;
                break;
            }
            default: {//filter off
                // Zero bounds switch filtering off; isFilteredDate then passes every date.
                mStartFilter = 0;
                mStopFilter = 0;
            }
        }
        // Re-runs the filter with no constraint so rows are checked against the new window.
        getFilter().filter(null);
    }

    protected boolean isFilteredDate(Date aDate) {
        // Both bounds are inclusive.
        return mStartFilter == 0 || mStopFilter == 0 || (mStartFilter <= aDate.getTime() && aDate.getTime() <= mStopFilter);
    }

    /**
     * Validating all Events for Special cases
     */
    protected void checkIfAllSpecial(List<Event> aItems) {
        // Ends true only if every block of every event is special; the first non-special block
        // sets false and ends both loops. An empty list, or events with no blocks, leave the
        // previous value.
        events:
        for (Event event : aItems) {
            for (Block block : event.getBlocks()) {
                if (block.isSpecialCase()) {
                    mIsAllSpecial = true;
                }
                else {
                    mIsAllSpecial = false;
                    break events;
                }
            }
        }
    }

    /**
     * Validating Special case for single outcome
     */
    protected void checkIfAllSpecialOneOutcome(List<Event> aItems) {
        // When mIsAllSpecial is false the flag keeps its previous value; otherwise it ends true
        // only if every block is special with exactly one child.
        if (mIsAllSpecial) {
            events:
            for (Event event : aItems) {
                for (Block block : event.getBlocks()) {
                    if (block.isSpecialCase() && block.getChildrenCount() == 1) {
                        mIsAllSpecialOneOutcome = true;
                    }
                    else {
                        mIsAllSpecialOneOutcome = false;
                        break events;
                    }
                }
            }
        }
    }
}
