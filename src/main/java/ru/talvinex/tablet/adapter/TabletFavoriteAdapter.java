/*
 * Builds the flat list of favorite events for one favorite type, grouped by sport type and then by
 * topic. buildList reads the favorites from LSFavoritesHelper and walks each event up to its
 * parent Topic and grandparent Type. It collects them into ordered, de-duplicated groups and sorts
 * each level. Then it writes topic headers followed by their events into the inherited mItems
 * list. refreshList reruns that build and notifies observers, so it is the call to use after
 * favorites change.
 */
package ru.talvinex.tablet.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.adapter.LSBaseAdapter;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSFavoritesHelper;

public class TabletFavoriteAdapter extends LSBaseAdapter {

    private final LSFavoritesHelper.FavoriteType mType;
    /**
     * Orders types and topics by title; a null on either side counts as equal instead of throwing.
     */
    private final Comparator<Ttl> mComparator = new Comparator<Ttl>() {
        @Override
        public int compare(@NonNull Ttl lhs, @NonNull Ttl rhs) {
            return (lhs == null || rhs == null) ? 0 : lhs.getTitle().compareTo(rhs.getTitle());
        }
    };

    public TabletFavoriteAdapter(Activity aActivity, LSFavoritesHelper.FavoriteType aType) {
        super(aActivity, null);
        mType = aType;
        buildList();
    }

    public void refreshList() {
        buildList();
        notifyDataSetChanged();
    }

    @Override
    public void buildList() {
        // With no favorite type the build is skipped and mItems keeps whatever it held.
        if (mType == null) {
            return;
        }
        mItems.clear();
        List<Event> items = LSFavoritesHelper.getFavorites(mType);
        // Empty or null favorites leave mItems cleared and skip the special-case checks below.
        if (items != null && !items.isEmpty()) {
            List<Type> dataType = new ArrayList<>();
            // LinkedHashMap keeps first-seen order, and the contains checks drop duplicates
            // through equals, so an event listed twice appears once.
            Map<Type, List<Topic>> dataTopic = new LinkedHashMap<>();
            Map<Topic, List<Event>> dataEvent = new LinkedHashMap<>();
            for (Event event : items) {
                Type type = (Type) event.getParent().getParent();
                Topic topic = (Topic) event.getParent();
                if (!dataType.contains(type)) {
                    dataType.add(type);
                }
                if (!dataTopic.containsKey(type)) {
                    dataTopic.put(type, new ArrayList<Topic>());
                }
                if (!dataTopic.get(type).contains(topic)) {
                    dataTopic.get(type).add(topic);
                }
                if (!dataEvent.containsKey(topic)) {
                    dataEvent.put(topic, new ArrayList<Event>());
                }
                if (!dataEvent.get(topic).contains(event)) {
                    dataEvent.get(topic).add(event);
                }
            }
            Collections.sort(dataType, mComparator);
            for (List<Topic> t : dataTopic.values()) {
                Collections.sort(t, mComparator);
            }
            for (List<Event> e : dataEvent.values()) {
                // Events use their own natural ordering, unlike types and topics, which are sorted
                // by title.
                Collections.sort(e);
            }
            // Types act only as a grouping key and are never added to mItems. For example, types B
            // and A, with A holding topic T1 with events e1 and e2, flatten to T1, e1, e2, then
            // B's topics.
            for (Type type : dataType) {
                for (Topic topic : dataTopic.get(type)) {
                    mItems.add(topic);
                    mItems.addAll(dataEvent.get(topic));
                }
            }
            checkIfAllSpecial(items);
            checkIfAllSpecialOneOutcome(items);
        }
    }
}
