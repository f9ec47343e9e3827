/*
 * Checks the My bets screen, reached from the drawer, against the test server's order history for
 * the logged-in client. placeBets places orders straight through the server's bet API, so the
 * screen's lists, order detail and calendar counts can be compared with what the server's history
 * and count endpoints return for the same token. openMyBets reuses LoginTest's drawer helpers to
 * reach the tabs, findList picks the current tab's visible list fragment, and orders counts the
 * BetOrder rows a ListView holds. The history filter dates are static state in
 * LSHistoryFilterHelper, so they are reset after every test, together with the login.
 */
package ru.talvinex;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.talvinex.api.model.history.BetOrder;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.fragment.AccountMyBetsFragment;
import ru.talvinex.fragment.AccountTabsFragment;
import ru.talvinex.helper.LSHistoryFilterHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSCalendarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * My bets from the drawer: the tabs and the server's history of the logged-in client.
 */
public class MyBetsTest extends TalvinexTestBase {

    @After
    public void logout() {
        // Zero for both dates clears any period filter a test has set, so it does not narrow the
        // next test's history.
        LSHistoryFilterHelper.setBeginDate(0);
        LSHistoryFilterHelper.setEndDate(0);
        LSAppHelper.logout();
    }

    @Test
    public void aPendingOrderOpensItsEventsAndOutcomes() throws Exception {
        // Orders need a logged-in token, both for the server calls and for the screen.
        AccountTest.logIn();
        final String barcode = placeBets(1).get(0);
        // The order's first event, as the server tracks it, gives the team names and the outcome
        // to look for in the detail.
        final JSONObject event = firstEvent(order(barcode));
        final MainActivity main = openMyBets();

        // The "pending" tab, as a user taps it.
        final TabHost host = main.findViewById(android.R.id.tabhost);
        // Tab 3 is the pending one; the tabs come in the order Undefined, Winning, Losing,
        // Waiting.
        host.getTabWidget().getChildTabViewAt(3).performClick();
        final String number = main.getString(R.string.order_num, barcode);
        // The list fragment is looked up again on every check, until the Waiting tab's list shows
        // this order's number.
        waitUntil("the pending orders", () -> {
            final AccountMyBetsFragment list = findList(tabs(main));
            return list != null && "Waiting".equals(list.getArguments().getString(AccountMyBetsFragment.ARG_NAME))
                    && list.getView() != null && findText(list.getView(), number) != null;
        });
        idle();
        screenshot(main, "my_bets_pending");

        // The row takes the tap itself.
        View row = findText(findList(tabs(main)).getView(), number);
        // The matched view is a text inside the row. Climbing until the parent is the list reaches
        // the row view itself.
        while (row.getParent() != findList(tabs(main)).getListView()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The detail counts as open once its list exists and has an adapter.
        waitUntil("the order", () -> main.findViewById(R.id.betInfoListView) != null
                && ((ListView) main.findViewById(R.id.betInfoListView)).getAdapter() != null);
        idle();
        screenshot(main, "my_bet_detail");
        final View detail = main.findViewById(R.id.betInfoListView);
        assertNotNull(findText(detail, event.getString("Team1")));
        assertNotNull(findText(detail, event.getString("Team2")));
        // Takes the first outcome of the first group of the first block, following the nesting of
        // the server's tracking answer.
        final JSONObject outcome = event.getJSONArray("OutcomeBlocks").getJSONObject(0).getJSONArray("OutcomeGroups")
                .getJSONObject(0).getJSONArray("Outcomes").getJSONObject(0);
        assertNotNull(findText(detail, outcome.getString("FactorPrfLclzValue")));
        // Searching from the status view's root finds the waiting label anywhere in the window.
        assertNotNull(findText(main.findViewById(R.id.betInfoStatusView).getRootView(), main.getString(R.string.order_waiting)));
    }

    /**
     * Each tab lists the server's orders of its state: all, won (calculated with winnings), lost
     * (calculated without) and pending; each row tells its state.
     */
    @Test
    public void eachTabListsTheServersOrdersOfItsState() throws Exception {
        AccountTest.logIn();
        placeBets(1);
        final MainActivity main = openMyBets();
        final TabHost host = main.findViewById(android.R.id.tabhost);
        // Index i names both the server's CalculationState filter and the tab at position i.
        final String[] states = {"Undefined", "Winning", "Losing", "Waiting"};
        // These are the labels each row's status text must start with. The all tab mixes states,
        // so its null entry skips the row check.
        final String[] shown = {null, main.getString(R.string.order_win), main.getString(R.string.order_lose), main.getString(R.string.order_waiting)};
        for (int tab = 0; tab < states.length; tab++) {
            host.getTabWidget().getChildTabViewAt(tab).performClick();
            final String state = states[tab];
            // The server's count for this state, read with the same token the screen uses.
            final int total = history(state).getInt("TotalRows");
            waitUntil("the " + state + " orders", () -> {
                final AccountMyBetsFragment list = findList(tabs(main));
                // Either the tab has loaded rows, or the server has none and the screen shows its
                // no-bets text instead.
                return list != null && state.equals(list.getArguments().getString(AccountMyBetsFragment.ARG_NAME))
                        && (list.getListAdapter() != null || total == 0 && list.getView() != null
                        && findText(list.getView(), main.getString(R.string.account_no_bet)) != null);
            });
            idle();
            final ListView rows = findList(tabs(main)).getListView();
            // The first page holds at most 20 orders. A server total of 35 expects 20 rows; a
            // total of 4 expects 4.
            assertEquals(state, Math.min(total, 20), orders(rows));
            for (int i = 0; shown[tab] != null && i < rows.getChildCount(); i++) {
                final TextView status = rows.getChildAt(i).findViewById(R.id.myBetWinningAmountView);
                // Rows without the status view are skipped.
                if (status != null) {
                    assertTrue(state + " shows " + status.getText(), status.getText().toString().startsWith(shown[tab]));
                }
            }
            if (tab == 0) {
                screenshot(main, "my_bets");
            }
        }
    }

    @Test
    public void theEndOfTheListLoadsTheNextPage() throws Exception {
        AccountTest.logIn();
        final int total = history("Undefined").getInt("TotalRows");
        // At least 21 orders are needed for a second page to exist. With 5 on the server, 16 more
        // are placed.
        if (total < 21) {
            placeBets(21 - total);
        }
        final MainActivity main = openMyBets();
        waitUntil("the first page", () -> findList(tabs(main)) != null && findList(tabs(main)).getListAdapter() != null);
        final ListView rows = findList(tabs(main)).getListView();
        // The first page is full at 20 orders.
        assertEquals(20, orders(rows));
        // Read again after placing, since the expected size of the second page depends on it.
        final int all = history("Undefined").getInt("TotalRows");
        // A filter date set while the list stays as it is (as the tablet's filter dialog over it
        // does) leaves the next page with the first page's bounds.
        LSHistoryFilterHelper.setBeginDate(System.currentTimeMillis() + 24 * 60 * 60 * 1000L);

        // Scrolled to its last row, the list asks for the rows after those it has.
        rows.setSelection(rows.getCount() - 1);
        // Two pages hold up to 40 orders, so with 21 on the server the list reaches 21. A begin
        // date of tomorrow would match nothing, so reaching this count shows the next page kept
        // the first page's bounds.
        waitUntil("the next page", () -> orders(rows) == Math.min(all, 40));
    }

    @Test
    public void theCalendarShowsTheDaysBetsAndTheDateFilterNarrowsTheList() throws Exception {
        AccountTest.logIn();
        placeBets(1);
        final MainActivity main = openMyBets();
        waitUntil("the history", () -> findList(tabs(main)) != null && findList(tabs(main)).getListAdapter() != null);
        // The filter menu item opens the filter screen, and its begin field opens the calendar.
        shadowOf(main).clickMenuItem(R.id.menu_my_bets_filter);
        idle();
        main.findViewById(R.id.filterBeginView).performClick();
        idle();

        // Today's cell shows the number of today's orders the server counts.
        final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // The server's order count for today, summed over the day entries it returns.
        final int count = dayCount(today);
        final LSCalendarView calendar = main.findViewById(R.id.filterDateCalendarView);
        // A day cell shows the day number, a line break, then the count. With 3 orders on the
        // 14th, the cell reads 14, a line break, then 3.
        waitUntil("the day counts", () -> todayCell(calendar) != null && todayCell(calendar).getText().toString().endsWith("\n" + count));
        todayCell(calendar).performClick();
        final ListView dayBets = main.findViewById(R.id.filterDateEventsView);
        // Tapping the day lists its bets, up to one page of 20.
        waitUntil("the day's bets", () -> dayBets.getAdapter() != null && dayBets.getAdapter().getCount() == Math.min(count, 20));
        idle();
        screenshot(main, "my_bets_calendar");

        // Back on the filter with the date picked, "Show" narrows the list to that day.
        main.getSupportFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(LSHistoryFilterHelper.isFilterEnabled());
        main.findViewById(R.id.filterApplyBtn).performClick();
        idle();
        // The server's history for today alone, compared with both the calendar count and the
        // list.
        final int filtered = history("Undefined", today).getInt("TotalRows");
        assertEquals(count, filtered);
        waitUntil("the day's orders", () -> findList(tabs(main)) != null && findList(tabs(main)).getListAdapter() != null
                && orders(findList(tabs(main)).getListView()) == Math.min(filtered, 20));
    }

    /** An order settled with winnings under one unit still counts as won. */
    @Test
    public void anOrderWithFractionalWinningsCountsAsWon() throws Exception {
        AccountTest.logIn();
        // The server's order as the app receives it, settled with a winning of 0.50.
        final JSONObject settled = order(placeBets(1).get(0)).put("IsCalculated", true)
                .put("WinningAmount", new JSONObject().put("Amount", 0.5).put("AmountLclzStr", "0.50 RUR"));
        // isWinned judges the settled order carrying 0.5 winnings. The message describes what a
        // failure would mean.
        assertTrue("0.50 won counts as lost", new BetOrder(settled).isWinned());
    }

    /**
     * Opens the main screen, picks My bets in the drawer, and waits until the tabs have a current
     * tab and the drawer's closing slide is over. Nothing draws in the test, so the slide is
     * stepped with computeScroll.
     */
    private MainActivity openMyBets() throws Exception {
        final MainActivity main = startMain();
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_list_bet);
        final TabHost host = main.findViewById(android.R.id.tabhost);
        final DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        waitUntil("the tabs", () -> {
            drawer.computeScroll();
            return host.getCurrentTabTag() != null && !drawer.isDrawerVisible(GravityCompat.START);
        });
        return main;
    }

    private static Fragment tabs(MainActivity main) {
        // The tabs fragment sits in the main container.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    private static int orders(ListView rows) {
        int orders = 0;
        // Only BetOrder items are counted, so any other rows the adapter adds are left out.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItemAtPosition(i) instanceof BetOrder) {
                orders++;
            }
        }
        return orders;
    }

    private static TextView todayCell(LSCalendarView calendar) {
        // Matches on the day of the month only, taken from the current date of the default
        // calendar.
        final java.util.Calendar today = java.util.Calendar.getInstance();
        final String day = String.valueOf(today.get(java.util.Calendar.DAY_OF_MONTH));
        return findCell(calendar, day);
    }

    /**
     * Depth-first search for a calendar cell: a TextView tagged with a Long whose first text line
     * equals the day number. It returns the first match in child order, or null if there is none.
     */
    private static TextView findCell(View root, String day) {
        if (root instanceof TextView && root.getTag() instanceof Long
                && ((TextView) root).getText().toString().split("\n")[0].equals(day)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final TextView found = findCell(((ViewGroup) root).getChildAt(i), day);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Singles of 10 on the server's open live outcomes, placed as bets made before (the app's own
     * bets are the coupon tests'). Returns their barcodes.
     */
    static List<String> placeBets(int count) throws Exception {
        // Collects every outcome in the live tree, then places single bets of 10, one at a time,
        // until count barcodes are gathered.
        final List<JSONObject> outcomes = new ArrayList<>();
        collectOutcomes(new JSONObject(get("/live/JSON")), outcomes);
        final List<String> barcodes = new ArrayList<>();
        for (JSONObject outcome : outcomes) {
            // The loop stays on one outcome as long as the server accepts, so with no refusals
            // every bet goes on the first outcome. A null answer moves on to the next outcome.
            while (barcodes.size() < count) {
                final JSONObject bet = new JSONObject().put("BetType", "Single").put("SystemDimension", 1).put("BetAmount", 10)
                        .put("Items", new JSONArray().put(new JSONObject().put("OutcomeID", outcome.getLong("Id"))
                                .put("FactorID", outcome.getString("FacId"))));
                // Placed with the app user's token and bookmaker account, so the orders show up in
                // that client's history.
                final String answer = post("/api/ExternalBet/BetsCheckout.json/ProcessBet", new JSONObject()
                        .put("token", LSUser.getInstance().getAccessToken())
                        .put("account", new JSONObject().put("Number", LSUser.getInstance().getBookmakerAccount().getAccountNumber()))
                        .put("bet", bet));
                if (answer == null) {
                    break;
                }
                barcodes.add(new JSONObject(answer).getString("Barcode"));
            }
        }
        // Fewer barcodes than asked means the server refused on every remaining outcome.
        assertEquals(count, barcodes.size());
        return barcodes;
    }

    /**
     * Pre-order walk over the nsub children that collects every node titled Outcome. A node
     * without children ends its branch.
     */
    private static void collectOutcomes(JSONObject node, List<JSONObject> found) throws Exception {
        if ("Outcome".equals(node.optString("ttl"))) {
            found.add(node);
        }
        final JSONArray children = node.optJSONArray("nsub");
        for (int i = 0; children != null && i < children.length(); i++) {
            collectOutcomes(children.getJSONObject(i), found);
        }
    }

    private static JSONObject order(String barcode) throws Exception {
        // The server's tracking answer for one order, looked up by barcode.
        return new JSONObject(get("/api/PersonalFolder/OrderTracking.json/ShowOrder/" + barcode));
    }

    private static JSONObject firstEvent(JSONObject order) throws Exception {
        // Takes the first bet, its first item, that item's sport type, the first topic, and the
        // topic's first event.
        return order.getJSONArray("Bets").getJSONObject(0).getJSONArray("Items").getJSONObject(0).getJSONObject("SportType")
                .getJSONArray("Topics").getJSONObject(0).getJSONArray("SportEvents").getJSONObject(0);
    }

    private static int dayCount(String day) throws Exception {
        // The period's counts come back as a list of entries, and their Value fields are summed
        // for the one-day period.
        final JSONArray counts = new JSONObject(post("/api/PersonalFolder/Orders.json/GetCountForPeriod", new JSONObject()
                .put("token", LSUser.getInstance().getAccessToken()).put("from", day).put("to", day)))
                .getJSONArray("OrderCountForPeriod");
        int count = 0;
        for (int i = 0; i < counts.length(); i++) {
            count += counts.getJSONObject(i).getInt("Value");
        }
        return count;
    }

    private static AccountMyBetsFragment findList(Fragment tabs) {
        // Looks among both the tab fragment's own children and the fragments in its manager,
        // children first. The first visible list found is returned.
        final java.util.List<Fragment> all = new java.util.ArrayList<>(tabs.getChildFragmentManager().getFragments());
        all.addAll(tabs.getFragmentManager().getFragments());
        for (Fragment child : all) {
            if (child instanceof AccountMyBetsFragment && child.isVisible()) {
                return (AccountMyBetsFragment) child;
            }
        }
        return null;
    }

    private static JSONObject history(String state) throws Exception {
        // The whole history, without a day limit.
        return history(state, null);
    }

    private static JSONObject history(String state, String day) throws Exception {
        // The request asks for 20 rows, while TotalRows is read as the full count for the state.
        final JSONObject body = new JSONObject().put("token", LSUser.getInstance().getAccessToken())
                .put("filter", new JSONObject().put("CalculationState", state)).put("maximumRow", "20");
        // A day sets both ends of the period to that same date.
        if (day != null) {
            body.put("from", day).put("to", day);
        }
        return new JSONObject(post("/api/PersonalFolder/Orders.json/GetHistory", body));
    }
}
