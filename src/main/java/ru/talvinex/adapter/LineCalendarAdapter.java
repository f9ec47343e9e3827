/*
 * Builds the calendar list from LSCalendarHelper items, grouped by type and then topic, so each
 * topic row is followed by its events. refreshList rebuilds and then notifies observers. The
 * special-case flags are recomputed from the same calendar items.
 */
package ru.talvinex.adapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.R;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.helper.LSCalendarHelper;

public class LineCalendarAdapter extends LSBaseAdapter {


    public LineCalendarAdapter(Activity aActivity){
        // Passes a null back stack name, the small header layout and a true flag to LSBaseAdapter;
        // the panel width comes from the tablet live panel margin dimension.
        super(aActivity,null,R.layout.item_event_header_small, true);
        mPanelWidth = (int) aActivity.getResources().getDimension(R.dimen.tablet_live_panel_margin);
    }

    public void refreshList() {
        // Rebuilds before notifying so observers see the new rows.
        buildList();
        notifyDataSetChanged();
    }

    @Override
    public void buildList() {
        mItems.clear();

        // Events are grouped by their parent's parent, then by parent, in first-seen order.
        final Map<Ttl, Map<Ttl, List<Ttl>>> mapAll = new LinkedHashMap<>();

        for (Event event : LSCalendarHelper.getInstance().getCalendarItems()) {
            final Ttl type = event.getParent().getParent();
            final Ttl topic = event.getParent();

            if (!mapAll.containsKey(type)) {
                mapAll.put(type, new LinkedHashMap<Ttl, List<Ttl>>());
            }

            if (!mapAll.get(type).containsKey(topic)) {
                mapAll.get(type).put(topic, new ArrayList<Ttl>());
            }

            mapAll.get(type).get(topic).add(event);
        }

        for (Map.Entry<Ttl, Map<Ttl, List<Ttl>>> entry : mapAll.entrySet()) {
            for (Map.Entry<Ttl, List<Ttl>> itemEntry : entry.getValue().entrySet()) {
                // Only the topic and its events are added; the type level just keeps topics of one
                // type next to each other.
                mItems.add(itemEntry.getKey());
                mItems.addAll(itemEntry.getValue());
            }
        }

        // The flags are computed over the raw calendar items, not the grouped rows.
        checkIfAllSpecial(LSCalendarHelper.getInstance().getCalendarItems());
        checkIfAllSpecialOneOutcome(LSCalendarHelper.getInstance().getCalendarItems());

    }
}
