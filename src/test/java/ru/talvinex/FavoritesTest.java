/*
 * Opens a line event through CalendarTest and stars it with the menu_favorite item, as both tests
 * do. The first test also stars the first live event row and checks that the drawer's favorites
 * count reads 2. It then checks that the favorites screen lists both teams and that the live row's
 * team-1 score matches the live feed. The second test logs in and stars the event, logs out to see
 * the favorites emptied, logs in again to see the event back, and unstars it. The @After logs out
 * and removes every remaining favorite so tests cannot see each other's.
 */
package ru.talvinex;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;

import ru.talvinex.api.model.line.Event;
import ru.talvinex.fragment.FavoriteFragment;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The star of a live row and of a line event's screen make favorites, which the drawer item
 * counts and lists; they belong to the login that made them.
 */
public class FavoritesTest extends TalvinexTestBase {

    @After
    public void forgetTheFavorites() {
        LSAppHelper.logout();
        // Walks a copy, so the removals never change the collection being iterated.
        for (Event event : new ArrayList<>(LSFavoritesHelper.getFavorites())) {
            LSFavoritesHelper.removeFromFavorites(event);
        }
    }

    @Test
    public void starredLiveAndLineEventsAreCountedAndListedFromTheDrawer() throws Exception {
        final JSONObject line = CalendarTest.lineEvent();
        final MainActivity main = CalendarTest.openEvent(this, line);
        // Robolectric's shadow fires the options menu item as if it were tapped, starring the
        // opened line event.
        shadowOf(main).clickMenuItem(R.id.menu_favorite);

        final NavigationView navigation = main.findViewById(R.id.navigationView);
        LoginTest.pick(navigation, R.id.drawer_menu_live);
        // Page 1 of the live tabs is the list of all live events.
        final ListView all = LiveTest.page(main, 1).getListView();
        // The list may first show nothing or only non-event rows, so the test waits for a row
        // holding an Event with a favorite button.
        waitUntil("the live events", () -> firstEventRow(all) != null);
        final View row = firstEventRow(all);
        // Each adapter item is a Pair whose first element is the Event shown by that row.
        final Event live = (Event) ((Pair) all.getItemAtPosition(all.getPositionForView(row))).getFirst();
        final String team = live.getTeam1();
        row.findViewById(R.id.eventFavoriteBtn).performClick();
        assertTrue(row.findViewById(R.id.eventFavoriteBtn).isSelected());

        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        final View item = navigation.getMenu().findItem(R.id.drawer_menu_favorites).getActionView();
        // "2" counts the line event starred first plus the live event starred just above.
        assertEquals("2", ((TextView) item.findViewById(R.id.countView)).getText().toString());
        LoginTest.pick(navigation, R.id.drawer_menu_favorites);
        final Fragment favorites = LineTest.shown(main, FavoriteFragment.class);
        // Waits for the live event's team, taken from the Event, and the line event's Team1, taken
        // from the JSON.
        waitUntil("both favorites", () -> findText(favorites.getView(), team) != null
                && findText(favorites.getView(), line.getString("Team1")) != null);
        // The live one with its current score from the live feed.
        final ListView list = ((FavoriteFragment) favorites).getListView();
        // Passes at once when the live feed no longer has the event or it has no full-time score,
        // since there is then nothing to compare. Otherwise the shown team-1 score must equal the
        // feed's.
        waitUntil("the current score", () -> {
            final Event current = (Event) LSAppHelper.getCurrentLive().getItemByNid(live.getNid());
            // ListView children are only the visible rows, so the child index is adapter position
            // minus first visible position; for example, position 7 with first visible 5 is child
            // 2.
            final View shown = list.getChildAt(list.getPositionForView(findText(list, team)) - list.getFirstVisiblePosition());
            return current == null || current.getFullTimeScore() == null || current.getFullTimeScore().getScoreTeam1().contentEquals(
                    ((TextView) shown.findViewById(R.id.eventScoreTeam1View)).getText());
        });
        CalendarTest.drawerClosed(main);
        screenshot(main, "favorites");
    }

    @Test
    public void eachLoginKeepsItsOwnFavorites() throws Exception {
        // Logging in first makes the favorite belong to this login.
        AccountTest.logIn();
        final JSONObject line = CalendarTest.lineEvent();
        final MainActivity main = CalendarTest.openEvent(this, line);
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        // The favorite is looked up by an Event built from the line event's nid alone.
        assertTrue(LSFavoritesHelper.isFavorite(Event.fakeEvent(line.getString("nid"))));

        // Logged out, the favorites are put away; the next login of the client reads them back
        // from its file, with the event loaded from the line.
        LSAppHelper.logout();
        assertTrue(LSFavoritesHelper.isEmpty());
        AccountTest.logIn();
        // The reload ends after logIn returns, so the test waits for it instead of checking at
        // once.
        waitUntil("the client's favorites", () -> LSFavoritesHelper.isFavorite(Event.fakeEvent(line.getString("nid"))));
        // Exactly one Line favorite, the single event starred, so the reload adds no duplicate.
        assertEquals(1, LSFavoritesHelper.getFavorites(LSFavoritesHelper.FavoriteType.Line).size());

        // The menu item again takes the event out.
        shadowOf(main).clickMenuItem(R.id.menu_favorite);
        // The same menu item, clicked on a starred event, removes it.
        assertFalse(LSFavoritesHelper.isFavorite(Event.fakeEvent(line.getString("nid"))));
    }

    /**
     * Returns the first visible row whose item is a Pair holding an Event and whose view has a
     * favorite button, or null. Child i maps to adapter position first-visible + i.
     */
    private static View firstEventRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof Pair && ((Pair) item).getFirst() instanceof Event
                    && list.getChildAt(i).findViewById(R.id.eventFavoriteBtn) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
