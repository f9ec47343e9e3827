/*
 * Checks the push flow against the test server through the base class's helpers (start, poll, HTTP
 * get, idle, run started services). The first test waits for the token made at start. It checks
 * that the server's device list for the demo user lacks it, and that a second start queues no
 * registration service. It then logs in through the drawer and the login screen and waits until
 * the server lists the token, then logs out and waits until it is gone. The second test starts
 * logged in, opens my bets and sends two push broadcasts. It counts progress dialogs to tell
 * whether OK reloaded the history.
 */
package ru.talvinex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.talvinex.fragment.AccountMyBetsFragment;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The push token made at start is registered with the server after login and removed at
 * logout; a push message shows its dialog, and OK reloads my bets.
 */
@Config(shadows = ShadowPlayServices.class)
public class PushTest extends TalvinexTestBase {

    @After
    public void logout() {
        // Runs after each test, so a login left by one test does not carry into the next through
        // the app's shared helper state.
        LSAppHelper.logout();
    }

    @Test
    public void theTokenIsRegisteredAfterLoginAndRemovedAtLogout() throws Exception {
        final MainActivity main = startMain();
        // The token arrives asynchronously after start, so it is polled for rather than read at
        // once.
        waitUntil("the push token", () -> LSAppHelper.getPushToken() != null);
        final String token = LSAppHelper.getPushToken();
        // Before any login the server must not know the token, which is what ties its registration
        // to the login later on.
        assertFalse(get("/push/Devices/demo").contains(token));
        // With a token stored, a new start asks for none.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drains the started-service queue until it returns null; no queued service may be the
        // registration intent service.
        for (Intent service; (service = shadowOf(app()).getNextStartedService()) != null; ) {
            assertFalse(service.getComponent().getClassName().endsWith("LSRegistrationIntentService"));
        }

        final DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        final NavigationView navigation = main.findViewById(R.id.navigationView);
        LoginTest.open(drawer);
        LoginTest.pick(navigation, R.id.drawer_menu_login);
        // Builds the login screen from the intent the drawer pick started, since Robolectric does
        // not launch it by itself.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStartedActivity()).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.loginTextEdit)).setText("demo");
        ((android.widget.EditText) login.findViewById(R.id.passwordTextEdit)).setText("demo1234");
        login.findViewById(R.id.loginBtn).performClick();
        waitUntil("the login", login::isFinishing);
        // Separately built activities do not pass results to each other, so main is handed
        // RESULT_OK for the login request by hand.
        shadowOf(main).receiveResult(login.getIntent(),
                android.app.Activity.RESULT_OK, null);
        // Registration follows the login asynchronously, so the server's list is polled until the
        // token shows up.
        waitUntil("the token on the server", () -> get("/push/Devices/demo").contains(token));

        LoginTest.open(drawer);
        LoginTest.pick(navigation, R.id.drawer_menu_logout);
        // Logout asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the token removed from the server", () -> !get("/push/Devices/demo").contains(token));
    }

    @Test
    public void aPushMessageShowsItsDialogAndOkReloadsMyBets() throws Exception {
        // Logs in before main starts, so the drawer offers my bets.
        AccountTest.logIn();
        final MainActivity main = startMain();
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_list_bet);
        // The list counts as loaded once the visible fragment has an adapter or shows the no-bets
        // text; an empty account gives the latter.
        waitUntil("my bets", () -> shownList(main) != null && (shownList(main).getListAdapter() != null
                || findText(shownList(main).getView(), main.getString(R.string.account_no_bet)) != null));

        // "add money" only tells: OK loads nothing.
        final int loads = historyLoads();
        // The loads total is taken before the push, so any reload triggered by this message's OK
        // would raise it.
        push(main, main.getString(R.string.add_money), "Your deposit arrived");
        assertEquals(loads, historyLoads());

        // A title other than add_money makes OK reload the history once, raising the total from,
        // say, 2 to 3.
        push(main, "Bet settled", "Your bet won");
        assertEquals("the history reloads", loads + 1, historyLoads());
    }

    /** The loads of the history so far: each shows its progress dialog. */
    private static int historyLoads() {
        // The shown-dialog list accumulates over the test, so this is a running total; callers
        // compare it before and after a push.
        int loads = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            loads += dialog instanceof android.app.ProgressDialog ? 1 : 0;
        }
        return loads;
    }

    /**
     * The device's push service delivers a message to the app's receiving end (the host runs the
     * service it hands on to); the dialog's OK is pressed.
     */
    private void push(MainActivity main, String title, String message) throws Exception {
        // The receive action, the package and a category equal to the package send the message to
        // the app's own receiver; from, title and message ride as extras.
        main.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(main.getPackageName())
                .addCategory(main.getPackageName())
                .putExtra("from", "push-server").putExtra("title", title).putExtra("message", message));
        // Idling delivers the broadcast; the receiver then starts a service, which
        // runStartedServices runs on the host.
        idle();
        runStartedServices();
        // Waits for the latest dialog to show this message, not merely any dialog, because earlier
        // pushes leave dialogs behind.
        waitUntil("the push dialog", () -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), message) != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        screenshot(dialog.getWindow().getDecorView(), "push_message");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after OK lets a reload started by the click show its progress dialog before the
        // caller counts.
        idle();
    }

    private static AccountMyBetsFragment shownList(MainActivity main) {
        // My bets may sit inside the container's tab fragment or at the top level, so both
        // managers' fragments are searched.
        final Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        if (tabs == null) {
            // No container fragment yet means nothing to find; the caller's wait keeps polling.
            return null;
        }
        final java.util.List<Fragment> all = new java.util.ArrayList<>(tabs.getChildFragmentManager().getFragments());
        all.addAll(main.getSupportFragmentManager().getFragments());
        for (Fragment child : all) {
            // Only a visible instance counts, so a my-bets fragment left hidden behind another
            // screen is not returned.
            if (child instanceof AccountMyBetsFragment && child.isVisible()) {
                return (AccountMyBetsFragment) child;
            }
        }
        return null;
    }
}
