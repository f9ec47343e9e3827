/*
 * Drives the virtual football screens against the replacement server: the tours list and a tour's
 * matches, the VFL event screen's control of LSVflService, and the VFL search. Each test gets
 * LSVflService going, and runStartedServices runs its onHandleIntent on a worker thread named
 * after the class. The expected content is read straight from the server's VFL line, with the
 * tours under the root's first node and the matches under each tour. After each test the service
 * is told to finish and the VFL cart is emptied, so coupons do not carry over into the next test.
 */
package ru.talvinex;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Topic;
import ru.talvinex.adapter.SearchVflAdapter;
import ru.talvinex.controller.updateservice.LSVflService;
import ru.talvinex.fragment.SearchFragment;
import ru.talvinex.fragment.VflEventsFragment;
import ru.talvinex.fragment.VflToursFragment;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.event.EventFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Virtual football. No line of the app leads to its screens; the tours screen is hosted in
 * MainActivity as a screen of its main container, and LSVflService is started as
 * TabletEventActivity starts it for a VFL event.
 */
public class VflTest extends TalvinexTestBase {

    @After
    public void stopTheVflServiceAndEmptyItsCart() {
        // Sent through LocalBroadcastManager, unlike the global finish broadcasts of the base
        // class's teardown. Idling lets the receiver run before the cart is cleared.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(LSVflService.SERVICE_FINISH_ACTION));
        idle();
        LSCartManagerHelper.getCart(LSEventType.Vfl).removeAll();
    }

    @Test
    public void theToursOfTheServersVflLineOpenTheirMatches() throws Exception {
        final MainActivity activity = startMain();
        // Started by hand as TabletEventActivity would start it; runStartedServices then puts its
        // loop on a worker thread.
        app().startService(new Intent(app(), LSVflService.class));
        runStartedServices();
        // Put in the main container directly, since no menu leads to the tours screen.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, new VflToursFragment()).commit();
        final ListFragment toursScreen = LineTest.shown(activity, VflToursFragment.class);
        // A tour leaves the server's line when its matches start, every five minutes.
        waitUntil("the tours", () -> toursScreen.getListAdapter() != null && toursScreen.getListAdapter().getCount() == vflTours().length());
        screenshot(activity, "vfl_tours");

        // The last open tour, whose matches start furthest from now.
        final ListView list = toursScreen.getListView();
        // Steps back from the end, past rows the adapter reports as disabled, to the last enabled
        // tour row.
        int last = list.getAdapter().getCount() - 1;
        while (!list.getAdapter().isEnabled(last)) {
            last--;
        }
        // The tour's nid links the clicked row to its entry in the server's line.
        final String nid = ((ru.talvinex.api.model.line.Topic) list.getAdapter().getItem(last)).getNid();
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        final ListFragment events = LineTest.shown(activity, VflEventsFragment.class);
        final JSONArray tours = vflTours();
        JSONObject tour = null;
        // The scan runs through every tour, so if several share the nid the last one is kept.
        for (int i = 0; i < tours.length(); i++) {
            tour = nid.equals(tours.getJSONObject(i).getString("nid")) ? tours.getJSONObject(i) : tour;
        }
        // Team1 of the tour's first match is the text awaited on the events screen.
        final String team = tour.getJSONArray("nsub").getJSONObject(0).getString("Team1");
        waitUntil("the tour's matches", () -> findText(events.getView(), team) != null);
        screenshot(activity, "vfl_events");
        // One row per match of the tour, so the count equals the length of its nsub array in the
        // server's line.
        assertEquals(tour.getJSONArray("nsub").length(), events.getListAdapter().getCount());

        // An odds cell of a match goes to the VFL coupon; the tour's markets come with its filter.
        waitUntil("the tour's odds", () -> CouponTest.firstOutcomeView(events.getView()) != null);
        CouponTest.firstOutcomeView(events.getView()).performClick();
        idle();
        // The outcome lands in the VFL cart only; the live cart stays empty, so the cart is chosen
        // by the event's type.
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Vfl).getCartCount());
        assertEquals(0, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
    }

    /**
     * Read from the server directly, not through the app, so it gives the reference the screens
     * are checked against.
     */
    private static JSONArray vflTours() throws Exception {
        return new JSONObject(get("/vfl/JSONF?filter=0_2")).getJSONArray("nsub").getJSONObject(0).getJSONArray("nsub");
    }

    /** A match of the last tour, which stays in the line while the test runs. */
    private static JSONObject lastTourMatch() throws Exception {
        final JSONArray tours = vflTours();
        return tours.getJSONObject(tours.length() - 1).getJSONArray("nsub").getJSONObject(0);
    }

    @Test
    public void aVflEventScreenRunsTheVflServiceWhileItIsInTheForeground() throws Exception {
        final JSONObject match = lastTourMatch();
        // The extras mirror what the event screen gets for a VFL event: a bundle for
        // Event.fakeEvent made from the match's nid, and the type's ordinal under arg_ordinal.
        final Intent intent = new Intent(app(), TabletEventActivity.class)
                .putExtras(EventFragment.getBundle(Event.fakeEvent(match.getString("nid")), LSEventType.Vfl, true))
                .putExtra("arg_ordinal", LSEventType.Vfl.ordinal());
        final ActivityController<TabletEventActivity> screen = Robolectric.buildActivity(TabletEventActivity.class, intent).setup();
        // Peeked rather than taken, so runStartedServices below still finds the service and runs
        // it.
        final Intent started = shadowOf(app()).peekNextStartedService();
        assertEquals(LSVflService.class.getName(), started.getComponent().getClassName());
        runStartedServices();
        // The chosen match in the app's VFL line shows that the service has fetched the line.
        waitUntil("the VFL line", () -> LSAppHelper.getVflLine() != null && LSAppHelper.getVflLine().getItemByNid(match.getString("nid")) != null);
        // Found by the name runStartedServices gave the worker, the service class's simple name.
        final Thread worker = thread(LSVflService.class.getSimpleName());

        // After the pause the worker running onHandleIntent must return within ten seconds, so the
        // service's loop stops once the screen leaves the foreground.
        screen.pause();
        idle();
        worker.join(10000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void theVflSearchFindsTheMatchesOfATeamAndOpensOne() throws Exception {
        final JSONObject match = lastTourMatch();
        final MainActivity activity = startMain();
        app().startService(new Intent(app(), LSVflService.class));
        runStartedServices();
        waitUntil("the VFL line", () -> LSAppHelper.getVflLine() != null && LSAppHelper.getVflLine().getItemByNid(match.getString("nid")) != null);
        // As a search of the VFL screens would open it (SearchFragment with the Vfl type).
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, SearchFragment.newInstance(LSEventType.Vfl), "tag_searchfragment")
                .addToBackStack(null).commit();
        final ListFragment search = LineTest.shown(activity, SearchFragment.class);
        final EditText field = activity.findViewById(R.id.searchEditText);
        // The search is for the home team's name, and the away team's name in the results shows
        // its match was found.
        field.setText(match.getString("Team1"));
        waitUntil("the team's matches", () -> search.getListAdapter() instanceof SearchVflAdapter
                && findText(search.getView(), match.getString("Team2")) != null);
        screenshot(activity, "vfl_search");
        // The line holds the last tours of a season of 30, and the search numbers them up to 30.
        final ListView list = search.getListView();
        // Only laid-out children exist in a ListView, so each header (a Topic item) is scrolled
        // into view first. Its child index is then its position minus the first visible position.
        final java.util.List<String> tours = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Topic) {
                list.setSelection(i);
                idle();
                tours.add(((TextView) list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.liveHeaderTitle)).getText().toString());
            }
        }
        // Passing tours.toString() as the message shows every header read when the check fails.
        assertTrue(tours.toString(), tours.contains(activity.getString(R.string.vfl_tour_number_title, 30))
                && !tours.contains(activity.getString(R.string.vfl_tour_number_title, 31)));
        // Back to the top, so the match row found next is among the laid-out children.
        list.setSelection(0);
        idle();

        // The matched text view has no click listener of its own, so the loop climbs its parents
        // to the view that handles the row's click.
        View row = findText(search.getView(), match.getString("Team2"));
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        final EventFragment event = LineTest.shown(activity, EventFragment.class);
        // The event screen asks for no VFL update, so it shows the match as the VFL line holds it.
        waitUntil("the match", () -> match.getString("Team1").contentEquals(((TextView) event.getView().findViewById(R.id.eventTeam1View)).getText()));
        screenshot(activity, "vfl_event");
    }

    private static Thread thread(String name) {
        // Searches every thread in the JVM by name. If several live threads share the name, the
        // first one the map yields is returned.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName()) && thread.isAlive()) {
                return thread;
            }
        }
        throw new AssertionError("no thread " + name);
    }
}
