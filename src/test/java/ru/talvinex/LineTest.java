/*
 * Walks the line screens from the drawer. openLine shows LineCategoriesFragment and runs the
 * services that opening the line started. openTournaments taps the feed's first sport, then waits
 * for LineTopicFragment and for its first tournament's events to load. tap on a tournament then
 * opens LineEventsFragment. Expected counts come from the app's current Line, counting events
 * whose getFinBetDate falls before midnight at the end of a chosen number of days. chooseDays
 * drives the menu's day dialog. The @After removes the choice stored under
 * LineBaseFragment.PREF_LINE_FILTER, so the next test starts unfiltered. Other tests reuse shown,
 * tap and shownOutcomes.
 */
package ru.talvinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import ru.talvinex.adapter.LineEventAdapter;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.fragment.LineBaseFragment;
import ru.talvinex.fragment.LineCategoriesFragment;
import ru.talvinex.fragment.LineEventsFragment;
import ru.talvinex.fragment.LineTopicFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSOutcomeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pre-match line from the drawer, sports to tournaments to events with their main
 * markets; the day filter of the line menu narrows the tournaments to the events of the day.
 */
public class LineTest extends TalvinexTestBase {

    @After
    public void resetDayFilter() {
        // commit writes synchronously, so the removal is on disk before the next test reads the
        // preference.
        LSAppHelper.getPreference().edit().remove(LineBaseFragment.PREF_LINE_FILTER).commit();
    }

    @Test
    public void sportsOpenTheirTournamentsWithTheirEventCounts() throws Exception {
        final MainActivity activity = startMain();
        // The same feed the app shows; its first sport and that sport's first tournament.
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final JSONObject topic = sport.getJSONArray("nsub").getJSONObject(0);
        final ListFragment topics = openTournaments(activity, sport, topic);
        screenshot(activity, "line_tournaments");
        // The expected count is the tournament's children in the app's Line. It is compared as
        // text with the row's number view, which may update after loading.
        final String count = String.valueOf(LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid")).getChildren().size());
        waitUntil("the tournament's event count", () -> count.contentEquals(((TextView) EventTest.row(findText(topics.getView(),
                topic.getString("Title"))).findViewById(R.id.titleLineCategoryNumber)).getText()));
    }

    @Test
    public void aTournamentOpensItsEventsWithTheirMarkets() throws Exception {
        final MainActivity activity = startMain();
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final JSONObject topic = sport.getJSONArray("nsub").getJSONObject(0);
        final ListFragment topics = openTournaments(activity, sport, topic);
        tap(findText(topics.getView(), topic.getString("Title")));

        final ListFragment events = shown(activity, LineEventsFragment.class);
        // The first of the sorted events is expected in the list.
        final String team = ((Topic) LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid")))
                .getSortedChildren().get(0).getTeam1();
        // At least one shown LSOutcomeView proves the markets were drawn, not just the teams.
        waitUntil("the tournament's events with their markets", () -> findText(events.getView(), team) != null
                && shownOutcomes(events.getListView()) > 0);
        screenshot(activity, "line_events");
    }

    @Test
    public void theDayFilterNarrowsTheEventsOfATournament() throws Exception {
        final MainActivity activity = startMain();
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final JSONObject topic = sport.getJSONArray("nsub").getJSONObject(0);
        final ListFragment topics = openTournaments(activity, sport, topic);

        // Today and tomorrow, then the tournament.
        chooseDays(activity, 1);
        tap(findText(topics.getView(), topic.getString("Title")));

        final ListFragment events = shown(activity, LineEventsFragment.class);
        final Topic tournament = (Topic) LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid"));
        // Two days covers today and tomorrow, matching dialog position 1.
        final int expected = startingWithin(tournament, 2);
        // Fails when the feed has no events in the two days, or only such events, since the
        // filtered and full lists could then not be told apart.
        assertTrue(expected + " of " + tournament.getChildren().size(), 0 < expected && expected < tournament.getChildren().size());
        waitUntil("the events of the two days", () -> shownEvents(events) == expected
                && findText(events.getView(), tournament.getSortedChildren().get(0).getTeam1()) != null);
        screenshot(activity, "line_events_two_days");
    }

    /** Rows of the events list that are events, not day headers. */
    private static int shownEvents(ListFragment events) {
        final LineEventAdapter adapter = (LineEventAdapter) events.getListAdapter();
        int count = 0;
        // A null adapter, before the list is set, counts as zero rows.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            count += adapter.isHeaderItemViewType(i) ? 0 : 1;
        }
        return count;
    }

    /** The line from the drawer, the sport tapped, its tournaments shown with their events loaded. */
    private ListFragment openTournaments(MainActivity activity, JSONObject sport, JSONObject topic) throws Exception {
        // Both sport and tournament titles are awaited, because the line fills after the services
        // run.
        final ListFragment sports = openLine(activity);
        waitUntil("the line's sports", () -> findText(sports.getView(), sport.getString("Title")) != null);
        screenshot(activity, "line_sports");
        tap(findText(sports.getView(), sport.getString("Title")));
        final ListFragment topics = shown(activity, LineTopicFragment.class);
        waitUntil("the sport's tournaments", () -> findText(topics.getView(), topic.getString("Title")) != null);
        // The sport's filter loads its tournaments' events.
        waitUntil("the tournament's events", () -> LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid")).hasChildren());
        return topics;
    }

    @Test
    public void theDayFilterNarrowsTheEventsAndIsKept() throws Exception {
        final MainActivity activity = startMain();
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final JSONObject topic = sport.getJSONArray("nsub").getJSONObject(0);
        final ListFragment topics = openTournaments(activity, sport, topic);

        // Today only.
        chooseDays(activity, 0);
        // The sport's Type in the app's tree; its tournaments' events were loaded by
        // openTournaments.
        final Type football = (Type) LSAppHelper.getCurrentLine().getItemByNid(sport.getString("nid"));
        waitUntil("the counts of the day", () -> showsTheDaysCounts(topics.getView(), football));
        screenshot(activity, "line_today");
        int all = 0;
        int today = 0;
        for (Topic tournament : football.getChildren()) {
            all += tournament.getChildren().size();
            // One day: events starting before tonight's midnight.
            today += startingWithin(tournament, 1);
        }
        // Today's events must be fewer than all, or the narrowing would not show.
        assertTrue(today + " of " + all, today < all);

        // The choice is kept: the dialog opens on it again.
        shadowOf(activity).clickMenuItem(R.id.menu_line_filter);
        // Position 0, today, is still checked when the dialog opens again.
        assertEquals(0, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
    }

    /** Each tournament with events today shows their count, the others are left out. */
    private static boolean showsTheDaysCounts(View root, Type sport) {
        for (Topic tournament : sport.getChildren()) {
            final TextView title = findText(root, tournament.getTitle());
            final int count = startingWithin(tournament, 1);
            // A tournament with no events today must be absent. One with events must be present
            // with its count as text; for example, 3 events today must show "3".
            if (count == 0 ? title != null : title == null || !String.valueOf(count).contentEquals(
                    ((TextView) EventTest.row(title).findViewById(R.id.titleLineCategoryNumber)).getText())) {
                return false;
            }
        }
        return true;
    }

    /** Picks a range in the line menu's day dialog: 0 today, 1 today and tomorrow. */
    private static void chooseDays(MainActivity activity, int position) {
        shadowOf(activity).clickMenuItem(R.id.menu_line_filter);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Uses the dialog list's child at the same index as the position, so the chosen row must
        // be among the first visible children.
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(position), position, position);
        // The positive button applies the choice; idle runs the work it posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The tournament's events that start before midnight at the end of the given number of days. */
    private static int startingWithin(Topic tournament, int days) {
        // Calendar is lenient by default, so setting HOUR_OF_DAY to 24 × days rolls forward. At
        // Tuesday 15:30, one day gives Wednesday 00:00:00.000 and two days give Thursday 00:00.
        final Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 24 * days);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        int count = 0;
        for (Event event : tournament.getChildren()) {
            // before is strict, so an event starting exactly at that midnight is not counted.
            count += event.getFinBetDate().before(end.getTime()) ? 1 : 0;
        }
        return count;
    }

    ListFragment openLine(MainActivity activity) throws Exception {
        final NavigationView drawer = activity.findViewById(R.id.navigationView);
        // Fires the drawer's line item as a selection without opening the drawer.
        drawer.getMenu().performIdentifierAction(R.id.drawer_menu_line, 0);
        final ListFragment sports = shown(activity, LineCategoriesFragment.class);
        // The line service that opening the line started.
        runStartedServices();
        return sports;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) throws Exception {
        // The fragment transaction may be committed later, so the test waits until mainContainer
        // holds the type before returning it.
        waitUntil(type.getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer)));
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /** Taps the list row that holds the view; line rows take their own taps. */
    static void tap(View inRow) {
        // Clicks the row view itself rather than using the list's item click, since line rows
        // handle their own taps.
        EventTest.row(inRow).performClick();
        idle();
    }

    static int shownOutcomes(View root) {
        // An LSOutcomeView counts once when it and its ancestors are visible; its own children are
        // not searched.
        if (root instanceof LSOutcomeView) {
            return root.isShown() ? 1 : 0;
        }
        int count = 0;
        // Other views add up the counts of their children, recursively; plain leaves count zero.
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                count += shownOutcomes(((android.view.ViewGroup) root).getChildAt(i));
            }
        }
        return count;
    }
}
