/*
 * Tests of the event screen: its blocks, groups and outcomes; the sliding-menu filter hiding and
 * showing the winner market; an event id missing from the feed; outcome value formatting; and a
 * block whose last group is empty. firstEvent picks the shown live event with the most real time
 * left, estimated by secondsLeft from the stub server's live.json so the event is unlikely to end
 * mid-test. The filter is reset after each test because the first test toggles it.
 */
package ru.talvinex;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Group;
import ru.talvinex.api.model.line.Outcome;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.helper.LSEventFilterHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSOutcomeView;
import ru.talvinex.ui.event.EventBlockAdapter;
import ru.talvinex.ui.event.EventFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The markets of an event, the market filter of the sliding menu, and an event that is no
 * longer in the feed.
 */
public class EventTest extends TalvinexTestBase {

    /**
     * The first test turns the winner market off and on; selecting all again keeps later tests
     * from starting with hidden groups.
     */
    @After
    public void showAllMarkets() {
        LSEventFilterHelper.selectAll();
    }

    @Test
    public void showsTheBlocksGroupsAndOutcomesAndTheFilterHidesAndShowsGroups() throws Exception {
        final MainActivity activity = startMain();
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        final ListView all = LiveTest.page(activity, 1).getListView();
        waitUntil("the live events", () -> firstEvent(all) != null);
        // Picked among events with a winner market, so winTitle below always finds one.
        final Event event = firstEvent(all);
        LiveTest.click(all, findText(all, event.getTeam1()));

        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        assertNotNull(fragment);
        final String win = winTitle(event);
        // Waits for both the winner market's title and at least one shown outcome.
        waitUntil("the event's markets", () -> findText(fragment.getView(), win) != null && outcomes(fragment.getView()) > 0);
        assertEquals(event.getTeam1(), ((TextView) fragment.getView().findViewById(R.id.eventTeam1View)).getText().toString());
        screenshot(activity, "event_markets");

        // The filter in the sliding menu: the winner market off, then on again.
        shadowOf(activity).clickMenuItem(R.id.menu_line_filter);
        idle();
        // row() climbs from the filter's text to its list row, so the click lands on the row.
        final View winFilter = row(findText(activity.getWindow().getDecorView(), activity.getString(R.string.filter_bet_win)));
        screenshot(activity, "event_filter");
        winFilter.performClick();
        idle();
        // With the filter off, the winner market's title is gone from the event screen.
        assertTrue(findText(fragment.getView(), win) == null);
        winFilter.performClick();
        idle();
        assertNotNull(findText(fragment.getView(), win));
    }

    @Test
    public void anEventThatIsNotInTheFeedIsReportedDeleted() throws Exception {
        // An id not expected in the feed.
        final Intent link = new Intent(app(), MainActivity.class).putExtra("customAppUri", "talvinex://event/987654321");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        runStartedServices();

        waitUntil("the event screen", () -> activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG) != null);
        // Run again after the screen appears so its request for the event is answered.
        runStartedServices();
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        waitUntil("the report", () -> findText(fragment.getView(), activity.getString(R.string.event_deleted)) != null);
        screenshot(activity, "event_deleted");
    }

    /** A whole line ending in zero keeps its digits; a decimal one loses its trailing zero. */
    @Test
    public void aWholeLineKeepsItsLastZero() throws Exception {
        // put changes this same object, so the second Outcome sees AdValue "1.50" in place of
        // "10".
        final JSONObject outcome = new JSONObject().put("ttl", "Outcome").put("nid", "1").put("Value", "1.90");
        assertEquals("10", new Outcome(outcome.put("AdValue", "10")).getAdValue());
        // The trailing zero is dropped and a comma is used as the decimal separator.
        assertEquals("1,5", new Outcome(outcome.put("AdValue", "1.50")).getAdValue());
    }

    @Test
    public void aBlockWhoseLastGroupHasNoOutcomesShowsTheGroupsBeforeIt() throws Exception {
        final MainActivity activity = startMain();
        // A market whose outcomes are all gone, as a feed update can leave it, after the winner market.
        final Block block = new Block(new JSONObject("{nid: '900', ttl: 'Block', Title: 'Match', Part: '', LiveEnabled: true, nsub: ["
                + "{nid: '910', ttl: 'Group', Type: 'WIN', Title: 'Result', Position: 1, nsub: ["
                + "{nid: '911', ttl: 'Outcome', Title: '1', Value: '2.05', Position: 1},"
                + "{nid: '912', ttl: 'Outcome', Title: 'X', Value: '3.40', Position: 2},"
                + "{nid: '913', ttl: 'Outcome', Title: '2', Value: '3.70', Position: 3}]},"
                + "{nid: '920', ttl: 'Group', Type: 'TTL', Title: 'Total', Position: 2}]}"), true);
        final ViewGroup content = activity.findViewById(android.R.id.content);
        final View row = new EventBlockAdapter(activity, R.layout.item_event, Collections.singletonList(block),
                LSEventType.Live).getView(0, null, content);
        // Added to the content view so the row is attached, since isShown needs it to be for
        // outcomes() and the title check.
        content.addView(row);
        idle();
        // Only the three outcomes of the winner group are shown.
        assertEquals(3, outcomes(row));
        assertTrue(row.findViewById(R.id.eventBlockTitleView).isShown());
    }

    /**
     * The shown live event furthest from its end (the lowest match minute) that has a winner
     * market, so it is still on while the test looks at it.
     */
    static Event firstEvent(ListView list) {
        // Only rows on screen are checked: child i is at adapter position
        // getFirstVisiblePosition() + i. Among Pair items whose first is an Event with a winner
        // market, the one with the most secondsLeft wins, ties keeping the earlier row; null if
        // none.
        Event found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            final Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            if (item instanceof ru.talvinex.utils.Pair && ((ru.talvinex.utils.Pair) item).getFirst() instanceof Event) {
                final Event event = (Event) ((ru.talvinex.utils.Pair) item).getFirst();
                if (hasWinner(event) && (found == null || secondsLeft(event) > secondsLeft(found))) {
                    found = event;
                }
            }
        }
        return found;
    }

    /**
     * True when any group of any sorted block has type WIN.
     */
    private static boolean hasWinner(Event event) {
        for (Block block : event.getSortedBlocks()) {
            for (Group group : block.getSortedChildren()) {
                if ("WIN".equals(group.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The server's live.json, read once. */
    private static JSONObject sServerLive;

    /**
     * The real seconds the live event has left: the replacement server plays the fixtures of each
     * slot of its live.json at the slot's pace, for the minutes of the sport's periods.
     */
    static double secondsLeft(Event event) {
        try {
            // Read once and kept for the rest of the run; the path is relative to the working
            // directory.
            if (sServerLive == null) {
                sServerLive = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/live.json")), StandardCharsets.UTF_8));
            }
            final JSONObject live = sServerLive;
            // Total match minutes are the sum of the minutes of every period listed for the
            // event's sport, keyed by its Type id.
            final JSONArray periods = live.getJSONObject("sports").getJSONObject(String.valueOf(event.getParent(Type.class).getId()))
                    .getJSONArray("periods");
            int minutes = 0;
            for (int i = 0; i < periods.length(); i++) {
                minutes += periods.getJSONObject(i).getInt("minutes");
            }
            // The pair [Team1, Team2] as JSON text, found in a slot by substring match on that
            // slot's fixtures text.
            final String fixture = new JSONArray().put(event.getTeam1()).put(event.getTeam2()).toString();
            final JSONArray slots = live.getJSONArray("slots");
            for (int i = 0; i < slots.length(); i++) {
                if (slots.getJSONObject(i).getJSONArray("fixtures").toString().contains(fixture)) {
                    final String played = event.getMatchTime().replaceAll("\\D", "");
                    // Non-digits are stripped from the match time, and empty counts as 0. For
                    // example, periods of 45 and 45 with "63'" and 2.0 secondsPerMinute give (90 −
                    // 63 + 1) × 2 = 56 seconds.
                    return (minutes - (played.isEmpty() ? 0 : Integer.parseInt(played)) + 1)
                            * slots.getJSONObject(i).getDouble("secondsPerMinute");
                }
            }
            // An event no slot plays fails the test; read and JSON errors are wrapped in
            // IllegalStateException.
            throw new AssertionError("no slot plays " + fixture);
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Title of the first WIN group in sorted order; fails if there is none.
     */
    private static String winTitle(Event event) {
        for (Block block : event.getSortedBlocks()) {
            for (Group group : block.getSortedChildren()) {
                if ("WIN".equals(group.getType())) {
                    return group.getTitle();
                }
            }
        }
        throw new AssertionError("no winner market in " + event.getTeam1());
    }

    /**
     * The view must sit inside a ListView; this walks up until the parent is one and returns that
     * row.
     */
    static View row(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /**
     * Counts shown LSOutcomeViews without searching inside them; views that are not shown count 0.
     */
    private static int outcomes(View root) {
        if (root instanceof LSOutcomeView) {
            return root.isShown() ? 1 : 0;
        }
        int count = 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                count += outcomes(((ViewGroup) root).getChildAt(i));
            }
        }
        return count;
    }
}
