package ru.talvinex;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import calendar.CalendarProvider;
import ru.talvinex.api.model.line.Event;
import ru.talvinex.helper.LSCalendarHelper;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.utils.Triplet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar item of a line event writes it to the device calendar with a reminder and its
 * talvinex:// link; the account's calendar list shows it; the calendar settings pick the calendar.
 */
public class CalendarTest extends TalvinexTestBase {
    /**
     * Added first, so it is the first Google account and the one the app uses until the settings
     * pick another.
     */
    private static final String FAN = "fan@gmail.com";
    /**
     * The second account, at position 1 of the settings' account list, picked by the settings
     * test.
     */
    private static final String OTHER = "other@gmail.com";

    /**
     * Row id of FAN's calendar, taken from the insert URI; the first test expects the event in it.
     */
    private long mFanCalendar;

    @Before
    public void hostCalendars() {
        // The host's calendar provider and two Google accounts, each with its synced calendar.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // The order of these two calls decides which account is first.
        mFanCalendar = addCalendar(FAN);
        addCalendar(OTHER);
    }

    @After
    public void forgetTheCalendar() {
        // Iterates a copy, as each removal changes the helper's collection while the loop runs.
        for (Event event : new ArrayList<>(LSCalendarHelper.getInstance().getCalendarItems())) {
            LSCalendarHelper.getInstance().removeFromCalendar(event);
        }
        // The account as the app resolves it at start: the first Google account.
        LSAppHelper.getPreference().edit().remove("pref_calendar_account").commit();
        // After the name is cleared, the getter call lets the helper resolve the account again, as
        // at start.
        LSCalendarHelper.getInstance().setAccountName(null);
        LSCalendarHelper.getInstance().getAccountName();
        // Undoes the settings test's unchecked box, which switched writing to the app's own
        // calendar.
        LSCalendarHelper.getInstance().setIsDefaultCalendar(true);
        // Two of the tests log in, so the next test starts logged out.
        LSAppHelper.logout();
    }

    @Test
    public void aLineEventGoesToTheCalendarWithAReminderAndItsLinkAndIsListedInTheAccount() throws Exception {
        // The account section of the drawer, used below, needs a logged-in user.
        AccountTest.logIn();
        final JSONObject event = lineEvent();
        final MainActivity main = openEvent(this, event);
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        // Granting the calendar permission asked for by the tap is what lets the event be written.
        answerPermissions(main, true);

        // The row must carry the event's link and sit in FAN's calendar, the default account's.
        final long id = calendarEvent(event.getString("nid"), mFanCalendar);
        // The only item, since @After empties the helper after each test.
        final Event added = LSCalendarHelper.getInstance().getCalendarItems().iterator().next();
        try (Cursor row = columns(android.content.ContentUris.withAppendedId(Events.CONTENT_URI, id), Events.TITLE, Events.DTSTART, Events.DTEND)) {
            row.moveToFirst();
            assertEquals(added.getTitle(), row.getString(0));
            assertEquals(added.getFinBetDate().getTime(), row.getLong(1));
            // DTEND equals DTSTART: a zero-length event at the bet's closing time.
            assertEquals(row.getLong(1), row.getLong(2));
        }
        try (Cursor reminder = query(Reminders.CONTENT_URI, Reminders.MINUTES, Reminders.EVENT_ID + " = ?", String.valueOf(id))) {
            assertTrue(reminder.moveToFirst());
            // One reminder, 120 minutes before the start.
            assertEquals(120, reminder.getInt(0));
        }

        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_cabinet);
        openAccountItem(main, R.string.calendar_title);
        final Fragment list = main.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        // The list may show the event by its first team or by its title.
        waitUntil("the calendar list", () -> findText(list.getView(), event.getString("Team1")) != null
                || findText(list.getView(), added.getTitle()) != null);
        drawerClosed(main);
        screenshot(main, "calendar_list");
    }

    @Test
    public void withoutThePermissionNothingIsWrittenAndTheItemAgainRemovesIt() throws Exception {
        final JSONObject event = lineEvent();
        final MainActivity main = openEvent(this, event);
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        // Denying leaves both the provider and the helper empty.
        answerPermissions(main, false);
        assertEquals(0, count(Events.CONTENT_URI));
        assertTrue(LSCalendarHelper.getInstance().isEmpty());

        // A second tap asks for the permission again.
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        answerPermissions(main, true);
        assertEquals(1, count(Events.CONTENT_URI));
        // With the event already written, the same item removes it; the permission is already
        // granted, so no answer is needed.
        shadowOf(main).clickMenuItem(R.id.menu_calendar);
        assertEquals(0, count(Events.CONTENT_URI));
        // Removing the event also removes its reminder.
        assertEquals(0, count(Reminders.CONTENT_URI));
    }

    @Test
    public void theSettingsPickTheAccountAndTheAppsOwnCalendar() throws Exception {
        AccountTest.logIn();
        final JSONObject event = lineEvent();
        final MainActivity main = openEvent(this, event);
        LoginTest.open((DrawerLayout) main.findViewById(R.id.drawerLayout));
        LoginTest.pick((NavigationView) main.findViewById(R.id.navigationView), R.id.drawer_menu_cabinet);
        openAccountItem(main, R.string.calendar_settings);
        final ListView accounts = main.findViewById(R.id.settingsCalendarAccounts);
        // The first account starts checked, as @After resolves it.
        assertEquals(0, accounts.getCheckedItemPosition());
        // Position 1 is OTHER.
        accounts.performItemClick(accounts.getChildAt(1), 1, 1);
        ((CheckBox) main.findViewById(R.id.settingsCalendarSystemCheck)).setChecked(false);
        drawerClosed(main);
        screenshot(main, "calendar_settings");

        // A new activity, which reads the settings saved above.
        final MainActivity again = openEvent(this, event);
        shadowOf(again).clickMenuItem(R.id.menu_calendar);
        answerPermissions(again, true);
        // The app's own calendar, made in the chosen account.
        final long own;
        // The app's calendar is found by the chosen account and its display-name string; it must
        // exist after the tap.
        try (Cursor calendar = query(Calendars.CONTENT_URI, Calendars._ID, Calendars.ACCOUNT_NAME + " = ? AND "
                + Calendars.CALENDAR_DISPLAY_NAME + " = ?", OTHER, main.getString(R.string.calendar_liga_stavok))) {
            assertTrue(calendar.moveToFirst());
            own = calendar.getLong(0);
        }
        // The event must be in that calendar, not in OTHER's synced one.
        calendarEvent(event.getString("nid"), own);
    }

    /** Waits for the drawer to close, as the picked item closes it. */
    static void drawerClosed(MainActivity main) throws Exception {
        final DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.closeDrawer(GravityCompat.START);
        waitUntil("the drawer to close", () -> {
            // Steps the drawer's slide on each poll so it can finish hiding.
            drawer.computeScroll();
            return !drawer.isDrawerVisible(GravityCompat.START);
        });
    }

    /**
     * The first event of the first topic of the first type in the filtered feed, reached by three
     * nested "nsub" arrays.
     */
    static JSONObject lineEvent() throws Exception {
        return new JSONObject(get("/line/JSONF?filter=33_1")).getJSONArray("nsub").getJSONObject(0)
                .getJSONArray("nsub").getJSONObject(0).getJSONArray("nsub").getJSONObject(0);
    }

    /** The event's screen, opened by its link as the calendar does. */
    static MainActivity openEvent(TalvinexTestBase test, JSONObject event) throws Exception {
        // The same link the app stores in the event's calendar row, so the activity opens the
        // event screen.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)
                .putExtra("customAppUri", "talvinex://event/" + event.getString("nid"))).setup().get();
        // The user grants what the app asks for at its start (nothing once it is granted).
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // Answered only when a request is pending; once granted, nothing is asked.
            answerPermissions(activity, true);
        }
        // Services the activity started are run before waiting for the screen and again after it,
        // as opening it may start more.
        test.runStartedServices();
        waitUntil("the event screen", () -> activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG) != null);
        test.runStartedServices();
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        // The event is shown once its first team appears in the team view.
        waitUntil("the event", () -> event.getString("Team1").contentEquals(
                ((TextView) fragment.getView().findViewById(R.id.eventTeam1View)).getText()));
        return activity;
    }

    private static void openAccountItem(MainActivity main, int title) throws Exception {
        final ListView list = main.findViewById(R.id.accountItemsList);
        // Polls until the list exists and has an adapter.
        waitUntil("the account items", () -> list != null && list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is a Triplet whose first element is the item's title text.
            if (main.getString(title).equals(((Triplet<?, ?, ?>) list.getAdapter().getItem(i)).getFirst())) {
                // The adapter builds the row view the click is made on.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails when no item has that title.
        throw new AssertionError("no account item " + main.getString(title));
    }

    /** The calendar row of the app's event, with its link, in the given calendar. */
    private static long calendarEvent(String nid, long calendarId) {
        // Matching both link and calendar id makes the lookup fail if the event went to another
        // calendar.
        try (Cursor row = query(Events.CONTENT_URI, Events._ID, Events.CUSTOM_APP_URI + " = ? AND " + Events.CALENDAR_ID + " = ?",
                "talvinex://event/" + nid, String.valueOf(calendarId))) {
            assertTrue("the event in calendar " + calendarId, row.moveToFirst());
            return row.getLong(0);
        }
    }

    private static long addCalendar(String account) {
        // The app lists accounts through AccountManager, so each calendar's account is registered
        // there too.
        shadowOf(AccountManager.get(app())).addAccount(new Account(account, "com.google"));
        final ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, account);
        values.put(Calendars.ACCOUNT_TYPE, "com.google");
        values.put(Calendars.OWNER_ACCOUNT, account);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, account);
        // Calendars are inserted as a sync adapter, as the calendar provider expects for creating
        // calendar rows.
        final Uri uri = app().getContentResolver().insert(Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
        assertNotNull(uri);
        // The new calendar's id is the last segment of the returned URI.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static Cursor columns(Uri uri, String... projection) {
        return app().getContentResolver().query(uri, projection, null, null, null);
    }

    private static Cursor query(Uri uri, String column, String selection, String... args) {
        return app().getContentResolver().query(uri, new String[]{column}, selection, args, null);
    }

    private static int count(Uri uri) {
        // Counts every row in the table, whatever calendar it is in.
        try (Cursor rows = columns(uri, "_id")) {
            return rows.getCount();
        }
    }
}
