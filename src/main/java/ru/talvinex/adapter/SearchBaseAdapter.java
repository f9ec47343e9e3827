/*
 * Base for search result lists. It flattens a set of events into rows where each topic is followed
 * by its events, grouped first by the topic's parent, and keeps first-seen order. It reports two
 * row kinds, topic and event, for view recycling, and records whether every block it checks is a
 * special case. Subclasses supply getView and build on mItems and isFirstTopic.
 */
package ru.talvinex.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;

public abstract class SearchBaseAdapter extends BaseAdapter {

    /**
     * TYPE_UNDEF is returned for positions past the end of the list; only the other two are
     * counted as view types.
     */
    protected static final int TYPE_UNDEF   = -1;
    protected static final int TYPE_TOPIC   = 0;
    protected static final int TYPE_EVENT   = 1;

    protected final List<Ttl> mItems = new ArrayList<>();
    protected boolean mIsAllSpecial;

    /**
     * Установить список табло.
     *
     * @param items список табло
     */
    public void setItems(List<? extends Ttl> items) {
        // The list is rebuilt from scratch on each call, so repeated calls never add duplicates.
        mItems.clear();

        // группировка событий по соревнованиям
        // Pre-order list: Competition(Topic) -> Events(Event)
        Map<Ttl, Map<Ttl, List<Ttl>>> mapAll = new LinkedHashMap<>();

        // Transform to pre-order list
        for (Ttl event : items) {
            // Each event needs a parent topic that has its own parent. Events are bucketed by type
            // and then by topic, and LinkedHashMap keeps first-seen order. Example: events e1 in
            // T1, e2 in T2 and e3 in T1, all of one type, give the rows T1, e1, e3, T2, e2.
            Ttl type = event.getParent().getParent(); // Type
            Ttl topic = event.getParent(); // Topic

            if (!mapAll.containsKey(type)) {
                mapAll.put(type, new LinkedHashMap<>());
            }
            if (!mapAll.get(type).containsKey(topic)) {
                mapAll.get(type).put(topic, new ArrayList<>());
            }
            mapAll.get(type).get(topic).add(event); // Event
        }
        for (Map.Entry<Ttl, Map<Ttl, List<Ttl>>> entry : mapAll.entrySet()) {
            for (Map.Entry<Ttl, List<Ttl>> ttlListEntry : entry.getValue().entrySet()) {
                mItems.add(ttlListEntry.getKey());   // Topic
                mItems.addAll(ttlListEntry.getValue());
            }
        }

        //если нет обычных событий, то вывести спец события
        mIsAllSpecial = false;
        // Labelled so that the first non-special block ends the scan of all events at once. The
        // flag ends true only if at least one block was seen and every block seen was special;
        // events without blocks leave it unchanged.
        events:
        for (Ttl ttl : mItems) {
            if (ttl instanceof Event) {
                Event item = (Event) ttl;

                for (Block block : item.getBlocks()) {
                    if (block.isSpecialCase()) {
                        mIsAllSpecial = true;
                    } else {
                        mIsAllSpecial = false;
                        break events;
                    }
                }
            }
        }

        notifyDataSetChanged();
    }

    public List<? extends Ttl> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end give null instead of throwing; negative positions still throw.
        return ((i < mItems.size()) ? mItems.get(i) : null);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a Topic counts as an event row.
        return ((position < mItems.size()) ? ((mItems.get(position) instanceof Topic) ? TYPE_TOPIC : TYPE_EVENT) : TYPE_UNDEF);
    }

    /**
     * Флаг первого соревнования.
     *
     * @param topic топик
     * @param position позиция
     * @return флаг первого соревнования
     */
    protected boolean isFirstTopic(Topic topic, int position) {
        // Scans backward from position down to 0 and returns false at the first topic whose parent
        // has the same nid. It returns true when none is found or when position is 0 or less.
        String parentNid = topic.getParent().getNid();
        if (position > 0) {
            for (int i = position; i >= 0; i--) {
                Ttl item = mItems.get(i);
                if ((item instanceof Topic) && (item.getParent().getNid().equals(parentNid))) {
                    return false;
                }
            }
        }
        return true;
    }

}
