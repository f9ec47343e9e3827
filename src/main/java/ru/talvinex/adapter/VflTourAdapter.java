/*
 * Shows each Topic as a row with a tour number, a time and a status text, in order of when betting
 * on the topic closes. setItems copies the given list into mItems and sorts it with COMPARATOR;
 * getCount, getItem, isEnabled and getView all read that sorted copy. isEnabled and getView both
 * call isAfterBroadcasting, which looks one row ahead, so the state of a row depends on the topic
 * after it and on the current clock. Callers must notify the list after setItems, because it does
 * not do so itself.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.utils.LSTimeZoneUtils;

public class VflTourAdapter extends ArrayAdapter<Topic> {

    /**
     * Hour-and-minute pattern in the device's default locale, shared by every row's time text.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private static final int ITEM_STOP_BET = 0;
    private static final int ITEM_BROADCAST = 1;
    private static final int ITEM_ACTIVE_BET = 2;

    /**
     * Sorted copy of the caller's list. The list handed to the superclass constructor is not read
     * by the overrides below, so changes to it are not shown until setItems is called again.
     */
    private final List<Topic> mItems = new ArrayList<>();

    /**
     * Orders topics by the finBetDate of their first sorted child, earliest first. Topics without
     * children come before those with children and keep their relative order.
     */
    private static final Comparator<Topic> COMPARATOR = new Comparator<Topic>() {
        @Override
        public int compare(Topic lhs, Topic rhs) {
            // Worked case: lhs childless and rhs with children gives 0 - 1 = -1, so lhs sorts
            // first; both childless gives 0, which keeps their order because Collections.sort is
            // stable.
            if (!lhs.hasChildren() || !rhs.hasChildren()) {
                return (lhs.hasChildren() ? 1 : 0) - (rhs.hasChildren() ? 1 : 0);
            }
            // Relies on hasChildren meaning the sorted child list has at least one entry, since
            // get(0) throws on an empty list.
            long l = lhs.getSortedChildren().get(0).getFinBetDate().getTime();
            long r = rhs.getSortedChildren().get(0).getFinBetDate().getTime();
            // Compares the two longs directly, because casting their difference to int could
            // overflow and flip the sign.
            return l < r ? -1 : (l == r ? 0 : 1);
        }
    };

    /**
     * Fallback times in epoch milliseconds, indexed by row position, shown for fake or childless
     * topics; setItems empties it.
     */
    private final List<Long> mTimes = new ArrayList<>();
    /**
     * Read once from the application resources when the class is loaded. getView uses index 0 for
     * finished or unavailable rows, 1 while the topic reports broadcasting and 2 otherwise, so the
     * array needs at least three entries.
     */
    private static final String[] TOUR_STATUSES = LSApplication.getInstance()
            .getResources()
            .getStringArray(R.array.vfl_tour_status);

    public VflTourAdapter(Context context, List<Topic> items) {
        super(context, R.layout.item_vfl_topic, items);
        // Sorts right away, so the first layout pass already sees rows in bet-closing order.
        setItems(items);
    }

    public void setItems(List<Topic> items) {
        // Both lists are cleared first, so positions stored in mTimes from an earlier list cannot
        // attach to the new rows.
        mItems.clear();
        mTimes.clear();
        mItems.addAll(items);
        Collections.sort(mItems, COMPARATOR);
    }

    @Override
    public boolean isEnabled(int position) {
        Topic item = mItems.get(position);
        // A row is clickable only if it is a real topic with children and the next topic is not
        // about to close. For example, a fake topic, or one followed by a topic closing in 3
        // seconds, is disabled.
        return item != null && !item.isFake() && item.hasChildren() && !isAfterBroadcasting(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Topic getItem(int position) {
        // Returns null past the end instead of throwing; isEnabled and getView index mItems
        // directly and have no such guard.
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceHolder holder = null;
        // Inflates a new row only when there is no view to recycle, and stores the looked-up text
        // views in its tag so recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_vfl_topic, parent, false);
            if (convertView != null) {
                holder = new PlaceHolder();
                holder.mTimeView = (TextView) convertView.findViewById(R.id.titleVflTopicTime);;
                holder.mTitleView = (TextView) convertView.findViewById(R.id.titleVflTopicTitle);;
                holder.mStatusView = (TextView) convertView.findViewById(R.id.titleVflTopicStatus);
                convertView.setTag(holder);
            }
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        Topic item = mItems.get(position);
        // If inflation returned null, holder stays null and the row is returned without being
        // bound.
        if (item == null || holder == null) return convertView;

        boolean isEnabled = isEnabled(position);
        // The row and all three text views get the same enabled state, so every state-dependent
        // style on them follows the row.
        convertView.setEnabled(isEnabled);
        holder.mTitleView.setEnabled(isEnabled);
        holder.mStatusView.setEnabled(isEnabled);
        holder.mTimeView.setEnabled(isEnabled);

        // Numbers rows so the last one is always VFL_TOUR_COUNT. For example, if VFL_TOUR_COUNT
        // were 10 and there were 4 items, position 0 gets 10 - 4 + 0 + 1 = 7 and position 3 gets
        // 10.
        final int pos = LSAppHelper.VFL_TOUR_COUNT - mItems.size() + position + 1;
        holder.mTitleView.setText(getContext().getString(R.string.vfl_tour_number_title, pos));
        if (!item.isFake() && item.hasChildren()) {
            // The look-ahead check comes first, so a topic still broadcasting shows status 0 once
            // the next topic is within 5 seconds of closing.
            if (isAfterBroadcasting(position)){
                holder.mStatusView.setText(TOUR_STATUSES[0]);
            } else {
                if (item.isBroadcasting()){
                    holder.mStatusView.setText(TOUR_STATUSES[1]);
                } else {
                    holder.mStatusView.setText(TOUR_STATUSES[2]);
                }
            }
            // Shows the same first-child close time that COMPARATOR sorts on.
            holder.mTimeView.setText(LSTimeZoneUtils.format(FORMAT, item.getSortedChildren().get(0).getFinBetDate()));
        } else {
            // Fake or childless rows show a time only if mTimes has an entry at this position;
            // otherwise the time is blank and the status uses index 0.
            holder.mTimeView.setText(position < mTimes.size()
                    ? LSTimeZoneUtils.format(FORMAT, new Date(mTimes.get(position))) : "");
            holder.mStatusView.setText(TOUR_STATUSES[0]);
        }

        return convertView;
    }

    // True when the next tour stops accepting bets in less than 5 seconds
    private boolean isAfterBroadcasting(int position) {
        // The last row always gets false. A next topic that has already closed also counts:
        // closing at now - 1000 gives -1000 < 5000, and closing at now + 3000 gives 3000 < 5000,
        // both true, while now + 8000 gives false.
        int i = position + 1;
        return
                i < getCount() &&
                mItems.get(i).hasChildren() && mItems.get(i).getSortedChildren().get(0).getFinBetDate().getTime() - System.currentTimeMillis() < 5000;
    }

    /**
     * View holder kept in the row's tag. It holds the three text views that getView fills.
     */
    private static class PlaceHolder{
        public TextView mTimeView;
        public TextView mTitleView;
        public TextView mStatusView;
    }
}
