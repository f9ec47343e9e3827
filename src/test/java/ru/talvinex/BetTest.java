package ru.talvinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import ru.talvinex.api.callback.LSRequestCallback;
import ru.talvinex.api.model.bet.BetAmount;
import ru.talvinex.api.model.lottery.Lottery;
import ru.talvinex.api.model.user.LSRefreshInfo;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.api.model.user.LSUserInfo;
import ru.talvinex.helper.LSCartManagerHelper;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSOutcomeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Bets from the coupon screen, logged in as the seed user, booked by the server.
 */
public class BetTest extends TalvinexTestBase {
    private MainActivity mActivity;
    private org.robolectric.android.controller.ActivityController<MainActivity> mController;

    @Before
    public void login() throws Exception {
        loginDemo();
    }

    /** Logs the seed client in as the login screen does and loads its accounts; the accounts' answer. */
    static String loginDemo() throws Exception {
        final AtomicReference<kotlin.Pair<LSUserInfo, LSRefreshInfo>> login = new AtomicReference<>();
        LSApplication.getInstance().getAccountComponent().getAccountService().login("demo", "demo1234")
                .subscribe(login::set, Throwable::printStackTrace);
        waitUntil("login", () -> login.get() != null);
        LSAppHelper.onSuccessLogin(login.get().getFirst(), login.get().getSecond());
        final AtomicReference<String> done = new AtomicReference<>();
        LSAppHelper.requestAccount(new LSRequestCallback() {
            @Override
            public void onComplete() {
                done.set("ok");
            }

            @Override
            public void onError(String aMsg) {
                done.set(aMsg);
            }
        });
        waitUntil("the account", () -> done.get() != null);
        return done.get();
    }

    @After
    public void logoutAndEmptyCart() {
        LSCartManagerHelper.getCart(LSEventType.Live).removeAll();
        LSAppHelper.setTicket(null);
        LSAppHelper.logout();
    }

    @Test
    public void singleBetIsBookedAndLeavesTheCoupon() throws Exception {
        openCouponWithOneOutcome();
        final double before = serverBalance();

        ((EditText) mActivity.findViewById(R.id.summaEdit)).setText("10");
        mActivity.findViewById(R.id.odinarBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the booking", () -> LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
        final android.app.Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(mActivity.getString(R.string.bet_success), ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        waitUntil("the balance refreshed", () -> LSUser.getInstance().getBookmakerAccount().getBalance() < before);
        idle();
        screenshot(mActivity, "coupon_single_booked");

        assertEquals(before - 10, serverBalance(), 0.001);
        final String shown = mActivity.getString(R.string.user_balance, LSUser.getInstance().getBookmakerAccount().getLocalizedBalance());
        assertEquals(shown, ((TextView) mActivity.findViewById(R.id.user_balance_info_tv)).getText().toString());
        assertEquals(before - 10, LSUser.getInstance().getBookmakerAccount().getBalance(), 0.001);
    }

    @Test
    public void singleBetOnATappedCouponRowIsBooked() throws Exception {
        openCouponWithOneOutcome();
        final double before = serverBalance();
        ((android.view.View) mActivity.findViewById(R.id.itemBasketContainer).getParent()).performClick();
        waitUntil("the single bet screen", () -> mActivity.findViewById(R.id.betSummaEdit) != null);
        ((EditText) mActivity.findViewById(R.id.betSummaEdit)).setText("15");
        idle();
        screenshot(mActivity, "coupon_single_screen");
        book();
        assertEquals(before - 15, serverBalance(), 0.001);
    }

    /**
     * A bet whose answer the network lost offers "View", which leaves the coupon for My bets,
     * where the client can see whether the bet was taken.
     */
    @Test
    public void aBetCutOffByTheNetworkOffersViewThatOpensMyBets() throws Exception {
        openCouponWithOneOutcome();
        ((android.view.View) mActivity.findViewById(R.id.itemBasketContainer).getParent()).performClick();
        waitUntil("the single bet screen", () -> mActivity.findViewById(R.id.betSummaEdit) != null);
        ((EditText) mActivity.findViewById(R.id.betSummaEdit)).setText("10");
        final ru.talvinex.controller.configaration.GlobalConfiguration conf = LSApplication.getInstance().getConfiguration();
        final String api = conf.getPaymentApi();
        // The network drops: nothing listens on the first port.
        conf.setPaymentApi("http://127.0.0.1:1/api");
        final AtomicReference<AlertDialog> failure = new AtomicReference<>();
        try {
            mActivity.findViewById(R.id.bet_btn).performClick();
            waitUntil("the failure", () -> {
                final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog instanceof AlertDialog && dialog.isShowing() && findText(dialog.getWindow().getDecorView(),
                        mActivity.getString(R.string.err_no_internet_cart)) != null) {
                    failure.set((AlertDialog) dialog);
                }
                return failure.get() != null;
            });
        } finally {
            conf.setPaymentApi(api);
        }
        assertEquals(mActivity.getString(R.string.view), failure.get().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        failure.get().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil("my bets", () -> mActivity.getSupportFragmentManager().findFragmentById(R.id.mainContainer)
                instanceof ru.talvinex.fragment.AccountTabsFragment && mActivity.findViewById(android.R.id.tabhost) != null);
        // The outcome the server never got stays in the coupon.
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
        idle();
        screenshot(mActivity, "coupon_view_my_bets");
    }

    @Test
    public void freebetTicketChosenInTheCouponBooksTheBetAndIsUsedUp() throws Exception {
        LSAppHelper.requestLottery(null);
        waitUntil("the freebet tickets", LSAppHelper::hasLotteries);
        final int tickets = LSAppHelper.getLotteriesCount();
        openCouponWithOneOutcome();
        final double before = serverBalance();
        ((android.view.View) mActivity.findViewById(R.id.itemBasketContainer).getParent()).performClick();
        waitUntil("the single bet screen", () -> mActivity.findViewById(R.id.betFreebet) != null);
        ((android.widget.RadioButton) mActivity.findViewById(R.id.betFreebet)).setChecked(true);
        mActivity.findViewById(R.id.betFreebetSelectBtn).performClick();

        final android.content.Intent choose = nextStartedActivity();
        final ru.talvinex.lottery.LotteryChooseActivity chooser =
                org.robolectric.Robolectric.buildActivity(ru.talvinex.lottery.LotteryChooseActivity.class, choose).setup().get();
        chooser.getListView().performItemClick(chooser.getListView().getChildAt(0), 0, 0);
        ((android.support.v7.widget.Toolbar) chooser.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_lottery_ticket_done, 0);
        assertTrue(chooser.isFinishing());
        mController.pause().resume();
        idle();
        // The radio buttons' check animations end before the picture (the host's clock does not run them).
        mActivity.getWindow().getDecorView().jumpDrawablesToCurrentState();
        assertTrue(((android.widget.RadioButton) mActivity.findViewById(R.id.betFreebet)).isChecked());
        screenshot(mActivity, "coupon_freebet");

        book();
        assertEquals(before, serverBalance(), 0.001);
        waitUntil("the tickets reloaded", () -> LSAppHelper.getLotteriesCount() == tickets - 1);
    }

    @Test
    public void aTicketMissingItsExpiryOrWithAnUnreadableDateIsLeftOutOfTheFreebets() throws Exception {
        final JSONObject value = new JSONObject().put("Amount", 500).put("AmountLclzStr", "500 RUB")
                .put("Currency", new JSONObject().put("Alpha3EngName", "RUB"));
        final JSONObject good = new JSONObject().put("Created", "2026-12-01T10:00:00.000").put("Expire", "2026-12-31T10:00:00.000")
                .put("Number", 7).put("Value", value);
        final JSONObject noExpiry = new JSONObject(good.toString()).put("Number", 8);
        noExpiry.remove("Expire");
        final JSONObject noDot = new JSONObject(good.toString()).put("Number", 9).put("Created", "2026-12-01T10:00:00");
        final Lottery lottery = Lottery.fromJson(new JSONObject().put("Name", "FB").put("LclzName", "Freebet")
                .put("Tickets", new JSONArray().put(good).put(noExpiry).put(noDot)));
        assertEquals(1, lottery.getTickets().size());
        assertEquals(7, lottery.getTickets().get(0).getNumber());
    }

    @Test
    public void stakeOverTheBalanceIsRefusedWithAMessage() throws Exception {
        openCouponWithOneOutcome();
        final double before = serverBalance();
        ((EditText) mActivity.findViewById(R.id.summaEdit)).setText(String.valueOf((long) before + 100));
        mActivity.findViewById(R.id.odinarBtn).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
        assertEquals(before, serverBalance(), 0.001);
    }

    @Test
    public void stakeUnderTheServersMinimumOrEmptyIsRefused() throws Exception {
        openCouponWithOneOutcome();
        final double before = serverBalance();
        final TextView limits = mActivity.findViewById(R.id.summaDescView);
        // The limits come from the server once logged in.
        waitUntil("the limits", () -> limits.getText().length() > 0);
        final ru.talvinex.api.model.bet.BetAmount min = LSCartManagerHelper.getCart(LSEventType.Live).getMinMax().getFirst();
        assertTrue(min.getMinAmount() > 1);

        ((EditText) mActivity.findViewById(R.id.summaEdit)).setText("1");
        mActivity.findViewById(R.id.odinarBtn).performClick();
        idle();
        final AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(findText(refusal.getWindow().getDecorView(), mActivity.getString(R.string.bet_amount_alert,
                min.getMinAmountString(), LSCartManagerHelper.getCart(LSEventType.Live).getMinMax().getSecond().getMaxAmountString())) != null);
        refusal.dismiss();

        ((EditText) mActivity.findViewById(R.id.summaEdit)).setText("");
        mActivity.findViewById(R.id.odinarBtn).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() == refusal);
        assertEquals(1, LSCartManagerHelper.getCart(LSEventType.Live).getCartCount());
        assertEquals(before, serverBalance(), 0.001);
    }

    /** A limit with one decimal is shown as it is, not rounded up by the float's binary tail. */
    @Test
    public void aLimitWithOneDecimalIsShownAsItIs() throws Exception {
        final BetAmount limits = new BetAmount(
                new JSONObject().put("OutcomeID", 1).put("MinAmount", 10).put("MaxAmount", 10.1));
        assertEquals("10" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "1", limits.getMaxAmountString());
    }

    /**
     * The coupon checks its own copy of the limits; a stake the server refuses with its text for a
     * stake under the minimum makes the coupon fetch the limits again and tell the allowed range.
     */
    @Test
    public void theServersUnderMinimumTextFetchesTheLimitsAgain() throws Exception {
        openCouponWithOneOutcome();
        final double before = serverBalance();
        final ru.talvinex.cart.LSCartManagerBase cart = LSCartManagerHelper.getCart(LSEventType.Live);
        final long id = cart.getCartContent().get(0).getId();
        final AtomicReference<String> refusal = new AtomicReference<>();
        cart.send(ru.talvinex.api.model.bet.BetTypes.Odinar, "1", java.util.Collections.singletonList(id), -1, new LSRequestCallback() {
            @Override
            public void onComplete() {
                refusal.set("booked");
            }

            @Override
            public void onError(String aMsg) {
                refusal.set(aMsg);
            }
        });
        waitUntil("the refusal", () -> refusal.get() != null);
        final ru.talvinex.api.model.bet.BetAmount limits = cart.getMinMax(id);
        assertEquals(mActivity.getString(R.string.bet_cart_available_interval, "Сумма ставки меньше минимальной",
                limits.getMinAmount(), limits.getMaxAmount(), mActivity.getString(R.string.ruble)), refusal.get());
        assertEquals(before, serverBalance(), 0.001);
    }

    @Test
    public void expressOnTwoOutcomesIsBookedAtTheirCombinedOdds() throws Exception {
        openCoupon(2);
        final double before = serverBalance();
        // With two outcomes the coupon opens on the express tab.
        assertEquals(1, ((android.widget.TabHost) mActivity.findViewById(android.R.id.tabhost)).getCurrentTab());
        mActivity.findViewById(R.id.expressBtn).performClick();
        waitUntil("the express screen", () -> mActivity.findViewById(R.id.expressSummaEdit) != null);
        float odds = 1;
        for (ru.talvinex.api.model.line.Outcome outcome : LSCartManagerHelper.getCart(LSEventType.Live).getOnlyEnabledCart()) {
            odds *= Float.valueOf(outcome.getValue());
        }
        assertEquals(odds, Float.valueOf(((TextView) mActivity.findViewById(R.id.expressCoeffView)).getText().toString().replace(',', '.')), 0.01);

        ((EditText) mActivity.findViewById(R.id.expressSummaEdit)).setText("20");
        book();
        screenshot(mActivity, "coupon_express_booked");
        assertEquals(before - 20, serverBalance(), 0.001);
    }

    @Test
    public void systemTwoOfThreeIsBookedWithItsThreeVariants() throws Exception {
        openCoupon(3);
        final double before = serverBalance();
        ((android.widget.TabHost) mActivity.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        idle();
        mActivity.findViewById(R.id.systemBtn).performClick();
        waitUntil("the system screen", () -> mActivity.findViewById(R.id.systemGridView) != null);
        final android.widget.GridView grid = mActivity.findViewById(R.id.systemGridView);
        waitUntil("the variants", () -> grid.getChildCount() > 0);
        // The first choice is 2 of 3, with 3 variants.
        assertTrue(findText(grid, "3") != null);
        grid.getChildAt(0).performClick();
        idle();

        final EditText stake = mActivity.findViewById(R.id.systemSummaEdit);
        stake.requestFocus();
        stake.setText("30");
        idle();
        book();
        screenshot(mActivity, "coupon_system_booked");
        assertEquals(before - 30, serverBalance(), 0.001);
    }

    /** Books the bet as {@link #book(android.view.View, String)} does and takes the server's success with its OK. */
    private void book() throws Exception {
        book(mActivity.getWindow().getDecorView(), "booking_failed");
        final android.app.Dialog success = ShadowDialog.getLatestDialog();
        if (success.isShowing()) {
            ((AlertDialog) success).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Taps the bet button of the window and, as a user would, accepts the odds that the live feed
     * changed in the meantime, or bets again after a refusal that passes, until the server booked
     * the bet. The server's success is left showing.
     */
    static void book(android.view.View screen, String picture) throws Exception {
        final String success = screen.getContext().getString(R.string.bet_success);
        screen.findViewById(R.id.bet_btn).performClick();
        // Each bet made again gets the whole wait: one refusal and its wait may take much of it.
        try {
            do {
                waitUntil("the booking", () -> {
                    final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog instanceof AlertDialog && !(dialog instanceof android.app.ProgressDialog) && dialog.isShowing()
                            && !success.contentEquals(((TextView) dialog.findViewById(android.R.id.message)).getText())) {
                        final boolean closed = refusedForAMoment(dialog);
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        if (closed) {
                            betAgain(screen);
                            return true;
                        }
                    }
                    return LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty();
                });
            } while (!LSCartManagerHelper.getCart(LSEventType.Live).isCartEmpty());
        } catch (AssertionError e) {
            // The picture and the last dialog tell why the server or the app did not book it.
            screenshot(screen, picture);
            final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            throw new AssertionError(e.getMessage() + "; last dialog: "
                    + (dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText()), e);
        }
    }

    /**
     * A refusal that passes: the server's for an outcome whose market a goal closed for a moment or
     * whose odds moved on meanwhile, or the app's own while the feed shows an outcome closed. The
     * user bets again. The bet screens show the server's text as the dialog's message or in a view
     * of their own.
     */
    static boolean refusedForAMoment(android.app.Dialog dialog) {
        final ru.talvinex.cart.LSCartManagerBase cart = LSCartManagerHelper.getCart(LSEventType.Live);
        final android.view.View shown = dialog.getWindow().getDecorView();
        return findText(shown, "The outcome is no longer available for betting") != null
                || findText(shown, "The odds have changed. Please check the coupon") != null
                || cart.getOnlyEnabledCart().size() < cart.getCartCount();
    }

    /**
     * Bets again once the feed shows the outcomes open and the coupon takes the same bet again
     * (it drops a repeat within its minimum time, without an answer). The system screen dropped
     * its chosen system while one was closed, so it is chosen again.
     */
    static void betAgain(android.view.View screen) throws Exception {
        final ru.talvinex.cart.LSCartManagerBase cart = LSCartManagerHelper.getCart(LSEventType.Live);
        final long sent = org.robolectric.util.ReflectionHelpers.getField(cart, "mLastSendTime");
        final int repeat = org.robolectric.util.ReflectionHelpers.getStaticField(ru.talvinex.cart.LSCartManagerBase.class, "LS_MIN_TIME");
        waitUntil("the outcomes open", () -> cart.getOnlyEnabledCart().size() == cart.getCartCount()
                && System.currentTimeMillis() - sent > repeat);
        final android.widget.GridView systems = screen.findViewById(R.id.systemGridView);
        if (systems != null) {
            waitUntil("the systems", () -> systems.getChildCount() > 0);
            systems.getChildAt(0).performClick();
            idle();
        }
        screen.findViewById(R.id.bet_btn).performClick();
    }

    private void openCouponWithOneOutcome() throws Exception {
        openCoupon(1);
    }

    private void openCoupon(int outcomes) throws Exception {
        // As startMain, keeping the controller to bring the activity back after another one.
        mController = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        runStartedServices();
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) mActivity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        // The All page only: the pager keeps the Video page beside it, with the same events.
        final android.widget.ListView all = LiveTest.page(mActivity, 1).getListView();
        waitUntil("odds cells", () -> CouponTest.firstOutcomeViews(all, new ArrayList<>()).size() >= outcomes);
        final java.util.List<LSOutcomeView> cells = CouponTest.firstOutcomeViews(all, new ArrayList<>());
        // The events furthest from their end stay on while the test bets.
        cells.sort(java.util.Comparator.comparingDouble(cell -> -EventTest.secondsLeft(
                org.robolectric.util.ReflectionHelpers.<ru.talvinex.api.model.line.Outcome>getField(cell, "mOutcome").getParent(ru.talvinex.api.model.line.Event.class))));
        for (LSOutcomeView cell : cells.subList(0, outcomes)) {
            cell.performClick();
        }
        // A goal closes a live market for a moment.
        waitUntil("the outcomes open", () -> LSCartManagerHelper.getCart(LSEventType.Live).getOnlyEnabledCart().size() == outcomes);
        final DrawerLayout drawer = mActivity.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) mActivity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.drawer_menu_basket, 0);
        waitUntil("the coupon", () -> mActivity.findViewById(R.id.realtabcontent) != null);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
    }

    static double serverBalance() throws Exception {
        final JSONArray accounts = new JSONArray(get("/api/ExternalBet/Account.json/Get/" + LSUser.getInstance().getAccessToken()));
        for (int i = 0; i < accounts.length(); i++) {
            if (LSUser.getInstance().getBookmakerAccount().getAccountNumber().equals(accounts.getJSONObject(i).optString("Number"))) {
                return accounts.getJSONObject(i).getDouble("Balance");
            }
        }
        throw new AssertionError("no bookmaker account");
    }
}
