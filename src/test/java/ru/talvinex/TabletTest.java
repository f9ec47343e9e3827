/*
 * Runs the tablet layout of MainActivity under a large landscape qualifier and checks the side
 * pane, the content pane and the popup flows against the test server. startMain is overridden to
 * keep the ActivityController, so the @After can tear the activity down. The @Before and @After
 * swap the first entry of AccountPresenter's shared fragment list, and the @After also clears the
 * live cart, the ticket, the selected shop and the session. Helpers build the common paths:
 * liveSports and openAllLive reach the live events, tapOutcomes fills the cart, openCoupon and
 * openSingle open the coupon popups, book and assertBooked place a bet and confirm it in the
 * server's order history, and popup looks for a dialog through nested fragment managers.
 */
package ru.talvinex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.fragment.AccountMyBetFragment;
import ru.talvinex.fragment.LineEventsFragment;
import ru.talvinex.fragment.LiveListFragment;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.tablet.TabletEventActivity;
import ru.talvinex.tablet.dialog.TabletBasketDialogFragment;
import ru.talvinex.tablet.dialog.TabletBasketTabDialogFragment;
import ru.talvinex.tablet.dialog.TabletLoginDialog;
import ru.talvinex.tablet.fragment.TabletAccountTabFragment;
import ru.talvinex.tablet.fragment.TabletLiveFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.AccountPresenter;
import ru.talvinex.ui.common.view.LSOutcomeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tablet screens through MainActivity on a large landscape screen, where
 * LSApplication.isTablet() holds: lists in a side pane beside a content pane, popups instead of
 * screens.
 */
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
public class TabletTest extends TalvinexTestBase {

    private ActivityController<MainActivity> mController;

    /**
     * The cabinet's first item is picked by device type once per class load, which the tests of
     * one run share: it is set as a tablet's app loads it, and after the test as the phone tests
     * load it.
     */
    @Before
    public void cabinetAsOnATablet() {
        AccountPresenter.Companion.getFRAGMENTS()[0] = TabletAccountTabFragment.class;
    }

    @After
    public void closeEmptyCartAndLogout() {
        // The phone entry is restored first, so it is back in place even if a later teardown step
        // throws.
        AccountPresenter.Companion.getFRAGMENTS()[0] = ru.talvinex.fragment.AccountTabsFragment.class;
        // Ends the screen, so its popups leave the event bus before the next test.
        if (mController != null) {
            // The full chain down to destroy ends the activity's lifecycle, which is the step the
            // existing note ties to the popups leaving the event bus.
            mController.pause().stop().destroy();
        }
        // The live cart, ticket, shop and session are held by static helpers that outlive the
        // activity, so they are reset here or the next test would start with this test's outcomes
        // and choices.
        LSCartManagerHelper.getCart(LSEventType.Live).removeAll();
        LSAppHelper.setTicket(null);
        LSAppHelper.setSelectedCsc(null);
        LSAppHelper.logout();
    }

    @Override
    protected MainActivity startMain() {
        // setup() runs the activity through create, start and resume in one call; the controller
        // is kept for the teardown.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        return mController.get();
    }

    @Test
    public void lineSidePaneOpensATournamentInTheContentPane() throws Exception {
        final MainActivity activity = startMain();
        // The first sport and its first topic from /line/JSON are the texts the side pane must
        // show.
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final JSONObject topic = sport.getJSONArray("nsub").getJSONObject(0);
        drawer(activity, R.id.drawer_menu_line);
        runStartedServices();
        final View panel = activity.findViewById(R.id.main_panel_container);
        waitUntil("the line's sports", () -> findText(panel, sport.getString("Title")) != null);
        screenshot(activity, "tablet_line");
        LineTest.tap(findText(panel, sport.getString("Title")));
        // hasChildren on the topic shows that the app has loaded the tournament's events, not only
        // listed the tournament's title.
        waitUntil("the tournament's events", () -> findText(panel, topic.getString("Title")) != null
                && LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid")).hasChildren());
        screenshot(activity, "tablet_line_topics");
        // The number badge on the topic row must equal the count of events the app holds for the
        // topic.
        final String count = String.valueOf(LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid")).getChildren().size());
        waitUntil("the tournament's event count", () -> count.contentEquals(((TextView) EventTest.row(findText(panel,
                topic.getString("Title"))).findViewById(R.id.titleLineCategoryNumber)).getText()));

        // The tournament opens its events in the content pane, the side pane keeps the tournaments.
        LineTest.tap(findText(panel, topic.getString("Title")));
        // Tapping the topic puts a LineEventsFragment in the content pane, and its arg_nid must be
        // that topic's nid.
        waitUntil("the tournament's events screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_content_container) instanceof LineEventsFragment);
        assertEquals(topic.getString("nid"), activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container)
                .getArguments().getString("arg_nid"));
        // The side pane still lists the topic after the content pane has changed.
        assertNotNull(findText(panel, topic.getString("Title")));
        final View events = activity.findViewById(R.id.main_content_container);
        // Team1 of the first event in sorted order is a text the events screen must show.
        final String team = ((ru.talvinex.api.model.line.Topic) LSAppHelper.getCurrentLine().getItemByNid(topic.getString("nid")))
                .getSortedChildren().get(0).getTeam1();
        // shownOutcomes above zero means at least one market's odds are drawn beside the events.
        waitUntil("the tournament's events with their markets", () -> findText(events, team) != null
                && LineTest.shownOutcomes(events) > 0);
        screenshot(activity, "tablet_line_events");
    }

    @Test
    public void liveSidePaneListsTheSportsAndOpensTheirEventsAndAnEventScreen() throws Exception {
        final MainActivity activity = startMain();
        final ListView sports = liveSports(activity);
        screenshot(activity, "tablet_live");
        // The first live sport in the app's sorted order must be listed in the side pane.
        assertNotNull(findText(sports, LSAppHelper.getCurrentLive().getSortedChildren().get(0).getTitle()));

        final ListView events = openAllLive(activity, sports);
        waitUntil("a live event", () -> EventTest.firstEvent(events) != null);
        final Event event = EventTest.firstEvent(events);
        screenshot(activity, "tablet_live_all");
        assertNotNull(findText(events, event.getTeam2()));

        // On a tablet a tap on an event starts TabletEventActivity instead of replacing a
        // fragment; the intent is then built into its own activity here.
        LiveTest.click(events, findText(events, event.getTeam1()));
        idle();
        final Intent started = nextStartedActivity();
        assertEquals(TabletEventActivity.class.getName(), started.getComponent().getClassName());
        final TabletEventActivity screen = Robolectric.buildActivity(TabletEventActivity.class, started).setup().get();
        runStartedServices();
        // Team1 appearing in the new screen's window shows that it has loaded the event.
        waitUntil("the event's markets", () -> findText(screen.getWindow().getDecorView(), event.getTeam1()) != null);
        screenshot(screen, "tablet_event");
    }

    @Test
    public void aTurnedEventScreenHoldsOneEventScreen() throws Exception {
        final MainActivity activity = startMain();
        final ListView events = openAllLive(activity, liveSports(activity));
        waitUntil("a live event", () -> EventTest.firstEvent(events) != null);
        LiveTest.click(events, findText(events, EventTest.firstEvent(events).getTeam1()));
        final ActivityController<TabletEventActivity> screen = Robolectric.buildActivity(TabletEventActivity.class,
                nextStartedActivity()).setup();
        runStartedServices();

        // The system builds the screen again when the tablet turns.
        screen.recreate();
        runStartedServices();
        idle();
        // Counts the EventFragments after the recreation; exactly one must remain, and two would
        // mean the restored fragment and a new one live side by side.
        int shown = 0;
        for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
            shown += fragment instanceof ru.talvinex.ui.event.EventFragment ? 1 : 0;
        }
        assertEquals(1, shown);
        // Torn down here because the @After only ends mController, not this screen.
        screen.pause().stop().destroy();
    }

    @Test
    public void liveSidePaneHidesAndTheToolBarsButtonShowsItAgain() throws Exception {
        final MainActivity activity = startMain();
        liveSports(activity);
        // The main container's view is the SlidingPaneLayout that holds both panes.
        final android.support.v4.widget.SlidingPaneLayout panes = (android.support.v4.widget.SlidingPaneLayout)
                activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer).getView();
        final View expand = activity.findViewById(R.id.mainToolbarExpandBtn);
        // The pane starts open, with the tool bar's expand button gone.
        assertTrue(panes.isOpen());
        assertEquals(View.GONE, expand.getVisibility());

        activity.findViewById(R.id.tablet_live_expand_btn).performClick();
        // drawn() runs inside the condition, so each check draws a frame; without frames the slide
        // would not move on and the wait would not end.
        waitUntil("the pane to close", () -> !drawn(activity, panes).isOpen());
        assertEquals(View.VISIBLE, expand.getVisibility());
        screenshot(activity, "tablet_live_hidden");

        expand.performClick();
        // The expand button reopens the pane and hides itself again.
        waitUntil("the pane to open", () -> drawn(activity, panes).isOpen());
        assertEquals(View.GONE, expand.getVisibility());
    }

    /** Draws a frame of the screen, which moves the pane's slide on as a device's frames do. */
    private static <T extends View> T drawn(MainActivity activity, T view) {
        // Draws the whole decor into a bitmap of its own size, then returns the view unchanged so
        // the call fits inline in a condition.
        final View decor = activity.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void loginPopupLogsInAndCloses() throws Exception {
        final MainActivity activity = startMain();
        drawer(activity, R.id.drawer_menu_login);
        // On a tablet the drawer's login item opens TabletLoginDialog rather than a screen, and
        // the dialog is found by its tag.
        final DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TabletLoginDialog.TAG);
        assertNotNull(popup);
        final View form = popup.getView();
        ((EditText) form.findViewById(R.id.loginTextEdit)).setText("demo");
        ((EditText) form.findViewById(R.id.passwordTextEdit)).setText("demo1234");
        idle();
        screenshot(popup, "tablet_login");
        form.findViewById(R.id.loginBtn).performClick();
        waitUntil("the login", () -> LSUser.getInstance().isLogged());
        // A successful login also removes the popup from the fragment manager.
        waitUntil("the popup to close", () -> activity.getSupportFragmentManager().findFragmentByTag(TabletLoginDialog.TAG) == null);
    }

    @Test
    public void couponPopupBooksASingleBetFromItsRow() throws Exception {
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        // The newest barcode before booking; assertBooked then requires a different one.
        final String before = lastBarcode();
        final DialogFragment coupon = bookSingle(activity, "15");
        assertBooked(before, 15);
        screenshot(coupon, "tablet_coupon_booked");
        // After booking, the coupon popup stays open and shows the empty-basket text.
        assertNotNull(findText(coupon.getView(), activity.getString(R.string.basket_empty)));
    }

    @Test
    public void betWhileLoggedOutAsksForLoginInAPopupAndTheCouponKeepsItsOutcome() throws Exception {
        final MainActivity activity = startMain();
        tapOutcomes(activity, 1);
        final DialogFragment coupon = openCoupon(activity);
        waitUntil("the single bets' button", () -> coupon.getView().findViewById(R.id.odinarBtn) != null);
        ((EditText) coupon.getView().findViewById(R.id.summaEdit)).setText("10");
        // Booking while logged out opens the login popup instead of placing the bet.
        coupon.getView().findViewById(R.id.odinarBtn).performClick();
        idle();
        // popup() also searches the child managers, since the login popup can be opened by a
        // screen inside the coupon popup.
        final DialogFragment login = popup(activity.getSupportFragmentManager(), TabletLoginDialog.class);
        assertNotNull(login);
        ((EditText) login.getView().findViewById(R.id.loginTextEdit)).setText("demo");
        ((EditText) login.getView().findViewById(R.id.passwordTextEdit)).setText("demo1234");
        login.getView().findViewById(R.id.loginBtn).performClick();
        // The login closes the popups; the coupon keeps its outcome for the bet.
        waitUntil("the popups to close", () -> popup(activity.getSupportFragmentManager(), TabletLoginDialog.class) == null
                && popup(activity.getSupportFragmentManager(), TabletBasketTabDialogFragment.class) == null);
        assertTrue(LSUser.getInstance().isLogged());
        // The cart still holds the single outcome after the login, ready for the bet.
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
        final DialogFragment again = openCoupon(activity);
        // The team is read from the cart's outcome itself, so the check holds whichever event
        // tapOutcomes picked.
        final String team = LSCartManagerHelper.getCart(LSEventType.Live).getCartContent().get(0).getParent(Event.class).getTeam1();
        waitUntil("the coupon's outcome", () -> findText(again.getView(), team) != null);
        screenshot(again, "tablet_coupon_logged_in");
    }

    @Test
    public void cabinetListsTheAccountBesideItsItemsAndMyBetsOpenABookedOrder() throws Exception {
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        // A single is booked first so My bets has an order; the back press closes the coupon popup
        // that bookSingle returns.
        bookSingle(activity, "12").getDialog().onBackPressed();
        drawer(activity, R.id.drawer_menu_cabinet);
        final View panel = activity.findViewById(R.id.main_panel_container);
        final TextView balance = panel.findViewById(R.id.accountBalanceView);
        waitUntil("the balance", () -> balance != null && balance.isShown());
        final String account = LSUser.getInstance().getBookmakerAccount().getAccountNumber();
        // The number view may hold more than the account number, so only containment is checked.
        assertTrue(((TextView) panel.findViewById(R.id.accountNumberView)).getText().toString().contains(account));
        screenshot(activity, "tablet_cabinet");

        // My bets, the account's first item, in the content pane with its tabs in the tool bar.
        final ListView items = panel.findViewById(R.id.accountItemsList);
        // Position 0 in the account items is My bets.
        items.performItemClick(items.getChildAt(0), 0, 0);
        waitUntil("my bets", () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container) instanceof TabletAccountTabFragment);
        final android.support.design.widget.TabLayout tabs = activity.findViewById(R.id.mainTabs);
        // My bets puts four tabs in the tool bar's tab layout.
        assertEquals(4, tabs.getTabCount());
        final JSONObject order = lastOrder();
        // The barcode is formatted with the app's own order_num string, so it matches the text of
        // the list cell.
        final String barcode = activity.getString(R.string.order_num, order.getString("Barcode"));
        waitUntil("the booked order " + barcode, () -> findText(activity.findViewById(R.id.main_content_container), barcode) != null);

        screenshot(activity, "tablet_my_bets");

        // The row holding the barcode text is clicked, which opens the order in the content pane.
        EventTest.row(findText(activity.findViewById(R.id.main_content_container), barcode)).performClick();
        waitUntil("the order", () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container) instanceof AccountMyBetFragment);
        // AmountLclzStr is the stake as the server formats it, which is the text the order screen
        // must show.
        final String stake = order.getJSONObject("OrderAmount").getString("AmountLclzStr");
        waitUntil("the order's stake", () -> findText(activity.findViewById(R.id.main_content_container), stake) != null);
        screenshot(activity, "tablet_order");
    }

    @Test
    public void favoritesTabsShowALiveEventMarkedOnTheList() throws Exception {
        final MainActivity activity = startMain();
        final ListView events = openAllLive(activity, liveSports(activity));
        waitUntil("a live event", () -> EventTest.firstEvent(events) != null);
        final Event event = EventTest.firstEvent(events);
        // The star on the event's row adds it to favorites; the finally below removes it again, so
        // favorites do not carry into other tests.
        EventTest.row(findText(events, event.getTeam1())).findViewById(R.id.eventFavoriteBtn).performClick();
        try {
            drawer(activity, R.id.drawer_menu_favorites);
            waitUntil("the favorites", () -> activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer)
                    instanceof ru.talvinex.tablet.fragment.TabletFavoriteTabFragment);
            final android.support.design.widget.TabLayout tabs = activity.findViewById(R.id.mainTabs);
            // The favorites screen also has four tabs in the tool bar.
            assertEquals(4, tabs.getTabCount());
            waitUntil("the favorite event", () -> findText(activity.findViewById(R.id.mainContainer), event.getTeam1()) != null);
            screenshot(activity, "tablet_favorites");
        } finally {
            ru.talvinex.helper.LSFavoritesHelper.removeFromFavorites(event);
        }
    }

    @Test
    public void searchFromTheLiveListFindsATeamsEvent() throws Exception {
        final MainActivity activity = startMain();
        final ListView events = openAllLive(activity, liveSports(activity));
        waitUntil("a live event", () -> EventTest.firstEvent(events) != null);
        final Event event = EventTest.firstEvent(events);
        // The search is a menu item of the live list, and clickMenuItem fires it without opening a
        // menu.
        shadowOf(activity).clickMenuItem(R.id.menu_tablet_live_list_search);
        final android.support.v4.app.ListFragment search = LineTest.shown(activity, ru.talvinex.fragment.SearchFragment.class);
        ((EditText) activity.findViewById(R.id.searchEditText)).setText(event.getTeam1());
        waitUntil("the team's event", () -> findText(search.getView(), event.getTeam1()) != null);
        screenshot(activity, "tablet_search");
    }

    @Test
    public void expressPopupFromTheCouponBooksTwoOutcomesAtTheirCombinedOdds() throws Exception {
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        final String before = lastBarcode();
        tapOutcomes(activity, 2);
        final DialogFragment coupon = openCoupon(activity);
        // With two outcomes the coupon opens on the express page.
        waitUntil("the express button", () -> coupon.getView().findViewById(R.id.expressBtn) != null
                && coupon.getView().findViewById(R.id.expressBtn).isShown());
        coupon.getView().findViewById(R.id.expressBtn).performClick();
        idle();
        final DialogFragment express = popup(activity.getSupportFragmentManager(), TabletBasketDialogFragment.class);
        assertNotNull(express);
        waitUntil("the express bet", () -> express.getView().findViewById(R.id.expressSummaEdit) != null);
        // The expected odds are the product of the enabled outcomes' values; for example 1.5 and
        // 2.0 give 3.0.
        float odds = 1;
        for (ru.talvinex.api.model.line.Outcome outcome : LSCartManagerHelper.getCart(LSEventType.Live).getOnlyEnabledCart()) {
            odds *= Float.valueOf(outcome.getValue());
        }
        // The shown value may use a comma as decimal separator, so it is replaced before parsing,
        // and 0.01 allows for the rounding of the shown figure.
        assertEquals(odds, Float.valueOf(((TextView) express.getView().findViewById(R.id.expressCoeffView)).getText().toString().replace(',', '.')), 0.01);
        ((EditText) express.getView().findViewById(R.id.expressSummaEdit)).setText("20");
        idle();
        screenshot(express, "tablet_express");
        book(activity, express);
        assertBooked(before, 20);
    }

    @Test
    public void systemPopupFromTheCouponBooksTwoOfThree() throws Exception {
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        final String before = lastBarcode();
        tapOutcomes(activity, 3);
        final DialogFragment coupon = openCoupon(activity);
        final android.support.design.widget.TabLayout tabs = coupon.getView().findViewById(R.id.dialog_tabs);
        // With three outcomes the coupon has three pages, and index 2 is the system page.
        waitUntil("the coupon's pages", () -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        waitUntil("the system button", () -> coupon.getView().findViewById(R.id.systemBtn) != null
                && coupon.getView().findViewById(R.id.systemBtn).isShown());
        coupon.getView().findViewById(R.id.systemBtn).performClick();
        idle();
        final DialogFragment system = popup(activity.getSupportFragmentManager(), TabletBasketDialogFragment.class);
        assertNotNull(system);
        final android.widget.GridView grid = system.getView().findViewById(R.id.systemGridView);
        waitUntil("the variants", () -> grid.getChildCount() > 0);
        // The first choice is 2 of 3, with 3 variants.
        assertNotNull(findText(grid, "3"));
        grid.getChildAt(0).performClick();
        idle();
        final EditText stake = system.getView().findViewById(R.id.systemSummaEdit);
        // The stake field gets focus before its text, as it would when a user types into it.
        stake.requestFocus();
        stake.setText("30");
        idle();
        screenshot(system, "tablet_system");
        book(activity, system);
        assertBooked(before, 30);
    }

    @Test
    public void freebetPopupChoosesATicketThatBooksTheSingleWithoutTheBalance() throws Exception {
        // A client of its own, whose ticket the phone's freebet test does not use up.
        AccountTest.logIn("tabletfree", "tablet1234");
        // requestLottery(null) asks for the tickets with no callback; the wait below sees the
        // result through hasLotteries.
        LSAppHelper.requestLottery(null);
        waitUntil("the freebet tickets", LSAppHelper::hasLotteries);
        // The count before the bet; using one ticket must leave tickets - 1 once the list is
        // reloaded.
        final int tickets = LSAppHelper.getLotteriesCount();
        final MainActivity activity = startMain();
        // The server balance before the bet; a freebet must leave it unchanged.
        final double before = BetTest.serverBalance();
        final DialogFragment single = openSingle(activity);
        ((android.widget.RadioButton) single.getView().findViewById(R.id.betFreebet)).setChecked(true);
        single.getView().findViewById(R.id.betFreebetSelectBtn).performClick();
        idle();
        final DialogFragment chooser = popup(activity.getSupportFragmentManager(), ru.talvinex.tablet.dialog.TabletFreebetDialogFragment.class);
        assertNotNull(chooser);
        final ListView list = chooser.getView().findViewById(android.R.id.list);
        waitUntil("the tickets", () -> list.getChildCount() > 0);
        screenshot(chooser, "tablet_freebet");
        // Picking a row and then the toolbar's done item confirms the choice, after which
        // LSAppHelper holds the ticket.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((android.support.v7.widget.Toolbar) chooser.getView().findViewById(R.id.dialog_toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_lottery_ticket_done, 0);
        idle();
        assertNotNull(LSAppHelper.getTicket());
        book(activity, single);
        assertEquals(before, BetTest.serverBalance(), 0.001);
        waitUntil("the tickets reloaded", () -> LSAppHelper.getLotteriesCount() == tickets - 1);
    }

    /**
     * Taps an odds cell of the live event furthest from its end (it stays in the feed meanwhile),
     * opens the coupon popup from the drawer and books a single on its row's popup; returns the
     * coupon popup.
     */
    @Test
    public void depositMethodInfoOpensInAWebPopup() throws Exception {
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        // Position 1 in the cabinet items is the deposit.
        openCabinetItem(activity, 1);
        // The methods to pick from, unless a method picked before opens its form at once.
        waitUntil("the deposit methods", () -> picked(activity)
                || activity.findViewById(R.id.selectBankingList) != null && ((ListView) activity.findViewById(R.id.selectBankingList)).getChildCount() > 0);
        // The list is null when a method picked earlier took the screen straight to the form; only
        // then the pick is skipped.
        final ListView methods = activity.findViewById(R.id.selectBankingList);
        if (methods != null) {
            methods.performItemClick(methods.getChildAt(0), 0, 0);
        }
        waitUntil("the deposit form", () -> picked(activity));
        // The picked method's title must become the web popup's title.
        final String method = ((TextView) activity.findViewById(R.id.addMoneyTypeView)).getText().toString();

        shadowOf(activity).clickMenuItem(R.id.menu_add_money_info);
        idle();
        final DialogFragment web = popup(activity.getSupportFragmentManager(), ru.talvinex.tablet.dialog.TabletWebDialogFragment.class);
        assertNotNull(web);
        assertEquals(method, ((TextView) web.getView().findViewById(R.id.dialog_title)).getText().toString());
        final android.webkit.WebView page = web.getView().findViewById(R.id.webView);
        // The page counts as loaded once the WebView shadow records a URL, and that URL must be on
        // the test server.
        waitUntil("the method's page", () -> page != null && shadowOf(page).getLastLoadedUrl() != null);
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().startsWith(SERVER));
        screenshot(web, "tablet_web");
    }

    @Test
    public void cashWithdrawalPicksAShopOfACityInTheShopPopups() throws Exception {
        BetTest.loginDemo();
        final MainActivity activity = startMain();
        // Position 2 in the cabinet items is the withdrawal.
        openCabinetItem(activity, 2);
        final android.support.v7.widget.RecyclerView methods = activity.findViewById(R.id.selectPaymentList);
        // The localized name of the method whose Name is INTERNAL is read from the server with the
        // client's token and account number, so the test looks for the text the app shows.
        final String cash = method(new org.json.JSONArray(post("/api/PersonalFolder/AccountManagement.json/GetSupportedPaymentMethodsForFundsWithdrawal",
                new JSONObject().put("token", LSUser.getInstance().getAccessToken()).put("account",
                        new JSONObject().put("Number", LSUser.getInstance().getBookmakerAccount().getAccountNumber())))), "INTERNAL");
        waitUntil("the cash method", () -> methods != null && findText(methods, cash) != null);
        View method = findText(methods, cash);
        // Climbs from the matched text to the RecyclerView's direct child, the view that takes the
        // item click.
        while (method.getParent() != methods) {
            method = (View) method.getParent();
        }
        method.performClick();
        idle();
        activity.findViewById(R.id.selectPaymentBtn).performClick();
        waitUntil("the withdrawal form", () -> activity.findViewById(R.id.withdrawalMoneyCscView) != null);
        ShopsTest.pickDocument("Passport");
        screenshot(activity, "tablet_withdrawal");

        // The shop's city from the city popup, then the city's shops in their own popup.
        final JSONObject country = new org.json.JSONArray(get("/api/Shops/Shops.json/GetCountries")).getJSONObject(0);
        // The first country, its first city and that city's first shop are the expected choices,
        // read from the server's shop endpoints.
        final JSONObject city = new org.json.JSONArray(get("/api/Shops/Shops.json/GetCities/" + country.getInt("ID"))).getJSONObject(0);
        final String shop = new org.json.JSONArray(get("/api/Shops/Shops.json/GetShops/" + city.getInt("ID"))).getJSONObject(0).getString("LocalizedName");
        activity.findViewById(R.id.withdrawalMoneyCscView).performClick();
        idle();
        final DialogFragment cities = popup(activity.getSupportFragmentManager(), ru.talvinex.tablet.dialog.TabletCscSelectCityDialogFragment.class);
        assertNotNull(cities);
        waitUntil("the cities", () -> findText(cities.getView(), city.getString("LocalizedName")) != null);
        screenshot(cities, "tablet_shop_cities");
        EventTest.row(findText(cities.getView(), city.getString("LocalizedName"))).performClick();
        idle();
        final DialogFragment shops = popup(activity.getSupportFragmentManager(), ru.talvinex.tablet.dialog.TabletCscTabDialogFragment.class);
        assertNotNull(shops);
        waitUntil("the city's shops", () -> findText(shops.getView(), shop) != null);
        screenshot(shops, "tablet_shops");

        // The picked shop closes both popups.
        final TextView picked = findText(shops.getView(), shop);
        // The click goes to the list that holds the shop's row, as a tap on that list item would.
        LiveTest.click((ListView) EventTest.row(picked).getParent(), picked);
        waitUntil("the popups to close", () -> popup(activity.getSupportFragmentManager(), ru.talvinex.tablet.dialog.TabletCscTabDialogFragment.class) == null
                && popup(activity.getSupportFragmentManager(), ru.talvinex.tablet.dialog.TabletCscSelectCityDialogFragment.class) == null);
        assertEquals(shop, LSAppHelper.getSelectedCsc().getName());
        // The form shows the picked shop and pays out there.
        assertEquals(LSAppHelper.getSelectedCsc().getFullTitle(), ((TextView) activity.findViewById(R.id.withdrawalMoneyCscView)).getText().toString());
        final double before = BetTest.serverBalance();
        ((android.widget.EditText) activity.findViewById(R.id.withdrawalMoneyAmountEdit)).setText("100");
        activity.findViewById(R.id.withdrawalMoneyBtn).performClick();
        // Exact compare: the balance must fall by exactly 100, for example from 500 to 400.
        waitUntil("the payout", () -> BetTest.serverBalance() == before - 100);
        screenshot(activity, "tablet_withdrawal_shop");
    }

    /**
     * Linear search by Name; an unknown name fails the test with the whole array in the message.
     */
    private static String method(org.json.JSONArray methods, String name) throws Exception {
        for (int i = 0; i < methods.length(); i++) {
            if (name.equals(methods.getJSONObject(i).optString("Name"))) {
                return methods.getJSONObject(i).getString("LocalizedName");
            }
        }
        throw new AssertionError("no method " + name + " in " + methods);
    }

    /** The deposit form shows a picked method. */
    private static boolean picked(MainActivity activity) {
        final TextView method = activity.findViewById(R.id.addMoneyTypeView);
        // The field has to be shown and hold text; a field that is present but empty or hidden
        // does not count as a pick.
        return method != null && method.isShown() && method.getText().length() > 0;
    }

    /** The cabinet from the drawer, and its item at the position in its list. */
    private static void openCabinetItem(MainActivity activity, int position) throws Exception {
        drawer(activity, R.id.drawer_menu_cabinet);
        final ListView items = activity.findViewById(R.id.accountItemsList);
        // More than position children are needed, so getChildAt(position) exists when it is
        // clicked.
        waitUntil("the cabinet's items", () -> items != null && items.getChildCount() > position);
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    private DialogFragment bookSingle(MainActivity activity, String stake) throws Exception {
        final DialogFragment single = openSingle(activity);
        ((EditText) single.getView().findViewById(R.id.betSummaEdit)).setText(stake);
        idle();
        screenshot(single, "tablet_single");
        book(activity, single);
        // Returns the coupon popup that stays open after the single's popup closes, or null if no
        // coupon popup is found.
        return popup(activity.getSupportFragmentManager(), TabletBasketTabDialogFragment.class);
    }

    /** The single bet popup of a tapped live outcome, from its row in the coupon popup. */
    private DialogFragment openSingle(MainActivity activity) throws Exception {
        tapOutcomes(activity, 1);
        final DialogFragment coupon = openCoupon(activity);
        waitUntil("the coupon's row", () -> coupon.getView().findViewById(R.id.itemBasketContainer) != null);
        screenshot(coupon, "tablet_coupon");
        ((View) coupon.getView().findViewById(R.id.itemBasketContainer).getParent()).performClick();
        idle();
        final DialogFragment single = popup(activity.getSupportFragmentManager(), TabletBasketDialogFragment.class);
        assertNotNull(single);
        waitUntil("the single bet", () -> single.getView().findViewById(R.id.betSummaEdit) != null);
        return single;
    }

    /**
     * Taps an odds cell in each of the live events furthest from their end, which stay in the feed
     * meanwhile.
     */
    private static void tapOutcomes(MainActivity activity, int count) throws Exception {
        final ListView events = openAllLive(activity, liveSports(activity));
        // At least count event rows with an odds cell must be laid out before any is tapped.
        waitUntil("live events", () -> shownEvents(events).size() >= count);
        // All cells are taken and tapped at one moment: rows are recycled as the feed redraws the list.
        final java.util.List<ru.talvinex.utils.Pair<Event, View>> shown = shownEvents(events);
        // The key is the negated secondsLeft, so the events with the most time left come first;
        // for example events with 1200, 300 and 60 seconds left are taken in that order.
        shown.sort(java.util.Comparator.comparingDouble(cell -> -EventTest.secondsLeft(cell.getFirst())));
        for (ru.talvinex.utils.Pair<Event, View> cell : shown.subList(0, count)) {
            cell.getSecond().performClick();
        }
        // Each tap adds one outcome, so a count equal to the taps means no tap missed or removed
        // one.
        assertEquals(count, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
        // A goal closes a live market for a moment.
        waitUntil("the outcomes open", () -> LSCartManagerHelper.getCart(LSEventType.Live).getOnlyEnabledCart().size() == count);
    }

    private static java.util.List<ru.talvinex.utils.Pair<Event, View>> shownEvents(ListView list) {
        final java.util.List<ru.talvinex.utils.Pair<Event, View>> events = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            final Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            // Each laid-out event row is paired with its first odds cell; a row without an Event
            // or without a cell is skipped.
            final View cell = CouponTest.firstOutcomeView(list.getChildAt(i));
            if (item instanceof ru.talvinex.utils.Pair && ((ru.talvinex.utils.Pair<?, ?>) item).getFirst() instanceof Event && cell != null) {
                events.add(new ru.talvinex.utils.Pair<>((Event) ((ru.talvinex.utils.Pair<?, ?>) item).getFirst(), cell));
            }
        }
        return events;
    }

    private static DialogFragment openCoupon(MainActivity activity) {
        // The drawer's basket item opens the coupon as a popup with its own tag.
        drawer(activity, R.id.drawer_menu_basket);
        final DialogFragment coupon = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(TabletBasketTabDialogFragment.TAG);
        assertNotNull(coupon);
        return coupon;
    }

    /**
     * Books the popup's bet as {@link BetTest#book(View, String)} does and closes the popup
     * with the OK of the server's success.
     */
    private static void book(MainActivity activity, DialogFragment bet) throws Exception {
        BetTest.book(bet.getDialog().getWindow().getDecorView(), "tablet_booking_failed");
        // The success dialog is the latest dialog the shadow recorded; its message must be
        // bet_success before its positive button is pressed.
        final android.app.AlertDialog success = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.bet_success), ((TextView) success.findViewById(android.R.id.message)).getText().toString());
        success.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The bet popup is gone only after the OK, so later steps start from the coupon popup.
        waitUntil("the bet popup to close", () -> popup(activity.getSupportFragmentManager(), TabletBasketDialogFragment.class) == null);
    }

    /**
     * The server booked a new order of the stake: the balance alone can also move by the
     * settlement of earlier bets.
     */
    private static void assertBooked(String barcodeBefore, double stake) throws Exception {
        final JSONObject order = lastOrder();
        // A new barcode shows that a new order exists, which the balance alone could not show.
        assertTrue(!order.getString("Barcode").equals(barcodeBefore));
        assertEquals(stake, order.getJSONObject("OrderAmount").getDouble("Amount"), 0.001);
    }

    private static String lastBarcode() throws Exception {
        final org.json.JSONArray orders = history().getJSONArray("Orders");
        // Null when the client has no orders yet; a booked order's barcode then always differs
        // from it.
        return orders.length() == 0 ? null : orders.getJSONObject(0).getString("Barcode");
    }

    /** The logged-in client's latest order, from the server. */
    private static JSONObject lastOrder() throws Exception {
        return history().getJSONArray("Orders").getJSONObject(0);
    }

    private static JSONObject history() throws Exception {
        // Asks for up to 20 orders in any calculation state; callers take index 0 as the latest.
        return new JSONObject(post("/api/PersonalFolder/Orders.json/GetHistory", new JSONObject().put("token", LSUser.getInstance().getAccessToken())
                .put("filter", new JSONObject().put("CalculationState", "Undefined")).put("maximumRow", "20")));
    }

    /** The shown popup of the type, opened by the activity or by a screen inside another popup. */
    @SuppressWarnings("unchecked")
    private static <T extends DialogFragment> T popup(android.support.v4.app.FragmentManager manager, Class<T> type) {
        // Depth first over the manager's fragments: a matching added fragment returns at once,
        // otherwise each added fragment's child manager is searched; null if none matches.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return (T) fragment;
            }
            final T inner = fragment.isAdded() ? popup(fragment.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The live sports in the side pane, where Live opens. */
    private static ListView liveSports(MainActivity activity) throws Exception {
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        final Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.main_panel_container);
        assertTrue(String.valueOf(panel), panel instanceof TabletLiveFragment);
        final ListView list = ((TabletLiveFragment) panel).getListView();
        // More than two children are needed so that openAllLive can tap index 1 with a sport row
        // still below it.
        waitUntil("the live sports", () -> list.getAdapter() != null && list.getChildCount() > 2);
        return list;
    }

    /** Taps "All" under the banner: the live events in the content pane. */
    private static ListView openAllLive(MainActivity activity, ListView sports) throws Exception {
        // Child 1 is "All" under the banner at child 0, passed as position 1 with id 0.
        sports.performItemClick(sports.getChildAt(1), 1, 0);
        waitUntil("the live events", () -> activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container) instanceof LiveListFragment
                && ((LiveListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container)).getListView().getChildCount() > 2);
        // The list is read again from the content pane's fragment, the same one the wait checked.
        return ((LiveListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_container)).getListView();
    }

    /** Picks a drawer item, which the activity hands on after the drawer's close. */
    private static void drawer(MainActivity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(id, 0);
        // 200 ms of main-looper time lets the drawer finish closing, after which the activity acts
        // on the item.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void screenshot(DialogFragment popup, String name) throws Exception {
        // Pictures the popup's own window, since the activity's decor does not hold the dialog.
        screenshot(popup.getDialog().getWindow().getDecorView(), name);
    }
}
