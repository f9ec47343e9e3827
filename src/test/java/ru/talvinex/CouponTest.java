/*
 * Tests under Robolectric that fill the live coupon by tapping odds cells in MainActivity, then
 * check the result: the coupon screen, the toolbar and drawer counts, editing and clearing,
 * reloading from storage, the login a bet or row tap needs, a zero stake, and a reused row of a
 * suspended outcome. All tests share one live cart from LSCartManagerHelper and the login state in
 * LSAppHelper, which the @After method resets. The static helpers at the end search the view tree
 * depth-first for odds cells that can be tapped; each test starts by tapping what they return.
 */
package ru.talvinex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import ru.talvinex.adapter.BasketAdapter;
import ru.talvinex.api.model.line.Block;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.cart.LSCartManager;
import ru.talvinex.cart.LSCartManagerBase;
import ru.talvinex.controller.updateservice.LSLiveService;
import ru.talvinex.fragment.LiveTabsFragment;
import ru.talvinex.fragment.OdinarFragment;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSOutcomeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The coupon through MainActivity: adding an outcome from the live list, the coupon screen.
 */
public class CouponTest extends TalvinexTestBase {

    /**
     * Runs after every test so the cart and login do not carry over. The saved-password flag is
     * cleared because one test sets it to true along with a stored login.
     */
    @After
    public void emptyCartAndLogout() {
        LSCartManagerHelper.getCart(LSEventType.Live).removeAll();
        LSAppHelper.setIsSavePassword(false);
        LSAppHelper.logout();
    }

    @Test
    public void outcomeTappedOnLiveShowsInTheCoupon() throws Exception {
        final MainActivity activity = startMain();
        final TabLayout tabs = activity.findViewById(R.id.liveTabsLayout);
        // The live tabs are only used once the current live feed exists; tab 1 is the page of all
        // live events.
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        tabs.getTabAt(1).select();
        // The condition and the next line run the same search, because the waited-for condition
        // returns a boolean rather than the cell.
        waitUntil("an odds cell", () -> firstOutcomeView(activity.getWindow().getDecorView()) != null);
        final LSOutcomeView cell = firstOutcomeView(activity.getWindow().getDecorView());
        cell.performClick();
        // The cell's selected state mirrors its outcome being in the cart.
        assertTrue(cell.isSelected());
        // The cart starts empty here because the @After method empties it, so one tap gives a
        // count of 1.
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
        // Walks up from the single cart outcome to its Event to get the first team's name, which
        // is looked for later among the coupon's rows.
        final String team = LSCartManagerHelper.getCart(LSEventType.Live).getCartContent().get(0)
                .getParent(ru.talvinex.api.model.line.Event.class).getTeam1();
        idle();
        screenshot(activity, "coupon_added");

        final DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Opens without animation (false) so the following idle() leaves the drawer fully open
        // before its menu is used.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        final NavigationView nav = activity.findViewById(R.id.navigationView);
        // Fires the basket menu item as a tap on it would; the coupon is recognised by the TabHost
        // that appears.
        nav.getMenu().performIdentifierAction(R.id.drawer_menu_basket, 0);
        waitUntil("the coupon", () -> activity.findViewById(android.R.id.tabhost) != null);
        // Closed again so the screenshot shows the coupon, not the drawer.
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        screenshot(activity, "coupon_screen");

        // The three bet kinds sit in the tab strip, over the list of the coupon's outcomes.
        final TabHost host = activity.findViewById(android.R.id.tabhost);
        // Three tabs, one for each kind of bet; one of them is titled with basket_system.
        assertEquals(3, host.getTabWidget().getTabCount());
        assertNotNull(findText(host.getTabWidget(), activity.getString(R.string.basket_system)));
        // The outcome added above shows as a row carrying its event's first team.
        assertNotNull(findText(activity.findViewById(R.id.realtabcontent), team));
    }

    /**
     * An outcome tapped in a sport's live events raises the coupon count in the toolbar and,
     * the next time the drawer opens, in its coupon item.
     */
    @Test
    public void anAddedOutcomeRaisesTheCouponCountInTheMenuAndTheDrawer() throws Exception {
        // Unlike the first test, this one goes through the sports list on live page 0 instead of
        // the all-events tab.
        final MainActivity activity = startMain();
        // The sport to tap is the Title of the first entry under nsub in the server's /live/JSON
        // answer.
        final String sport = new org.json.JSONObject(get("/live/JSON")).getJSONArray("nsub").getJSONObject(0).getString("Title");
        final android.widget.ListView sports = LiveTest.page(activity, 0).getListView();
        waitUntil("the live sports", () -> findText(sports, sport) != null);
        LiveTest.click(sports, findText(sports, sport));
        // After the sport is tapped, its events are shown in mainContainer, which bounds the
        // search for a cell.
        final View events = activity.findViewById(R.id.mainContainer);
        waitUntil("an odds cell", () -> firstOutcomeView(events) != null);
        // Compared against the count before the tap rather than zero, e.g. before = 0 expects the
        // text "0" now and "1" after the tap.
        final int before = LSCartManagerHelper.getCart(LSEventType.Live).getCartCount();
        final android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(String.valueOf(before), menuCount(toolbar).getText().toString());

        firstOutcomeView(events).performClick();
        idle();
        assertEquals(String.valueOf(before + 1), menuCount(toolbar).getText().toString());
        screenshot(activity, "coupon_count_menu");

        final DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // The drawer is opened only after the tap, because its coupon count is read when it opens.
        LoginTest.open(drawer);
        final android.view.MenuItem item = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().findItem(R.id.drawer_menu_basket);
        // The count sits in countView inside the basket item's action view.
        assertEquals(String.valueOf(before + 1), ((TextView) item.getActionView().findViewById(R.id.countView)).getText().toString());
        assertTrue(item.isEnabled());
        screenshot(activity, "coupon_count_drawer");
    }

    /**
     * Expects the action view of menu_live_basket to be a TextView holding the count; any other
     * view type fails the cast.
     */
    private static TextView menuCount(android.support.v7.widget.Toolbar toolbar) {
        return (TextView) toolbar.getMenu().findItem(R.id.menu_live_basket).getActionView();
    }

    @Test
    public void couponEditsDeletesOneClearsAllAndSurvivesARestart() throws Exception {
        final MainActivity activity = startMain();
        tapFirstTwoLiveOutcomes(activity);
        final LSCartManagerBase cart = LSCartManagerHelper.getCart(LSEventType.Live);
        // The second outcome's nid; deleting the first row must leave exactly this one.
        final String kept = cart.getCartContent().get(1).getNid();

        // A restarted app reads the coupon back from its files.
        final LSCartManager restarted = ReflectionHelpers.callConstructor(LSCartManager.class);
        restarted.loadCartAndNotifyAboutRemovals(activity);
        assertEquals(2, restarted.getCartCount());

        // The coupon's rows are ready once their check boxes exist in the tree.
        activity.openCart();
        waitUntil("the coupon", () -> activity.findViewById(R.id.itemBasketCheckView) != null);
        // Edit mode shows a check box on each row.
        shadowOf(activity).clickMenuItem(R.id.menu_basket_edit);
        idle();
        // findViewById returns the first match in tree order, the first row's box, so the first
        // outcome is deleted and the second (kept) stays.
        final android.widget.CheckBox first = activity.findViewById(R.id.itemBasketCheckView);
        assertTrue(first.isShown());
        first.setChecked(true);
        shadowOf(activity).clickMenuItem(R.id.menu_basket_delete);
        idle();
        assertEquals(1, cart.getCartCount());
        assertEquals(kept, cart.getCartContent().get(0).getNid());
        screenshot(activity, "coupon_edit");

        // Clear empties the cart at once; the coupon then shows the basket_empty text.
        shadowOf(activity).clickMenuItem(R.id.menu_basket_clear);
        idle();
        assertTrue(cart.isCartEmpty());
        assertNotNull(findText(activity.findViewById(R.id.realtabcontent), activity.getString(R.string.basket_empty)));
    }

    @Test
    public void betWhileLoggedOutAsksForLoginThenShowsTheAccount() throws Exception {
        final MainActivity activity = startMain();
        // The user is not logged in here (the @After method logs out), so a bet must lead to the
        // login screen.
        tapFirstLiveOutcome(activity);
        activity.openCart();
        waitUntil("the coupon", () -> activity.findViewById(R.id.odinarBtn) != null);

        ((EditText) activity.findViewById(R.id.summaEdit)).setText("10");
        activity.findViewById(R.id.odinarBtn).performClick();
        idle();
        // The tap starts the login activity instead of placing the bet.
        final android.content.Intent login = nextStartedActivity();
        assertEquals(ru.talvinex.ui.LoginActivity.class.getName(), login.getComponent().getClassName());

        BetTest.loginDemo();
        // Logs in first, then delivers RESULT_OK as the login screen returning, so the coupon sees
        // a logged-in user when it handles the result.
        shadowOf(activity).receiveResult(login, android.app.Activity.RESULT_OK, null);
        final TextView number = activity.findViewById(R.id.user_account_info_tv);
        waitUntil("the account block", () -> number.isShown());
        // The shown text is the user_number string filled with the demo account's number.
        assertEquals(activity.getString(R.string.user_number, ru.talvinex.api.model.user.LSUser.getInstance().getBookmakerAccount().getAccountNumber()),
                number.getText().toString());
        // The login round trip keeps the outcome in the coupon.
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
    }

    @Test
    public void aZeroStakeKeepsTheBetButtonOffThroughALiveUpdateAndAnEdit() throws Exception {
        final MainActivity activity = startMain();
        tapFirstLiveOutcome(activity);
        activity.openCart();
        waitUntil("the coupon", () -> activity.findViewById(R.id.odinarBtn) != null);
        final View bet = activity.findViewById(R.id.odinarBtn);
        ((EditText) activity.findViewById(R.id.summaEdit)).setText("0");
        assertFalse(bet.isEnabled());

        // The coupon follows the next poll of the live feed.
        final int[] polls = {0};
        // Counts each LIVE_UPDATED_ACTION broadcast the live service sends; at least one must
        // arrive before the button is checked again.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                polls[0]++;
            }
        }, new IntentFilter(LSLiveService.LIVE_UPDATED_ACTION));
        waitUntil("a live update", () -> polls[0] > 0);
        idle();
        assertFalse("enabled after a live update", bet.isEnabled());

        // Enters edit mode, then taps the action bar's custom view shown in that mode.
        shadowOf(activity).clickMenuItem(R.id.menu_basket_edit);
        idle();
        activity.getSupportActionBar().getCustomView().performClick();
        idle();
        assertFalse("enabled after the edit", bet.isEnabled());
    }

    /**
     * A coupon row that the list hands on to an outcome whose block is suspended opens nothing:
     * not the single bet of the outcome it showed before.
     */
    @Test
    public void aReusedCouponRowOfASuspendedOutcomeOpensNoSingleBet() throws Exception {
        // Logged in beforehand, so a row tap can go straight to a single bet instead of a login.
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        tapFirstTwoLiveOutcomes(activity);
        activity.openCart();
        waitUntil("the coupon", () -> activity.findViewById(android.R.id.tabhost) != null);
        // The singles' tab, whose rows open the single bet of their outcome.
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        waitUntil("the singles", () -> activity.findViewById(R.id.odinarBtn) != null && activity.findViewById(R.id.itemBasketContainer) != null);

        // Each row's itemBasketContainer sits two levels below the ListView.
        final ListView list = (ListView) activity.findViewById(R.id.itemBasketContainer).getParent().getParent();
        // The list wraps the BasketAdapter in a HeaderViewListAdapter, so the adapter is unwrapped
        // to call getView directly.
        final BasketAdapter adapter = (BasketAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The second outcome's block is suspended when the list hands it the first one's row.
        final Block block = adapter.getItem(1).getParent(Block.class);
        block.setIsLiveEnabled(false);
        final View row = adapter.getView(1, list.getChildAt(0), list);
        block.setIsLiveEnabled(true);
        row.performClick();
        idle();
        // No OdinarFragment may replace the content after the tap.
        assertFalse("a single bet opened", activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof OdinarFragment);
    }

    /**
     * With a saved login, a tap on a coupon row logs in first; the client backs out of its
     * progress and leaves the coupon before the answer comes.
     */
    @Test
    public void leavingTheCouponWhileItsLoginRunsKeepsTheAppGoing() throws Exception {
        final MainActivity activity = startMain();
        tapFirstLiveOutcome(activity);
        // Opens the coupon from the toolbar's basket item this time.
        shadowOf(activity).clickMenuItem(R.id.menu_live_basket);
        waitUntil("the coupon", () -> activity.findViewById(R.id.itemBasketContainer) != null);
        // A saved login makes a row tap start a login first.
        LSAppHelper.setLogin("demo");
        LSAppHelper.setPassword("demo1234");
        LSAppHelper.setIsSavePassword(true);

        ((View) activity.findViewById(R.id.itemBasketContainer).getParent()).performClick();
        // Runs main-looper tasks one at a time, at most 100, and stops as soon as the progress
        // dialog shows, so the login answer is still pending when the dialog is cancelled.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Cancelling the progress and pressing back leaves the coupon for the live tabs before the
        // login finishes.
        progress.cancel();
        activity.onBackPressed();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof LiveTabsFragment);

        // As on a device, an exception the main thread does not catch ends the app.
        final Thread.UncaughtExceptionHandler host = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> {
            throw new AssertionError("the app crashed", e);
        });
        try {
            waitUntil("the login", () -> LSUser.getInstance().isLogged());
            idle();
        } finally {
            // Restored in finally so later tests run with the original handler even when the wait
            // fails.
            Thread.currentThread().setUncaughtExceptionHandler(host);
        }
        // Once the login completes, the live tabs must still be shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof LiveTabsFragment);
    }

    /** On the live page of all events, taps the first odds cell shown. */
    private static void tapFirstLiveOutcome(MainActivity activity) throws Exception {
        // Same steps as the first test: wait for the feed, take tab 1, tap the first usable cell.
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        waitUntil("an odds cell", () -> firstOutcomeView(activity.getWindow().getDecorView()) != null);
        firstOutcomeView(activity.getWindow().getDecorView()).performClick();
    }

    /** On the live page of all events, taps the first odds cell of each of the first two events. */
    private static void tapFirstTwoLiveOutcomes(MainActivity activity) throws Exception {
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        // Waits until at least two event rows each have a usable cell; a fresh list is passed on
        // every search so results do not pile up.
        waitUntil("odds cells", () -> firstOutcomeViews(activity.getWindow().getDecorView(), new java.util.ArrayList<>()).size() >= 2);
        // The cells of the first two event rows in tree order, so two different events go into the
        // cart.
        for (LSOutcomeView cell : firstOutcomeViews(activity.getWindow().getDecorView(), new java.util.ArrayList<>()).subList(0, 2)) {
            cell.performClick();
        }
    }

    /**
     * The first odds cell a user can tap in each event row shown.
     */
    static java.util.List<LSOutcomeView> firstOutcomeViews(View root, java.util.List<LSOutcomeView> found) {
        // When root is an event_layout_container with a usable cell, that one cell is taken and
        // its subtree is not searched further; otherwise the children are searched. A root that is
        // not a container keeps descending even if it holds a cell, and results follow depth-first
        // child order.
        final LSOutcomeView cell = firstOutcomeView(root);
        if (cell != null && root.getId() == R.id.event_layout_container) {
            found.add(cell);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                firstOutcomeViews(((ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }

    /**
     * Depth-first, the first LSOutcomeView that is shown, clickable and enabled; null when the
     * subtree has none.
     */
    static LSOutcomeView firstOutcomeView(View root) {
        if (root instanceof LSOutcomeView && root.isShown() && root.isClickable() && root.isEnabled()) {
            return (LSOutcomeView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final LSOutcomeView found = firstOutcomeView(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
