/*
 * Keeps favorite events and favorite topics in static in-memory collections, writes them to
 * LSAppHelper files as nid lists, and rebuilds them from those files against the current live and
 * line data. Each favorite event maps to a Boolean that is true when it was added as live and
 * false when added as line; topics are kept apart, together with their child events. Most mutators
 * end by calling saveFavorites, and adding or removing an event also replaces the sticky
 * FavoriteListChangedEvent on the default EventBus. On logout the sets are copied to files
 * suffixed with the sanitized login and then cleared; on login those files are read back,
 * resolving nids first in the current live data and then through a filtered line request, after
 * which broadcasts refresh the drawer and menu.
 */
package ru.talvinex.helper;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;

import ru.talvinex.LSAppHelper;
import ru.talvinex.LSApplication;
import ru.talvinex.api.callback.LineCallback;
import ru.talvinex.api.model.Ttl;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Line;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.event.FavoriteListChangedEvent;

public final class LSFavoritesHelper {

    /**
     * Favorite topics in insertion order; contains and remove on this list use Topic equality,
     * while the lookup methods below compare nids explicitly.
     */
    private static final List<Topic> mFavoritesChampionat = new ArrayList<>();
    /**
     * Favorite events mapped to their live flag; as a ConcurrentHashMap it rejects null keys and
     * values with NullPointerException.
     */
    private static final Map<Event, Boolean> mFavorites = new ConcurrentHashMap<>();
    /**
     * Scratch map used only by refreshFavorites to hold replacement Event objects until its pass
     * over mFavorites is finished.
     */
    private static final Map<Event, Boolean> mUpdatedEvents = new ConcurrentHashMap<>();
    /**
     * Base file names; login copies add "_" plus the sanitized login, e.g. "ls_favorites_a_b".
     */
    private static final String FILE_FAVORITE = "ls_favorites";
    private static final String FILE_FAVORITE_CHAMPIONAT = "ls_favorites_championat";

    /**
     * Returns the live key-set view, so later changes to the map show through it, and removals
     * through the view remove the favorite without saving.
     */
    public static Set<Event> getFavorites() {
        return mFavorites.keySet();
    }

    /**
     * Live and Line select by the stored flag, e.g. {A:true, B:false} gives [A] for Live and [B]
     * for Line; All gives every event and then each topic's children, keeping duplicates;
     * Championat gives an empty list.
     */
    public static List<Event> getFavorites(final FavoriteType aFavoriteType) {
        List<Event> favorites = new ArrayList<>();
        if (aFavoriteType != FavoriteType.Championat && aFavoriteType != FavoriteType.All) {
            for (Map.Entry<Event, Boolean> entry : mFavorites.entrySet()) {
                switch (aFavoriteType) {
                    case Live:
                        if (entry.getValue()) {
                            favorites.add(entry.getKey());
                        }
                        break;
                    case Line:
                        if (!entry.getValue()) {
                            favorites.add(entry.getKey());
                        }
                        break;
                }
            }
        }
        if (aFavoriteType == FavoriteType.All) {
            favorites.addAll(mFavorites.keySet());
            for (Topic topic : mFavoritesChampionat) {
                favorites.addAll(topic.getChildren());
            }
        }
        return favorites;
    }

    /**
     * Returns the backing list itself, so a caller's edits change the favorites without saving
     * them.
     */
    public static List<Topic> getFavoritesChampionat() {
        return mFavoritesChampionat;
    }

    /**
     * Counts every favorite event plus, per topic, the children not already favorites; e.g. events
     * {B, C}, one topic with children [B, D]: 2 + (2 − 1) = 3, returned as "3".
     */
    public static String getFavoritesCount() {
        int favCount = 0;
        if (mFavorites != null && !mFavorites.isEmpty()) {
            favCount += mFavorites.size();
        }
        if (mFavoritesChampionat != null && !mFavoritesChampionat.isEmpty()) {
            for (Topic topic : mFavoritesChampionat) {
                if (mFavorites != null && topic.hasChildren()) {
                    int containsCount = 0;
                    for (Event event : mFavorites.keySet()) {
                        // Matches by Event equality, unlike the nid comparison in isFavorite.
                        if (topic.getChildren().contains(event)) {
                            containsCount++;
                        }
                    }
                    favCount += (topic.getChildrenCount() - containsCount);
                } else {
                    favCount += topic.getChildrenCount();
                }

            }
        }
        return "" + favCount;
    }

    /**
     * Does not subtract overlap as the count does; a favorite topic with no children leaves the
     * result true.
     */
    public static boolean isEmpty() {
        int favCount = 0;
        if (mFavorites != null && !mFavorites.isEmpty()) {
            favCount += mFavorites.size();
        }
        if (mFavoritesChampionat != null && !mFavoritesChampionat.isEmpty()) {
            for (Topic topic : mFavoritesChampionat) {
                favCount += topic.getChildrenCount();
            }
        }

        return favCount == 0;
    }

    /**
     * An event already present by equality is ignored: no bus post and no save.
     */
    public static void addToFavorites(final Event event, final boolean isLive) {
        if (!mFavorites.containsKey(event)) {
            mFavorites.put(event, isLive);
            // Drops the old sticky instance and posts a fresh one, which current subscribers get
            // now and later registrants get on registering.
            EventBus.getDefault().removeStickyEvent(FavoriteListChangedEvent.class);
            EventBus.getDefault().postSticky(new FavoriteListChangedEvent());
            saveFavorites();
        }
    }

    /**
     * A topic without children is still kept in memory but triggers no write, and saveFavorites
     * would leave it out of the file anyway.
     */
    public static void addChampionatToFavorite(final Topic aTopic) {
        if (!mFavoritesChampionat.contains(aTopic)) {
            mFavoritesChampionat.add(aTopic);
            if (aTopic.hasChildren()) {
                saveFavorites();
            }
        }
    }

    /**
     * Matches by nid, so a different Event object carrying the same nid removes the stored one;
     * with no match nothing is posted or saved.
     */
    public static void removeFromFavorites(final Event event) {
        if (mFavorites == null || mFavorites.isEmpty()) {
            return;
        }

        Event found = null;
        for (Event eventFavorite : mFavorites.keySet()) {
            if (event.getNid().equals(eventFavorite.getNid())) {
                found = eventFavorite;
                break;
            }
        }
        if (found != null) {
            mFavorites.remove(found);
            EventBus.getDefault().removeStickyEvent(FavoriteListChangedEvent.class);
            EventBus.getDefault().postSticky(new FavoriteListChangedEvent());
            saveFavorites();
        }
    }

    /**
     * Each character outside letters, digits, dot and hyphen becomes "_", e.g. "a b@c" gives
     * "a_b_c"; the suffixed copy is written before both collections are cleared and the unsuffixed
     * files are overwritten with empty data.
     */
    public static void removeAllOnLogout(final String aLogin) {
        if (mFavorites != null) {
            saveFavoritesForLogin(mFavorites, mFavoritesChampionat, aLogin.replaceAll("[^a-zA-Z0-9.-]", "_"));
            mFavorites.clear();
            mFavoritesChampionat.clear();
            saveFavorites();
        }
    }

    /**
     * Matches by nid; nothing is saved when no topic matches.
     */
    public static void removeChampionatFromFavorite(final Topic aTopic) {
        if (mFavoritesChampionat == null || mFavoritesChampionat.isEmpty()) {
            return;
        }

        Topic found = null;
        for (Topic item : mFavoritesChampionat) {
            if (aTopic.getNid().equals(item.getNid())) {
                found = item;
                break;
            }
        }
        if (found != null) {
            mFavoritesChampionat.remove(found);
            saveFavorites();
        }
    }

    /**
     * Uses the same sanitizing as logout, so it reads the files written there; loaded items are
     * added to what is already held. The save here runs before any line request started by the
     * load completes, and that callback saves again.
     */
    public static void addAllOnLogin(final String aLogin) {
        loadFavorites("_" + aLogin.replaceAll("[^a-zA-Z0-9.-]", "_"));
        saveFavorites();

    }

    /**
     * Matches by nid, not by Event equality.
     */
    public static boolean isFavorite(final Event event) {
        if (mFavorites == null || mFavorites.isEmpty()) {
            return false;
        }
        for (Event eventFavorite : mFavorites.keySet()) {
            if (event.getNid().equals(eventFavorite.getNid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Yields false both for a non-favorite and for a line favorite, so isFavorite is needed to
     * tell the two apart.
     */
    public static Boolean isLiveFavorite(final Event event) {
        if (mFavorites == null || mFavorites.isEmpty()) {
            return false;
        }

        for (Map.Entry<Event, Boolean> eventFavorite : mFavorites.entrySet()) {
            if (event.getNid().equals(eventFavorite.getKey().getNid())) {
                return eventFavorite.getValue();
            }
        }
        return false;
    }

    public static boolean isChampionatFavorite(final Topic aTopic) {
        if (mFavoritesChampionat == null || mFavoritesChampionat.isEmpty()) {
            return false;
        }

        for (Topic item : mFavoritesChampionat) {
            if (item.getNid().equals(aTopic.getNid())) {
                return true;
            }
        }
        return false;

    }

    /**
     * Builds a query fragment of "&filter=" parts and returns "" when nothing applies; live
     * favorites never appear. On a phone only line favorites are listed, each with "_0" appended,
     * e.g. "&filter=42_0"; on a tablet line favorites appear without the suffix, followed by every
     * child event of each favorite topic.
     */
    public static String getFavoriteFilter() {
        String filter = "";

        if (!LSApplication.getInstance().isTablet()) {
            if (mFavorites != null && !mFavorites.isEmpty()) {
                for (Map.Entry<Event, Boolean> eventFavorite : mFavorites.entrySet()) {
                    if (!eventFavorite.getValue()) {
                        filter += "&filter=" + eventFavorite.getKey().getNid() + "_0";
                    }
                }
            }
        } else {
            if (LSApplication.getInstance().isTablet()) {
                if (mFavorites != null && !mFavorites.isEmpty()) {
                    for (Map.Entry<Event, Boolean> eventFavorite : mFavorites.entrySet()) {
                        if (!eventFavorite.getValue()) {
                            filter += "&filter=" + eventFavorite.getKey().getNid();
                        }
                    }
                }
                if (mFavoritesChampionat != null && !mFavoritesChampionat.isEmpty()) {
                    for (Topic topic : mFavoritesChampionat) {
                        if (topic.hasChildren()) {
                            for (Event event : topic.getChildren()) {
                                filter += "&filter=" + event.getNid();
                            }
                        }
                    }
                }
            }
        }
        return filter;
    }

    /**
     * With current live data, a favorite stays as is when its nid finds the same Event object in
     * live data, or any Event in line data; it is swapped for the new object, keeping its flag,
     * when live data holds a different Event with that nid; otherwise it is removed.
     */
    public static void refreshFavorites() {
        if (LSAppHelper.getCurrentLive() != null) {
            // Remove ended events from favorites
            Iterator<Map.Entry<Event, Boolean>> iterator = mFavorites.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Event, Boolean> pairs = iterator.next();
                String nid = pairs.getKey().getNid();
                boolean deleted = false;

                Ttl item = LSAppHelper.getCurrentLive().getItemByNid(nid);
                if (item == null || !(item instanceof Event)) {
                    // try to find in line
                    if (LSAppHelper.getCurrentLine() != null) {
                        item = LSAppHelper.getCurrentLine().getItemByNid(nid);
                        if (item == null || !(item instanceof Event)) {
                            deleted = true;
                        }
                    } else {
                        deleted = true;
                    }
                } else if (item != pairs.getKey()) {
                    // replace favorite event by updated one
                    mUpdatedEvents.put((Event) item, pairs.getValue());
                    // The old key is dropped here and the new object is added only after the loop,
                    // so the ongoing iteration over mFavorites is not given entries inserted
                    // during it.
                    deleted = true;
                }
                if (deleted) {
                    iterator.remove();
                }
            }
            if (!mUpdatedEvents.isEmpty()) {
                mFavorites.putAll(mUpdatedEvents);
                mUpdatedEvents.clear();
            }
        }

        // Runs even without current live data, rewriting the files from the unchanged collections.
        saveFavorites();
    }

    /**
     * Reads the unsuffixed files, the ones saveFavorites writes.
     */
    public static void loadFavorites() {
        loadFavorites("");
    }

    /**
     * When both files are missing or empty, only the drawer broadcast is sent; when data exists
     * but no current live data is available, nothing is loaded and nothing is broadcast.
     */
    private static void loadFavorites(final String aLoginFileName) {
        final Map<String, Boolean> favoriteNids = (Map<String, Boolean>) LSAppHelper.loadFromFile(FILE_FAVORITE + aLoginFileName);
        final List<String> favoriteChampionatNids = (List<String>) LSAppHelper.loadFromFile(FILE_FAVORITE_CHAMPIONAT + aLoginFileName);

        if ((favoriteNids == null || favoriteNids.isEmpty()) && (favoriteChampionatNids == null || favoriteChampionatNids.isEmpty())) {
            LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.drawer.update"));
            return;
        }

        if (LSAppHelper.getCurrentLive() != null) {
            final StringBuilder filter = new StringBuilder();
            if (favoriteNids != null) {
                // Nids found in live data are added at once and removed from favoriteNids, so the
                // line callback looks up only the rest; unresolved nids go into the filter.
                Iterator<Map.Entry<String, Boolean>> iterator = favoriteNids.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Boolean> pairs = iterator.next();
                    Ttl item = LSAppHelper.getCurrentLive().getItemByNid(pairs.getKey());
                    if (item != null && item instanceof Event) {
                        mFavorites.put((Event) item, pairs.getValue());
                        iterator.remove();
                    } else {
                        filter.append("&filter=").append(pairs.getKey());
                    }
                }
            }
            // Every stored topic nid and child nid is requested, since the file lists each topic
            // followed by its children.
            if (favoriteChampionatNids != null) {
                for (String nid : favoriteChampionatNids) {
                    filter.append("&filter=").append(nid);
                }
            }

            if (filter.length() > 0) {
                LSAppHelper.setLineFilter(filter.toString());
                // The line filter is set only for this request and reset in both onComplete and
                // onError.
                LSAppHelper.requestLine(new LineCallback() {

                    @Override
                    public void onComplete(final Line line) {
                        LSAppHelper.resetLineFilter();
                        if (favoriteNids != null) {
                            for (String nid : favoriteNids.keySet()) {
                                Ttl item = line.getItemByNid(nid);
                                if (item != null && item instanceof Event) {
                                    // Skips events already present so their stored flag is not
                                    // overwritten.
                                    if (!mFavorites.containsKey(item)) {
                                        mFavorites.put((Event) item, favoriteNids.get(nid));
                                    }
                                }
                            }
                        }
                        if (favoriteChampionatNids != null) {
                            for (String nid : favoriteChampionatNids) {
                                Ttl item = line.getItemByNid(nid);
                                // instanceof is false for null, and child-event nids from the
                                // topic list resolve to Events, so both are skipped here.
                                if (item instanceof Topic) {
                                    if (!mFavoritesChampionat.contains(item)) {
                                        mFavoritesChampionat.add((Topic) item);
                                    }
                                }
                            }
                        }

                        saveFavorites();
                        LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.drawer.update"));
                        // Only this path reports has_line_outcomes as true.
                        LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.menu.update")
                                .putExtra("has_line_outcomes", true));
                    }

                    @Override
                    public void onError(final String error) {
                        LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.drawer.update"));
                        LSAppHelper.resetLineFilter();
                    }

                });
            } else {
                // Reached when every saved event resolved in live data and no topic nids were
                // stored, so no request is made.
                saveFavorites();
                LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.drawer.update"));
                LSApplication.getInstance().sendBroadcast(new Intent("ru.talvinex.mainactivity.menu.update"));
            }
        }
    }

    /**
     * Writes events as a nid-to-flag map in the map's iteration order and topics as one flat list
     * of each topic nid followed by its children's nids, e.g. topic T with E1 and E2 gives ["T",
     * "E1", "E2"]; topics without children are omitted.
     */
    private static void saveFavorites() {
        Map<String, Boolean> favoriteNids = new LinkedHashMap<>();
        for (Map.Entry<Event, Boolean> item : mFavorites.entrySet()) {
            favoriteNids.put(item.getKey().getNid(), item.getValue());
        }
        LSAppHelper.saveToFile(FILE_FAVORITE, favoriteNids);

        List<String> favoriteChampionatNids = new ArrayList<>();
        for (Topic topic : mFavoritesChampionat) {
            if (topic.hasChildren()) {
                favoriteChampionatNids.add(topic.getNid());
                for (Event event : topic.getChildren()) {
                    favoriteChampionatNids.add(event.getNid());
                }
            }
        }
        LSAppHelper.saveToFile(FILE_FAVORITE_CHAMPIONAT, favoriteChampionatNids);
    }

    /**
     * Same format as saveFavorites, written to files suffixed with "_" and the given name.
     */
    private static void saveFavoritesForLogin(final Map<Event, Boolean> aFavorites, final List<Topic> aFavoriteChampionates, final String aFileName) {
        Map<String, Boolean> favoriteNids = new LinkedHashMap<>();
        for (Map.Entry<Event, Boolean> item : aFavorites.entrySet()) {
            favoriteNids.put(item.getKey().getNid(), item.getValue());
        }
        LSAppHelper.saveToFile(FILE_FAVORITE + "_" + aFileName, favoriteNids);

        List<String> favoriteChampionatNids = new ArrayList<>();
        for (Topic topic : aFavoriteChampionates) {
            if (topic.hasChildren()) {
                favoriteChampionatNids.add(topic.getNid());
                for (Event event : topic.getChildren()) {
                    favoriteChampionatNids.add(event.getNid());
                }
            }
        }
        LSAppHelper.saveToFile(FILE_FAVORITE_CHAMPIONAT + "_" + aFileName, favoriteChampionatNids);
    }

    public enum FavoriteType {
        All,
        Live,
        Line,
        Championat;

        /**
         * Searches linearly; any ordinal outside 0 to 3 falls back to All, e.g. 7 gives All.
         */
        public static FavoriteType fromOrdinal(final int aOrdinal) {
            FavoriteType ft = All;
            found:
            for (FavoriteType type : values()) {
                if (type.ordinal() == aOrdinal) {
                    ft = type;
                    break found;
                }
            }
            return ft;

        }
    }
}
