/*
 * Drives the account cabinet through the app's real login screen. logIn fills in the credentials
 * and submits them, and openCabinet starts the main activity and picks the cabinet from the
 * drawer. The tests then click rows of the cabinet list, whose adapter items are Triplets with the
 * row title as the first value. Each test logs out afterwards, so the next one starts logged out.
 */
package ru.talvinex;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.api.model.user.LSAccount;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.AccountFragment;
import ru.talvinex.utils.Triplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account cabinet from the drawer: the balance and each item of its list opening its
 * screen.
 */
public class AccountTest extends TalvinexTestBase {

    @After
    public void logout() {
        LSAppHelper.logout();
    }

    /**
     * Package-visible, with the seed client's credentials, so other tests can log in the same way.
     */
    static void logIn() throws Exception {
        logIn("demo", "demo1234");
    }

    static void logIn(String user, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginTextEdit)).setText(user);
        ((EditText) login.findViewById(R.id.passwordTextEdit)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
        // The login activity finishes itself after a successful login; a failed login leaves it
        // open, so this wait cannot succeed.
        waitUntil("the login", login::isFinishing);
    }

    @Test
    public void cabinetShowsTheBalanceAndOpensEachItem() throws Exception {
        logIn();
        final MainActivity main = openCabinet();
        final LSAccount account = LSUser.getInstance().getBookmakerAccount();
        final TextView balance = main.findViewById(R.id.accountBalanceView);
        // The balance view is filled only after the account has loaded, so the test waits until it
        // shows the localized balance.
        waitUntil("the balance", () -> balance.isShown() && balance.getText().toString().contains(account.getLocalizedBalance()));
        assertTrue(((TextView) main.findViewById(R.id.accountNumberView)).getText().toString().contains(account.getAccountNumber()));
        screenshot(main, "account");

        final ListView list = main.findViewById(R.id.accountItemsList);
        final int count = list.getAdapter().getCount();
        final List<String> opened = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final Triplet<?, ?, ?> item = (Triplet<?, ?, ?>) list.getAdapter().getItem(i);
            // Items whose second value is 1 are skipped; each of the others is clicked in turn.
            if ((Integer) item.getSecond() == 1) {
                continue;
            }
            // The list is looked up again on each pass, because popping back to the cabinet may
            // rebuild its view and leave the earlier reference stale.
            final ListView rows = main.findViewById(R.id.accountItemsList);
            rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            idle();
            final Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
            // A row either starts another activity, recorded by its action, or replaces the main
            // container with a fragment other than the cabinet. In the second case the back stack
            // is popped inclusively to return to the cabinet before the next row.
            final Intent started = nextStartedActivity();
            if (started != null) {
                opened.add(item.getFirst() + " -> " + started.getAction());
            } else {
                assertFalse(item.getFirst() + " opens no screen", screen instanceof AccountFragment);
                opened.add(item.getFirst() + " -> " + screen.getClass().getSimpleName());
                main.getSupportFragmentManager().popBackStackImmediate(AccountFragment.BACK_STACK_ACCOUNT,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                idle();
            }
        }
        // Only the support row is checked by name, and it must open a chooser; the collected list
        // serves as the failure message.
        assertTrue(opened.toString(), opened.contains(main.getString(R.string.account_item_support) + " -> " + Intent.ACTION_CHOOSER));
    }

    @Test
    public void withdrawalIsRefusedOnAZeroBalance() throws Exception {
        // A nanoTime suffix gives a new address on each run, and so a newly registered client
        // whose balance is zero.
        final String email = "empty" + System.nanoTime() + "@mail.test";
        registerClient(email);
        logIn(email, "secret12");
        final MainActivity main = openCabinet();
        waitUntil("the balance", () -> main.findViewById(R.id.accountBalanceView).isShown());
        final ListView list = main.findViewById(R.id.accountItemsList);
        // Index 2 of account_items is the withdrawal title, which is matched against each row's
        // first value.
        final String withdrawal = main.getResources().getStringArray(R.array.account_items)[2];
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (withdrawal.equals(((Triplet<?, ?, ?>) list.getAdapter().getItem(i)).getFirst())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        // A refusal leaves the cabinet in the main container and shows an alert with the no-money
        // text.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof AccountFragment);
        assertEquals(main.getString(R.string.account_withdrawal_no_money),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void depositAndWithdrawalAreRefusedWithoutABookmakerAccount() throws Exception {
        logIn("unconfirmed", "unconfirmed1");
        final MainActivity main = openCabinet();
        final ListView list = main.findViewById(R.id.accountItemsList);
        // The rows arrive after the account loads; waiting for more than two makes sure the
        // deposit and withdrawal rows are present.
        waitUntil("the cabinet's items", () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // Deposit, then withdrawal.
        for (String payment : java.util.Arrays.copyOfRange(main.getResources().getStringArray(R.array.account_items), 1, 3)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (payment.equals(((Triplet<?, ?, ?>) list.getAdapter().getItem(i)).getFirst())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
            idle();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof AccountFragment);
            // The expected message is the HTML string rendered to plain text, which is how the
            // dialog shows it.
            assertEquals(android.text.Html.fromHtml(main.getString(R.string.ru_com_coupon_email)).toString(),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The alert is closed before the next payment row is tried.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    private MainActivity openCabinet() throws Exception {
        final MainActivity main = startMain();
        // Uses LoginTest's helpers to open the drawer and pick the cabinet entry.
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_cabinet);
        return main;
    }
}
