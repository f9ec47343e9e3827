/*
 * Checks that the time zone chosen in the cabinet's settings governs the times the line search
 * shows. The test opens the cabinet through the drawer menu and taps the time zone item. It picks
 * the second row of the zone list and reads the zone id that the tap stored in the preferences. It
 * then searches the line by three letters of a team the server lists and finds that event in the
 * current line. The event's HH:mm in the chosen zone must differ from the device zone's and must
 * appear in the search view. The @After step removes the preference, so other tests see the
 * device's zone.
 */
package ru.talvinex;

import android.support.design.widget.NavigationView;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import ru.talvinex.api.model.line.Event;
import ru.talvinex.fragment.SearchFragment;
import ru.talvinex.fragment.SettingsTimeZoneFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.account.AccountFragment;
import ru.talvinex.utils.LSTimeZoneUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time zone chosen in the cabinet's settings is the zone of the times the line search
 * shows.
 */
public class SettingsTest extends TalvinexTestBase {

    @After
    public void backToTheDevicesZone() {
        // Removing the key, rather than storing a zone, returns later tests to the device's zone.
        LSApplication.getInstance().getPreferences().edit().remove(LSTimeZoneUtils.PREF_TIME_ZONE).commit();
    }

    @Test
    public void theChosenTimeZoneIsTheZoneOfTheTimesShown() throws Exception {
        final MainActivity activity = startMain();
        ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.drawer_menu_cabinet, 0);
        final AccountFragment account = LineTest.shown(activity, AccountFragment.class);
        final String item = activity.getString(R.string.time_zone_settings);
        // The items load after the fragment shows, so the text is polled for before it is clicked.
        waitUntil("the settings items", () -> findText(account.getView(), item) != null);
        LiveTest.click(account.getView().findViewById(R.id.accountItemsList), findText(account.getView(), item));

        final SettingsTimeZoneFragment settings = LineTest.shown(activity, SettingsTimeZoneFragment.class);
        final ListView zones = settings.getView().findViewById(R.id.settingsTimeZoneList);
        // The first zone after the device's is the farthest west.
        zones.performItemClick(zones.getChildAt(1), 1, 0);
        idle();
        // The tap stores a zone id string, which TimeZone.getTimeZone turns back into a zone
        // below.
        final String zone = LSApplication.getInstance().getPreferences().getString(LSTimeZoneUtils.PREF_TIME_ZONE, null);
        assertNotNull(zone);
        screenshot(activity, "settings_time_zone");

        // The line search shows the found events with their times.
        final JSONObject found = new JSONObject(get("/line/JSONF?filter=33_1")).getJSONArray("nsub").getJSONObject(0)
                .getJSONArray("nsub").getJSONObject(0).getJSONArray("nsub").getJSONObject(0);
        // Opens the line first, since the search waits on the cached line it leaves.
        new LineTest().openLine(activity);
        waitUntil("the search cache", () -> LSAppHelper.getSearchLine() != null);
        shadowOf(activity).clickMenuItem(R.id.menu_line_search);
        final ListFragment search = LineTest.shown(activity, SearchFragment.class);
        ((EditText) activity.findViewById(R.id.searchEditText)).setText(found.getString("Team2").substring(0, 3));
        // The search starts from three letters of Team2, and its hit is recognised by Team1.
        waitUntil("the found event", () -> findText(search.getView(), found.getString("Team1")) != null);

        // The event is looked up by nid in the current line to get its own date, not the server's
        // text.
        final Event event = (Event) LSAppHelper.getCurrentLine().getItemByNid(found.getString("nid"));
        // The search drops a leading zero of the time.
        final String there = time(event, TimeZone.getTimeZone(zone)).replaceFirst("^0", "");
        // Requires the two zones to give different clock times for this event; otherwise the next
        // check could not tell them apart.
        assertFalse(there.equals(time(event, TimeZone.getDefault()).replaceFirst("^0", "")));
        assertNotNull(findText(search.getView(), there));
        screenshot(activity, "settings_time_in_zone");
    }

    /**
     * Formats the event's getFinBetDate as HH:mm in the given zone, e.g. "09:30", which callers
     * trim to "9:30".
     */
    private static String time(Event event, TimeZone zone) {
        final SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        format.setTimeZone(zone);
        return format.format(event.getFinBetDate());
    }
}
