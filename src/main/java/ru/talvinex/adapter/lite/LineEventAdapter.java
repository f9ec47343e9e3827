/*
 * Serves Event rows from the lists held by LineBaseAdapter, with a Filter that narrows them.
 * setItems replaces the source list mOriginalItems and calls updateFilterRange. The filter then
 * builds a new list of events whose bet-closing date passes isFilteredDate, and publishResults
 * swaps it into mItems. getView returns the recycled view unchanged, so rows are not bound here.
 */
package ru.talvinex.adapter.lite;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.adapter.LineBaseAdapter;
import ru.talvinex.api.model.line.Event;

public final class LineEventAdapter extends LineBaseAdapter<Event> {

    /**
     * Pattern text is read from the app's string resources once, when the class is loaded, and
     * uses the device's default locale.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat(LSApplication.getInstance().getString(R.string.event_line_format), Locale.getDefault());

    /**
     * Created on the first getFilter call and reused after that, so every caller filters through
     * the same instance.
     */
    private EventFilter mFilter;

    private final Activity mActivity;
    private final Handler mMenuHandler;

    public LineEventAdapter(Activity activity, Handler menuHandler, List<Event> items, String eventType) {
        // Passes 0 as the layout resource, because this class does no inflation of its own.
        super(activity, 0, items);
        mActivity = activity;
        mMenuHandler = menuHandler;
    }

    /**
     * Only the unfiltered source changes here. The visible list mItems changes only when the
     * filter publishes a result.
     */
    public void setItems(List<Event> items){
        mOriginalItems.clear();
        mOriginalItems.addAll(items);
        updateFilterRange();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Returns the recycled view as given, which is null when the list has none to offer.
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if(mFilter == null){
            mFilter = new EventFilter();
        }
        return mFilter;
    }

    private class EventFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            ArrayList<Event> filteredEvents = new ArrayList<>();

            for (Event event : mOriginalItems) {
                if (isFilteredDate(event.getFinBetDate())){
                    filteredEvents.add(event);
                }
            }

            results.values = filteredEvents;
            results.count = filteredEvents.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list reference rather than copying into it. The cast matches the
            // ArrayList built in performFiltering.
            mItems = (List<Event>) results.values;
            notifyDataSetChanged();
        }
    }
}
