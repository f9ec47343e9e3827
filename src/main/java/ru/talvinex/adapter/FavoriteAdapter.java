/*
 * Builds the favourite events list: each favourite's topic row followed by that topic's events,
 * with topics kept together by the type they belong to. refreshList rebuilds from
 * LSFavoritesHelper and then notifies observers. The special-case flags of the base class are
 * recomputed from the same favourites.
 */
package ru.talvinex.adapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.helper.LSFavoritesHelper;

public final class FavoriteAdapter extends LSBaseAdapter {

    public FavoriteAdapter(Activity aActivity, String aBackStack) {
        super(aActivity, aBackStack);
    }

    /**
     * Rebuilds before notifying so observers see the new rows.
     */
    public void refreshList() {
        buildList();
        notifyDataSetChanged();
    }

    /**
     * mItems: favorites grouped by topic, each topic followed by its events
     */
    @Override
    public void buildList() {
        mItems.clear();

        // LinkedHashMaps keep first-seen order at both levels: type, then topic, then its events.
        final Map<Ttl, Map<Ttl, List<Ttl>>> mapAll = new LinkedHashMap<>();

        for (Event event : LSFavoritesHelper.getFavorites()) {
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

        // Only topics and events go into mItems. Favourites A in topic1, B in topic2 and C in
        // topic1, all of one type, give topic1, A, C, topic2, B.
        for (Map.Entry<Ttl, Map<Ttl, List<Ttl>>> entry : mapAll.entrySet()) {
            for (Map.Entry<Ttl, List<Ttl>> itemEntry : entry.getValue().entrySet()) {
                mItems.add(itemEntry.getKey());
                mItems.addAll(itemEntry.getValue());
            }
        }

        // The flags are computed over the raw favourites, not the grouped rows.
        checkIfAllSpecial(LSFavoritesHelper.getFavorites());
        checkIfAllSpecialOneOutcome(LSFavoritesHelper.getFavorites());
    }
}
