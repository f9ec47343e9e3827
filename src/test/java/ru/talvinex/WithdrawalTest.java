/*
 * Withdraws money from a logged-in account through the app's withdrawal screens against the
 * replacement server. It also checks how the config decides which methods are offered and which
 * need a document. The flows run through helpers of DepositTest, AccountTest, BetTest and
 * ShopsTest: account item 2 opens the method list, pickPayment chooses a method by its row text,
 * and the card path adds a saved card and hidden digits typed in a dialog. The server's balance,
 * read before and after, shows whether a payment was taken. Teardown undoes the shared state that
 * tests change: the wallet's document flag, the config's cash-out list and the login.
 */
package ru.talvinex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.api.model.banking.WithdrawalPaymentSystem;
import ru.talvinex.controller.configaration.GlobalConfiguration;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.withdrawal.selectcard.SelectCardFragment;
import ru.talvinex.ui.account.withdrawal.selectpayment.SelectPaymentFragment;
import ru.talvinex.ui.account.withdrawal.withdrawbanking.WithdrawalCardFragment;
import ru.talvinex.ui.account.withdrawal.withdrawmoney.WithdrawalMoneyFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A withdrawal from the account: the method, a saved card with its hidden digits and expiry,
 * the payment shown and the balance reduced.
 */
public class WithdrawalTest extends TalvinexTestBase {
    /**
     * The config's cash-out list as it was before a test replaced it. JUnit makes a new instance
     * for each test, so it stays null unless that test saved it, and teardown then leaves the
     * config alone.
     */
    private WithdrawalPaymentSystem[] mCashOut;

    @After
    public void logout() {
        DepositTest.closeStarted();
        // Parsing a config with cashOutDocument sets this flag on the enum constant, which
        // outlives the test. It is reset so later tests see no document step.
        WithdrawalPaymentSystem.QIWI.setNeedDocument(false);
        if (mCashOut != null) {
            LSApplication.getInstance().getConfiguration().setCashOut(mCashOut);
        }
        LSAppHelper.logout();
    }

    @Test
    public void withdrawalToASavedCardShowsThePaymentAndReducesTheBalance() throws Exception {
        AccountTest.logIn();
        final MainActivity main = openCard();
        final double before = BetTest.serverBalance();
        // The digits hidden behind the saved card's mask go in through a dialog; the expiry and
        // amount go into the card form.
        typeHiddenDigits(main, "123456");
        ((EditText) main.findViewById(R.id.withdrawalCardExpirationEdit)).setText("0527");
        ((EditText) main.findViewById(R.id.withdrawalCardAmountEdit)).setText("100");
        screenshot(main, "withdrawal_card");
        // The button is enabled only once every field of the form is complete.
        assertTrue(main.findViewById(R.id.withdrawalCardBtn).isEnabled());
        main.findViewById(R.id.withdrawalCardBtn).performClick();
        final String message = DepositTest.answer();
        // (?s) lets the dot match line breaks, so the run of ten digits may sit on any line of the
        // answer.
        assertTrue(message, message.matches("(?s).*\\d{10}.*"));
        // The tolerance of 0.001 absorbs floating-point error in the double balance.
        assertEquals(before - 100, BetTest.serverBalance(), 0.001);
    }

    @Test
    public void digitsShortOfTheMaskOrAWrongExpiryAreRefused() throws Exception {
        AccountTest.logIn();
        final MainActivity main = openCard();
        final double before = BetTest.serverBalance();
        ((EditText) main.findViewById(R.id.withdrawalCardExpirationEdit)).setText("0527");
        ((EditText) main.findViewById(R.id.withdrawalCardAmountEdit)).setText("100");
        // Four digits fall short of the six that fill the mask, so the button stays disabled and
        // nothing can be sent.
        typeHiddenDigits(main, "1234");
        assertFalse("sent with hidden digits missing", main.findViewById(R.id.withdrawalCardBtn).isEnabled());

        // The digits are now complete and only the expiry differs from the passing test. The form
        // sends the request, and the answer names the expiry as wrong.
        typeHiddenDigits(main, "123456");
        ((EditText) main.findViewById(R.id.withdrawalCardExpirationEdit)).setText("0628");
        main.findViewById(R.id.withdrawalCardBtn).performClick();
        assertEquals("The card's expiry date is wrong", DepositTest.answer());
        // The balance is unchanged, so the refused request took no money.
        assertEquals(before, BetTest.serverBalance(), 0.001);
    }

    @Test
    public void onlyTheMethodsOfTheConfigsCashOutStatusAreOffered() throws Exception {
        AccountTest.logIn();
        final GlobalConfiguration configuration = LSApplication.getInstance().getConfiguration();
        // Saved first, so teardown can put the config's list back.
        mCashOut = configuration.getCashOut();
        configuration.setCashOut(new WithdrawalPaymentSystem[]{WithdrawalPaymentSystem.QIWI, WithdrawalPaymentSystem.INTERNAL});
        // Item 2 of the account menu opens the withdrawal's method list.
        final MainActivity main = DepositTest.openAccountItem(this, 2);
        waitUntil("the methods", () -> !rows(main, R.id.selectPaymentList).isEmpty());
        // Only the two configured methods are listed, in the config's order, each under its
        // display title.
        assertEquals("[QIWI Wallet, Cash at a betting shop]", rows(main, R.id.selectPaymentList).toString());
    }

    @Test
    public void aWalletAsksForADocumentWhenTheConfigSaysSoAndTakesOnlyAWholePhoneNumber() throws Exception {
        AccountTest.logIn();
        // A config that lists the wallet under cashOutDocument marks that method as needing a
        // document. Only fromJson is called here; the server's config is left as it is.
        GlobalConfiguration.Companion.fromJson(new JSONObject().put("cashOutDocument", new JSONArray().put("QIWI")));
        final MainActivity main = DepositTest.openAccountItem(this, 2);
        final double before = BetTest.serverBalance();
        pickPayment(main, "QIWI Wallet");
        waitUntil("the wallet screen", () -> DepositTest.current(main) instanceof WithdrawalMoneyFragment);
        // The document step comes before the form, and the passport type is picked.
        ShopsTest.pickDocument("Passport");

        ((EditText) main.findViewById(R.id.withdrawalMoneyAmountEdit)).setText("100");
        ((EditText) main.findViewById(R.id.withdrawalMoneyPhoneEdit)).setText("916123456");
        // The phone field is masked: nine digits fill it up to one placeholder, giving
        // (916)123-45-6 and an underscore, so the number is still short.
        assertEquals("(916)123-45-6_", ((EditText) main.findViewById(R.id.withdrawalMoneyPhoneEdit)).getText().toString());
        assertFalse("sent with a digit missing", main.findViewById(R.id.withdrawalMoneyBtn).isEnabled());
        ((EditText) main.findViewById(R.id.withdrawalMoneyPhoneEdit)).setText("9161234567");
        screenshot(main, "withdrawal_wallet");
        main.findViewById(R.id.withdrawalMoneyBtn).performClick();
        final String message = DepositTest.answer();
        assertTrue(message, message.matches("(?s).*\\d{10}.*"));
        assertEquals(before - 100, BetTest.serverBalance(), 0.001);

        // The next withdrawal asks for its document again
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // openItem reopens the withdrawal inside the same activity, so whatever the first
        // withdrawal left in it is still there.
        DepositTest.openItem(main, 2);
        pickPayment(main, "QIWI Wallet");
        ShopsTest.pickDocument("Passport");
    }

    @Test
    public void aMethodTheNextConfigTakesOffItsDocumentListNeedsNoDocument() throws Exception {
        // Each parse replaces the whole set of methods that need a document. The second config
        // lists only the other method, so the wallet loses its flag. No login is needed, since
        // only the config is touched.
        GlobalConfiguration.Companion.fromJson(new JSONObject().put("cashOutDocument", new JSONArray().put("QIWI")));
        GlobalConfiguration.Companion.fromJson(new JSONObject().put("cashOutDocument", new JSONArray().put("INTERNAL")));
        assertFalse(WithdrawalPaymentSystem.QIWI.isNeedDocument());
        assertTrue(WithdrawalPaymentSystem.INTERNAL.isNeedDocument());
    }

    @Test
    public void aWalletPickedAfterAnotherFromTheCardScreenOpensTheWalletScreen() throws Exception {
        AccountTest.logIn();
        final MainActivity main = DepositTest.openAccountItem(this, 2);
        // Starts from the card form and goes back to the method list through its payment-type
        // view.
        pickPayment(main, "Bank card");
        waitUntil("the card screen", () -> DepositTest.current(main) instanceof WithdrawalCardFragment);
        main.findViewById(R.id.withdrawalCardPaymentType).performClick();
        idle();
        waitUntil("the methods", () -> DepositTest.current(main) instanceof SelectPaymentFragment
                && !rows(main, R.id.selectPaymentList).isEmpty());
        // The wallet is picked, then the pick changes to another wallet method before confirming.
        // The last pick must decide the screen, so the money form opens, not the card form.
        row(main, R.id.selectPaymentList, "QIWI Wallet").performClick();
        idle();
        row(main, R.id.selectPaymentList, "Yandex.Money").performClick();
        main.findViewById(R.id.selectPaymentBtn).performClick();
        idle();
        assertTrue(String.valueOf(DepositTest.current(main)), DepositTest.current(main) instanceof WithdrawalMoneyFragment);
    }

    /** Opens the withdrawal, picks the card method and the saved card. */
    private MainActivity openCard() throws Exception {
        final MainActivity main = DepositTest.openAccountItem(this, 2);
        pickPayment(main, "Bank card");
        waitUntil("the card screen", () -> DepositTest.current(main) instanceof WithdrawalCardFragment);
        // The select view opens the account's saved cards, loaded from the server.
        main.findViewById(R.id.withdrawalCardSelectView).performClick();
        idle();
        waitUntil("the saved cards", () -> DepositTest.current(main) instanceof SelectCardFragment
                && !rows(main, R.id.selectCardList).isEmpty());
        screenshot(main, "withdrawal_select_card");
        // Exactly one saved card is listed, shown by its masked number.
        assertEquals("[4276 38XX XXXX 1234]", rows(main, R.id.selectCardList).toString());
        row(main, R.id.selectCardList, "4276 38XX XXXX 1234").performClick();
        idle();
        // Picking the card goes back to the card form, now filled with that card.
        assertTrue(DepositTest.current(main) instanceof WithdrawalCardFragment);
        return main;
    }

    static void pickPayment(MainActivity main, String title) throws Exception {
        // Waits until the method list is the current screen and has rows, then clicks the row
        // whose joined text equals the title and confirms.
        waitUntil("the methods", () -> DepositTest.current(main) instanceof SelectPaymentFragment
                && !rows(main, R.id.selectPaymentList).isEmpty());
        screenshot(main, "withdrawal_methods");
        row(main, R.id.selectPaymentList, title).performClick();
        main.findViewById(R.id.selectPaymentBtn).performClick();
        idle();
    }

    private static void typeHiddenDigits(MainActivity main, String digits) {
        // Clicking the number view opens a dialog, taken as the latest alert shown. The first
        // EditText in its window takes the digits, and its positive button confirms them.
        main.findViewById(R.id.withdrawalCardNumberView).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        final EditText edit = findEdit(dialog.getWindow().getDecorView());
        edit.setText(digits);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if there is none.
     */
    private static EditText findEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads only the RecyclerView's laid-out children, so rows scrolled out of view are missing. A
     * list that is not in the layout gives an empty result.
     */
    static List<String> rows(MainActivity main, int list) {
        final List<String> titles = new ArrayList<>();
        final RecyclerView view = main.findViewById(list);
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
            titles.add(texts(view.getChildAt(i)));
        }
        return titles;
    }

    /**
     * Matches a row by its whole joined text. The failure message lists every row seen.
     */
    static View row(MainActivity main, int list, String title) {
        final RecyclerView view = main.findViewById(list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (title.equals(texts(view.getChildAt(i)))) {
                return view.getChildAt(i);
            }
        }
        throw new AssertionError(title + " not in " + rows(main, list));
    }

    /**
     * Joins the texts of every TextView under the view, depth first, with single spaces, skipping
     * empty ones. A row with a title and an empty subtitle gives just the title, and a leaf that
     * is not a TextView gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        final StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final String part = texts(((ViewGroup) view).getChildAt(i));
            if (!part.isEmpty()) {
                text.append(text.length() > 0 ? " " : "").append(part);
            }
        }
        return text.toString();
    }
}
