/*
 * Drives the tablet layout from the drawer's line item to the feed's first sport and stars its
 * first tournament. It then opens favorites, selects the fourth tab and waits for the tournament's
 * title there. The sport and tournament titles are read from the same "/line/JSON" feed the app
 * loads, so the test holds no fixed names. The @After method removes every championship favorite
 * so the next test starts with none.
 */
package ru.talvinex;

import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import ru.talvinex.api.model.line.Topic;
import ru.talvinex.helper.LSFavoritesHelper;
import ru.talvinex.tablet.fragment.TabletFavoriteTabFragment;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertTrue;

/**
 * Favorites on a tablet: the star of a tournament in the line adds the championship, which the
 * favorites' Championat tab lists.
 */
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class FavoritesTabletTest extends TalvinexTestBase {

    @After
    public void forgetTheChampionships() {
        // Walks a copy, so the removals never change the collection being iterated.
        for (Topic topic : new ArrayList<>(LSFavoritesHelper.getFavoritesChampionat())) {
            LSFavoritesHelper.removeChampionatFromFavorite(topic);
        }
    }

    @Test
    public void theStarOfATournamentAddsTheChampionship() throws Exception {
        // First sport of the feed and its first tournament; the screens are expected to show them
        // by these titles.
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final String tournament = sport.getJSONArray("nsub").getJSONObject(0).getString("Title");
        final MainActivity main = startMain();
        final NavigationView navigation = main.findViewById(R.id.navigationView);
        LoginTest.pick(navigation, R.id.drawer_menu_line);
        // Runs the services that picking the line item started, which load the line for the list.
        runStartedServices();
        final View root = main.getWindow().getDecorView();
        waitUntil("the line's sports", () -> findText(root, sport.getString("Title")) != null);
        LineTest.tap(findText(root, sport.getString("Title")));
        waitUntil("the sport's tournaments", () -> findText(root, tournament) != null);
        // The title is a view deep inside the row; climbing until the parent is the ListView
        // yields the whole row, which holds the star button.
        View row = findText(root, tournament);
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        final View star = row.findViewById(R.id.btnLineCategoryItem);
        star.performClick();
        // The star shows as selected right after the click, before the favorites are filled.
        assertTrue(star.isSelected());
        screenshot(main, "favorites_tablet_line");
        // The favorites may be filled after the click returns, so this is awaited rather than
        // asserted.
        waitUntil("the championship's events", () -> !LSFavoritesHelper.isEmpty());

        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick(navigation, R.id.drawer_menu_favorites);
        LineTest.shown(main, TabletFavoriteTabFragment.class);
        // Index 3 is the fourth tab of the favorites' tab layout.
        main.getTabLayout().getTabAt(3).select();
        waitUntil("the championship", () -> findText(root, tournament) != null);
        CalendarTest.drawerClosed(main);
        screenshot(main, "favorites_tablet_championat");
    }
}
