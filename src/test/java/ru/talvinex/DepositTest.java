package ru.talvinex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.api.model.banking.BankingInfo;
import ru.talvinex.fragment.AccountAddMoneyFragment;
import ru.talvinex.fragment.SelectBankingFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.utils.Triplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A deposit from the account: the methods from the server, the amount and number form, the
 * answer shown and the balance grown.
 */
public class DepositTest extends TalvinexTestBase {

    @After
    public void logout() {
        closeStarted();
        LSAppHelper.logout();
    }

    @Test
    public void depositByPhoneShowsThePaymentAndGrowsTheBalance() throws Exception {
        AccountTest.logIn();
        final MainActivity main = openAccountItem(this, 1);
        final double before = BetTest.serverBalance();
        pickMethod(main, "MTS");
        ((EditText) main.findViewById(R.id.addMoneyAmountEdit)).setText("150");
        ((EditText) main.findViewById(R.id.addMoneyNumberEdit)).setText("9161234567");
        screenshot(main, "deposit_form");
        assertEquals("(916)123-45-67", ((EditText) main.findViewById(R.id.addMoneyNumberEdit)).getText().toString());
        main.findViewById(R.id.addMoneyBtn).performClick();
        final String message = answer();
        screenshot(main, "deposit_done");
        assertEquals(before + 150, BetTest.serverBalance(), 0.001);
        assertTrue(message, message.matches("(?s).*\\d{10}.*"));
    }

    @Test
    public void anEmptyAmountIsRefusedACardOpensThePaymentPageAndServerRefusalsAreShown() throws Exception {
        AccountTest.logIn();
        final MainActivity main = openAccountItem(this, 1);
        final double before = BetTest.serverBalance();
        pickMethod(main, "QIWI");
        final EditText amount = main.findViewById(R.id.addMoneyAmountEdit);
        ((EditText) main.findViewById(R.id.addMoneyNumberEdit)).setText("9161234567");
        assertFalse("sent without an amount", main.findViewById(R.id.addMoneyBtn).isEnabled());
        amount.setText("5");
        assertTrue(main.findViewById(R.id.addMoneyBtn).isEnabled());
        main.findViewById(R.id.addMoneyBtn).performClick();
        assertTrue(answer(), answer().startsWith("The amount must be from"));
        assertEquals(before, BetTest.serverBalance(), 0.001);

        // A card takes no number; the server answers with the page of the payment, opened outside
        main.findViewById(R.id.addMoneyTypeView).performClick();
        idle();
        pickMethod(main, "BANKINGCARD");
        assertFalse(main.findViewById(R.id.addMoneyNumberContainer).isShown());
        ((EditText) main.findViewById(R.id.addMoneyAmountEdit)).setText("200");
        main.findViewById(R.id.addMoneyBtn).performClick();
        final Intent[] started = new Intent[1];
        waitUntil("the payment page", () -> (started[0] = nextStartedActivity()) != null);
        final Intent page = started[0];
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().startsWith(SERVER + "/pay/"));
        assertEquals(before + 200, BetTest.serverBalance(), 0.001);
    }

    /**
     * Typed text outlives a pause of the app, and a template saved with a payment fills the form
     * when picked again.
     */
    @Test
    public void typedAmountOutlivesAPauseAndASavedTemplateFillsTheForm() throws Exception {
        AccountTest.logIn();
        final MainActivity main = openAccountItem(this, 1);
        pickMethod(main, "MTS");
        ((EditText) main.findViewById(R.id.addMoneyAmountEdit)).setText("150");
        ((EditText) main.findViewById(R.id.addMoneyNumberEdit)).setText("9161234567");
        // The user switches to another app and back.
        STARTED.get(0).pause().resume();
        assertEquals("150", ((EditText) main.findViewById(R.id.addMoneyAmountEdit)).getText().toString());

        // Paid and saved as a template, which the chooser then lists after the methods.
        ((CheckBox) main.findViewById(R.id.addMoneySaveTemplate)).setChecked(true);
        main.findViewById(R.id.addMoneyBtn).performClick();
        answer();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        openItem(main, 1);
        pick(main, "MTS", true);
        assertEquals("150", ((EditText) main.findViewById(R.id.addMoneyAmountEdit)).getText().toString());
        assertEquals("(916)123-45-67", ((EditText) main.findViewById(R.id.addMoneyNumberEdit)).getText().toString());
    }

    /**
     * Started by openAccountItem and closed after the test, so their screens leave the event bus
     * (the withdrawal's choice is a sticky event that the first subscriber takes).
     */
    private static final List<ActivityController<MainActivity>> STARTED = new ArrayList<>();

    static void closeStarted() {
        for (ActivityController<MainActivity> controller : STARTED) {
            controller.pause().stop().destroy();
        }
        STARTED.clear();
    }

    /** The caller logs in; opens the cabinet and the item of account_items at index. */
    static MainActivity openAccountItem(TalvinexTestBase test, int index) throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        STARTED.add(controller);
        test.runStartedServices();
        final MainActivity main = controller.get();
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_cabinet);
        return openItem(main, index);
    }

    /** Taps the item of account_items at index in the account screen. */
    static MainActivity openItem(MainActivity main, int index) throws Exception {
        waitUntil("the balance", () -> main.findViewById(R.id.accountBalanceView).isShown());
        final String title = main.getResources().getStringArray(R.array.account_items)[index];
        final ListView list = main.findViewById(R.id.accountItemsList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Triplet<?, ?, ?>) list.getAdapter().getItem(i)).getFirst())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        return main;
    }

    private static AccountAddMoneyFragment pickMethod(MainActivity main, String name) throws Exception {
        return pick(main, name, false);
    }

    /** Picks the method of that name, or its saved template (listed after the null separator). */
    private static AccountAddMoneyFragment pick(MainActivity main, String name, boolean template) throws Exception {
        waitUntil("the methods", () -> current(main) instanceof SelectBankingFragment);
        final ListView list = main.findViewById(R.id.selectBankingList);
        boolean templates = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final Object item = list.getAdapter().getItem(i);
            templates |= item == null;
            if (item instanceof BankingInfo && name.equals(((BankingInfo) item).getName()) && templates == template) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        assertTrue(current(main) instanceof AccountAddMoneyFragment);
        return (AccountAddMoneyFragment) current(main);
    }

    /** The message of the dialog that follows the progress dialog of a request. */
    static String answer() throws Exception {
        waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static Fragment current(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }
}
