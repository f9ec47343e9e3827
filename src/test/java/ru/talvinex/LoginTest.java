/*
 * Drives the login screen in Robolectric against the test server: reaching it from the main
 * screen's drawer, password recovery, a login that survives a pause and resume, a refused
 * password, and automatic login from a saved password. The tests share the process-wide user and
 * app state held by LSUser and LSAppHelper, so each one ends by logging out and turning password
 * saving off. The static open and pick helpers replay the drawer the way a finger would, and
 * MyBetsTest reuses them to reach its screen.
 */
package ru.talvinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login from the drawer with the seed user, the drawer header, logout.
 */
public class LoginTest extends TalvinexTestBase {

    /**
     * Runs after every test, pass or fail. Clearing the save-password flag keeps a later test from
     * logging in with credentials that an earlier test stored.
     */
    @After
    public void logout() {
        LSAppHelper.logout();
        LSAppHelper.setIsSavePassword(false);
    }

    @Test
    public void logsInFromTheDrawerAndShowsTheAccountInTheHeader() throws Exception {
        final MainActivity main = startMain();
        final DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // The header refreshes on the slide's state changes, so the drawer has to really open
        // before an item is picked.
        open(drawer);
        final NavigationView navigation = main.findViewById(R.id.navigationView);
        pick(navigation, R.id.drawer_menu_login);

        // Robolectric records the intent that the drawer item starts instead of launching it, so
        // the login activity is built here from that same intent.
        final Intent started = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        ((EditText) login.findViewById(R.id.loginTextEdit)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordTextEdit)).setText("demo1234");
        // Shown, the password stays a text field for the keyboard.
        ((CheckBox) login.findViewById(R.id.passwordShowBtn)).setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) login.findViewById(R.id.passwordTextEdit)).getInputType());
        // Ends the checkbox's state-change drawable animation, so the screenshot shows its final
        // look.
        login.getWindow().getDecorView().jumpDrawablesToCurrentState();
        screenshot(login, "login");
        login.findViewById(R.id.loginBtn).performClick();
        // The login answers asynchronously, and the screen finishes only after the server accepts
        // the credentials.
        waitUntil("the login screen to close", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The login activity was built on its own, so its result does not reach main by itself; it
        // is handed over here, as the system would do on return.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);

        // Reopened so that the header refresh runs again, now with the logged-in user.
        open(drawer);
        final String number = LSUser.getInstance().getBookmakerAccount().getAccountNumber();
        assertEquals("demo", text(navigation, R.id.header_account_email));
        // The id line may hold more than the bare number, so only containment is checked.
        assertTrue(text(navigation, R.id.header_account_id).contains(number));
        assertTrue(text(navigation, R.id.header_account_balance).length() > 0);
        screenshot(main, "login_drawer");

        pick(navigation, R.id.drawer_menu_logout);
        // Logout first asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(drawer);
        assertFalse(LSUser.getInstance().isLogged());
        assertEquals("", text(navigation, R.id.header_account_email));
        assertEquals("", text(navigation, R.id.header_account_balance));
        // The save box was left unchecked, so no stored credentials are left after logout for an
        // automatic login.
        assertFalse("the password was not saved", LSAppHelper.canLogin());
    }

    @Test
    public void recoversThePasswordByEmailFromTheLoginScreen() throws Exception {
        // A client of its own: recovery replaces the password.
        final String email = "forgot" + System.nanoTime() + "@mail.test";
        // The client is registered on the server before the app starts, so the recovery request
        // can find it.
        registerClient(email);

        final MainActivity main = startMain();
        final NavigationView navigation = main.findViewById(R.id.navigationView);
        open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        pick(navigation, R.id.drawer_menu_login);
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, nextStartedActivity()).setup().get();
        login.findViewById(R.id.loginForgotPassword).performClick();
        // Right after the tap, the recovery prompt is the newest dialog.
        final AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        final EditText emailView = ask.findViewById(R.id.restore_email);
        assertFalse("an empty e-mail is refused", ask.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        emailView.setText(email);
        screenshot(login, "login_forgot");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // A progress dialog shows while the request runs. The answer is the first later dialog
        // that is neither the progress dialog nor the prompt.
        waitUntil("the answer", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals(login.getString(R.string.change_password_success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The server's mailbox for the address must hold the recovery letter.
        assertTrue(get("/mail/" + email).contains("Password recovery"));
    }

    @Test
    public void aLoginAnsweredWhileTheScreenIsAwayStillLogsIn() throws Exception {
        // The controller is kept so the lifecycle can be driven while the login request is still
        // in flight.
        final ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.loginTextEdit)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordTextEdit)).setText("demo1234");
        login.findViewById(R.id.loginBtn).performClick();
        // The user switches to another app and back while the login runs.
        controller.pause().stop().start().resume();
        // Finishing is the login screen's sign of success, and it must still happen after the stop
        // and restart.
        waitUntil("the login", login::isFinishing);
        assertTrue(LSUser.getInstance().isLogged());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndKeepsTheLoginScreen() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginTextEdit)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordTextEdit)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        // The error arrives as the first dialog after the progress dialog.
        waitUntil("the error", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The server's own description (without useNewAuth it carries no reason code).
        assertEquals("Wrong login or password", shadowOf(dialog).getMessage().toString());
        // A refused login keeps the screen open for another try.
        assertFalse(login.isFinishing());
        assertFalse(LSUser.getInstance().isLogged());
    }

    @Test
    public void savedPasswordLogsInOnTheNextStartAndAgainWhenTheTokenExpires() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginTextEdit)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordTextEdit)).setText("demo1234");
        ((CheckBox) login.findViewById(R.id.savePasswordBtn)).setChecked(true);
        login.findViewById(R.id.loginBtn).performClick();
        // With the save box checked, a successful login stores the login and password.
        waitUntil("the login", login::isFinishing);

        // The next start: the session and the process state are gone, the stored login and
        // password remain.
        LSUser.getInstance().logout();
        // The relogin timer started by the first login is cancelled, so it cannot fire during the
        // rest of the test.
        LSAppHelper.cancelReLoginTimer();
        // Resetting the private initialized flag makes startMain run the app's start-up again, as
        // in a new process. The flag is reached by its field name through reflection, so renaming
        // the field breaks this line.
        ReflectionHelpers.setStaticField(LSAppHelper.class, "mIsInitialized", false);
        startMain();
        // Start-up logs in by itself with the stored credentials.
        waitUntil("the auto-login", () -> LSUser.getInstance().isLogged());
        final String firstToken = LSUser.getInstance().getAccessToken();

        // What the expiry timer does at 95% of expires_in.
        LSUser.getInstance().logout();
        // Sends the relogin broadcast directly, which does what the timer's firing does without
        // waiting for it.
        app().sendBroadcast(new Intent(MainActivity.NEED_RELOGIN_ACTION));
        waitUntil("the login again", () -> LSUser.getInstance().isLogged());
        // A new login gets a new token, so an equal token would mean that no new login happened.
        assertNotEquals(firstToken, LSUser.getInstance().getAccessToken());
    }

    /**
     * Opens the drawer as a user does, with its slide, which the host's drawing moves on
     * (computeScroll); the header refreshes on the slide's state changes.
     */
    static void open(DrawerLayout drawer) throws Exception {
        // Closing first makes every call start from a closed drawer, so the opening slide and its
        // state changes always take place, even if the drawer was already open.
        drawer.closeDrawer(GravityCompat.START);
        waitUntil("the drawer to close", () -> {
            // Nothing draws in the test, so the slide is stepped by calling computeScroll on each
            // check.
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START) && settled(drawer);
        });
        drawer.openDrawer(GravityCompat.START);
        waitUntil("the drawer to open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) && settled(drawer);
        });
    }

    private static boolean settled(DrawerLayout drawer) {
        // The left drawer's drag helper is a private field, read by reflection. Its idle state
        // means the slide has ended and no more state changes are pending.
        final ViewDragHelper dragger = ReflectionHelpers.getField(drawer, "mLeftDragger");
        return dragger.getViewDragState() == ViewDragHelper.STATE_IDLE;
    }

    /** A tap on a drawer item: the drawer closes and the item opens a moment later. */
    static void pick(NavigationView navigation, int id) {
        // Runs the item's action as a tap would, with no flags.
        navigation.getMenu().performIdentifierAction(id, 0);
        // Moves the main looper's clock 200 ms ahead, so the drawer's close and the item's delayed
        // opening both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String text(NavigationView navigation, int id) {
        // Header values are read from the navigation's first header view.
        return ((TextView) navigation.getHeaderView(0).findViewById(id)).getText().toString();
    }
}
