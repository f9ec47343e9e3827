/*
 * Starts MainActivity against the test server and checks that the Live screen shows what the
 * server's own live tree holds. The expected texts are read from /live/JSON by the test itself:
 * the first top-level sport's title for the first tab, and a team of the first live event for the
 * second tab. A third stage opens the navigation drawer and looks for the line item. A picture is
 * taken at each of the three stages, so the order of the steps also fixes the order of the
 * pictures.
 */
package ru.talvinex;

import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertNotNull;

/**
 * The start: MainActivity opens on Live against the server; the README's start command runs this
 * test, which also writes pictures of the first screen and of the opened drawer.
 */
public class StartTest extends TalvinexTestBase {

    @Test
    public void opensOnLiveWithTheServersLiveEvents() throws Exception {
        final MainActivity activity = startMain();
        // The first child under the tree's top-level nsub array is the sport whose title must
        // appear on the opening screen.
        final String sport = new JSONObject(get("/live/JSON")).getJSONArray("nsub").getJSONObject(0).getString("Title");
        waitUntil("the live sports", () -> findText(activity.getWindow().getDecorView(), sport) != null);
        screenshot(activity, "start");

        final TabLayout tabs = activity.findViewById(R.id.liveTabsLayout);
        // Tab index 1 is the page that lists the events themselves, the same page
        // LiveTest.page(activity, 1) returns elsewhere.
        tabs.getTabAt(1).select();
        final String team = firstLiveTeam();
        waitUntil("live event " + team, () -> findText(activity.getWindow().getDecorView(), team) != null);
        screenshot(activity, "start_live_all");

        final DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Opened without the slide, which only the host's drawing would move on.
        drawer.openDrawer(GravityCompat.START, false);
        // Without the slide there is no animation to wait for, so idle alone settles the drawer
        // before the item is looked up.
        idle();
        assertNotNull(findText(drawer, activity.getString(R.string.layouts_main_drawer_line)));
        screenshot(activity, "start_drawer");
    }

    /**
     * Returns Team1 of the first SEvent node in the feed's order; a feed with no event at all
     * makes teams.get(0) throw.
     */
    private static String firstLiveTeam() throws Exception {
        final List<String> teams = new ArrayList<>();
        collectTeams(new JSONObject(get("/live/JSON")), teams);
        return teams.get(0);
    }

    /**
     * Pre-order walk: a node's own Team1 is added before its children are visited, so the list
     * keeps the feed's order. A leaf has no nsub array, and the null from optJSONArray stops the
     * loop at once.
     */
    private static void collectTeams(JSONObject node, List<String> teams) {
        if ("SEvent".equals(node.optString("ttl"))) {
            teams.add(node.optString("Team1"));
        }
        final JSONArray children = node.optJSONArray("nsub");
        for (int i = 0; children != null && i < children.length(); i++) {
            collectTeams(children.optJSONObject(i), teams);
        }
    }
}
