/*
 * Drives the live tabs of MainActivity against the "/live/JSON" feed. page finds a tab's
 * ListFragment by the tag the pager adapter gives it. click turns a view inside a row into an item
 * click on its ListView. shownEvents pairs each visible row with its Event. The tests open a sport
 * and then an event, and wait for a poll to change the shown rows until they match the app's live
 * tree. They also tap the list's footer, and tap a sport after the adapter was handed a reordered
 * list.
 */
package ru.talvinex;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.talvinex.adapter.LiveCategoryAdapter;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Score;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.fragment.LiveListFragment;
import ru.talvinex.fragment.LiveTabsFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.utils.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The live sports and events of the live feed, kept current by the poll; a sport opens its
 * events and an event its markets.
 */
public class LiveTest extends TalvinexTestBase {

    @Test
    public void aSportOpensItsEventsAndAnEventItsMarkets() throws Exception {
        final JSONObject sport = new JSONObject(get("/live/JSON")).getJSONArray("nsub").getJSONObject(0);
        // Descends the sport's first children down to its first event's Team1.
        final String team = firstTeam(sport);
        final MainActivity activity = startMain();

        final ListView sports = page(activity, 0).getListView();
        waitUntil("the live sports", () -> findText(sports, sport.getString("Title")) != null);
        screenshot(activity, "live_sports");
        // Tapping the sport replaces the tabs in mainContainer with its LiveListFragment.
        click(sports, findText(sports, sport.getString("Title")));

        final Fragment events = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(events instanceof LiveListFragment);
        waitUntil("the sport's events", () -> findText(events.getView(), team) != null);
        screenshot(activity, "live_sport_events");
        click(((LiveListFragment) events).getListView(), findText(events.getView(), team));

        // Tapping an event adds EventFragment under its tag.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG));
    }

    @Test
    public void thePollShowsTheChangedScoresAndTimesInTheOpenList() throws Exception {
        final MainActivity activity = startMain();
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        final ListView all = page(activity, 1).getListView();
        waitUntil("the live events", () -> !shownEvents(all).isEmpty());

        final String version = LSAppHelper.getCurrentLive().getDVer();
        final String before = shownTexts(all);
        // Needs both a new version and changed row texts, since a new version alone may leave the
        // visible rows as they were.
        waitUntil("a poll that changes the shown events", () ->
                !version.equals(LSAppHelper.getCurrentLive().getDVer()) && !before.equals(shownTexts(all)));
        // The feed's events change on the app's worker thread before the list redraws them.
        waitUntil("the shown rows of the new feed", () -> {
            // Each row's time must equal the event's match time. When the event has a full-time
            // score, both team scores must match as well; rows without a score only check the
            // time.
            for (Pair<View, Event> row : shownEvents(all)) {
                final Event event = row.getSecond();
                final Score score = event.getFullTimeScore();
                if (!event.getMatchTime().equals(text(row.getFirst(), R.id.event_time)) || score != null
                        && (!score.getScoreTeam1().equals(text(row.getFirst(), R.id.eventScoreTeam1View))
                        || !score.getScoreTeam2().equals(text(row.getFirst(), R.id.eventScoreTeam2View)))) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void aTapOnTheFooterOfTheAllEventsListLeavesTheListOpen() throws Exception {
        final MainActivity activity = startMain();
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        final ListView all = page(activity, 1).getListView();
        waitUntil("the live events", () -> !shownEvents(all).isEmpty());

        // The blank strip under the last event is a row of the list too.
        final int footer = all.getCount() - 1;
        // Scrolling to the footer gives it a child view to click.
        all.setSelection(footer);
        idle();
        // The child index is the footer position minus the first visible position.
        all.performItemClick(all.getChildAt(footer - all.getFirstVisiblePosition()), footer, all.getItemIdAtPosition(footer));
        idle();
        // The tabs stay in mainContainer and no EventFragment is added.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof LiveTabsFragment);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG));
    }

    @Test
    public void aSportTappedAfterTheSportsListChangedOpensThatSport() throws Exception {
        final MainActivity activity = startMain();
        final ListFragment screen = page(activity, 0);
        // At least two sports, so reversing the list puts a different sport first.
        waitUntil("the live sports", () -> screen.getListAdapter() != null && screen.getListAdapter().getCount() > 1);

        // A later feed lists the sports in another order, as the screen's update hands it over.
        final List<Type> sports = LSAppHelper.getCurrentLive().getSortedChildren();
        // After the reverse, position 0 holds what was the last sport. A tap there opens the right
        // sport only if the adapter's new order is used.
        Collections.reverse(sports);
        ((LiveCategoryAdapter) screen.getListAdapter()).updateItems(sports);
        idle();
        final String tapped = sports.get(0).getTitle();
        click(screen.getListView(), findText(screen.getListView(), tapped));

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof LiveListFragment);
        // The action bar title matches the tapped sport, proving the tapped position mapped into
        // the updated list.
        assertEquals(tapped, activity.getSupportActionBar().getTitle().toString());
    }

    static ListFragment page(MainActivity activity, int position) {
        final Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(tabs instanceof LiveTabsFragment);
        // The pager adapter's tag of each page.
        return (ListFragment) tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.liveTabsPager + ":" + position);
    }

    /** Taps the list row that holds the view. */
    static void click(ListView list, View inRow) {
        View row = inRow;
        // Climbs from the inner view to the row that is a direct child of the list.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        final int position = list.getPositionForView(row);
        // Performs the item click with the row, its adapter position and its item id, as a real
        // tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static List<Pair<View, Event>> shownEvents(ListView list) {
        final List<Pair<View, Event>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // Keeps only items that are Pairs holding an Event, skipping any other rows.
            if (item instanceof Pair && ((Pair) item).getFirst() instanceof Event) {
                rows.add(new Pair<>(list.getChildAt(i), (Event) ((Pair) item).getFirst()));
            }
        }
        return rows;
    }

    private static String shownTexts(ListView list) {
        final StringBuilder texts = new StringBuilder();
        for (Pair<View, Event> row : shownEvents(list)) {
            // Each row adds its time text, the first score, ':', the second score and '|'. For a
            // time t and a score of 1 and 0 the piece is "t1:0|", so any change in a shown time or
            // score changes the string.
            texts.append(text(row.getFirst(), R.id.event_time)).append(text(row.getFirst(), R.id.eventScoreTeam1View))
                    .append(':').append(text(row.getFirst(), R.id.eventScoreTeam2View)).append('|');
        }
        return texts.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String firstTeam(JSONObject node) throws Exception {
        // Follows the first child at each level until a node whose "ttl" is "SEvent". A node
        // without "nsub" on the way makes getJSONArray throw.
        if ("SEvent".equals(node.optString("ttl"))) {
            return node.getString("Team1");
        }
        final JSONArray children = node.getJSONArray("nsub");
        return firstTeam(children.getJSONObject(0));
    }
}
