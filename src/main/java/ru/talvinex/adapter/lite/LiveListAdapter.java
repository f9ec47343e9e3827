/*
 * Turns a mixed list of Ttl objects into flat rows of topics and events for a list view, with two
 * view types: 0 for Topic and 1 for Event. The constructor builds the rows without notifying.
 * updateItems clears them, rebuilds them and then notifies observers. getView returns the recycled
 * view unchanged, so rows are not bound here.
 */
package ru.talvinex.adapter.lite;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;

public final class LiveListAdapter extends BaseAdapter {

    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Holds only Topic and Event objects, in input order, as chosen by buildListPresentation.
     */
    private final List<Ttl> mItems = new ArrayList<>();
    private final boolean mUseTopicHeader;
    private final Activity mActivity;
    private final Handler mMenuHandler;

    /**
     * The Activity, Handler and header flag are kept in final fields. Rows are built directly from
     * the given list, and null is treated as empty.
     */
    public LiveListAdapter(Activity activity, List<? extends Ttl> items, boolean useTopicHeader, Handler menuHandler) {
        mMenuHandler = menuHandler;
        mActivity = activity;
        mUseTopicHeader = useTopicHeader;
        buildListPresentation(items);
    }

    public void updateItems(List<? extends Ttl> items){
        // Clearing first is required, because buildListPresentation only appends.
        mItems.clear();
        buildListPresentation(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows have no stable ids.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Must stay between 0 and getViewTypeCount() - 1; rows that are not Topic fall into type
        // 1, which here can only be Event.
        return mItems.get(position) instanceof Topic ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

    // Keeps topics and events, skips types and stops at the first item of any other kind
    private void buildListPresentation(List<? extends Ttl> items) {
        // A null list leaves the rows unchanged: empty in the constructor, and empty after
        // updateItems since it clears first.
        if(items != null) {
            for (Ttl ttl : items) {
                if(ttl instanceof Topic || ttl instanceof Event) {
                    mItems.add(ttl);
                } else {
                    // Processing ends at the first element that is neither Topic, Event nor Type,
                    // and everything after it is dropped. For example, [Topic, Type, Event, X,
                    // Topic] keeps [Topic, Event].
                    if(!(ttl instanceof Type)) return;
                }
            }
        }
    }
}
