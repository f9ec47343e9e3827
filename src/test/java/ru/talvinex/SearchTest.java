package ru.talvinex;

import android.support.v4.app.ListFragment;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import ru.talvinex.fragment.SearchFragment;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search of the line menu finds line events by team from three letters on; the live
 * search finds the live events of a tournament.
 */
public class SearchTest extends TalvinexTestBase {

    @Test
    public void findsLineEventsByTeamFromThreeLetters() throws Exception {
        final JSONObject topic = new JSONObject(get("/line/JSONF?filter=33_1")).getJSONArray("nsub").getJSONObject(0)
                .getJSONArray("nsub").getJSONObject(0);
        final String team = topic.getJSONArray("nsub").getJSONObject(0).getString("Team1");
        final MainActivity activity = startMain();
        new LineTest().openLine(activity);
        runStartedServices();
        waitUntil("the search cache", () -> LSAppHelper.getSearchLine() != null);

        shadowOf(activity).clickMenuItem(R.id.menu_line_search);
        final ListFragment search = LineTest.shown(activity, SearchFragment.class);
        final EditText field = activity.findViewById(R.id.searchEditText);

        field.setText(team.substring(0, 2));
        idle();
        assertNull(search.getListAdapter());

        // The third letter searches the cached line, then the line service brings the markets.
        field.setText(team.substring(0, 3));
        waitUntil("the team's event", () -> findText(search.getView(), team) != null);
        screenshot(activity, "search_team");
        field.setText(team);
        waitUntil("the team's event", () -> findText(search.getView(), team) != null);
    }

    @Test
    public void theLiveSearchFindsLiveEventsByTournament() throws Exception {
        final JSONObject topic = new JSONObject(get("/live/JSON")).getJSONArray("nsub").getJSONObject(0)
                .getJSONArray("nsub").getJSONObject(0);
        final String team = topic.getJSONArray("nsub").getJSONObject(0).getString("Team1");
        final MainActivity activity = startMain();
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        // As the live list's search item opens it (the item is in the tablet menu).
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.mainContainer, SearchFragment.newInstance(LSEventType.Live), "tag_searchfragment")
                .addToBackStack(null).commit();
        final ListFragment search = LineTest.shown(activity, SearchFragment.class);
        final EditText field = activity.findViewById(R.id.searchEditText);

        field.setText(topic.getString("Title"));
        waitUntil("the tournament's live event", () -> findText(search.getView(), team) != null);
    }
}
