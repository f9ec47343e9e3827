/*
 * Drives the statistics and video tabs of the event screen against the test server and the
 * statistics component the app builds. Most tests log in, start MainActivity and call
 * openLiveEventWithVideo, which finds a running event of a given sport id whose stream the
 * statistics component knows and opens its EventFragment. The tabs of that fragment are then
 * clicked. streams() reads the server's stream list with the configuration's video token, so the
 * test knows which URL the VideoView must receive. prepared() builds a host media player, and the
 * test passes it to the player's prepared listener itself. The @After logout clears the session
 * between tests.
 */
package ru.talvinex;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import ag.sportradar.android.sdk.enums.SRConstEventTypes;
import ag.sportradar.android.sdk.models.SREvent;
import ag.sportradar.android.sdk.models.SRMatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.api.model.user.LSUser;
import ru.talvinex.srstatistic.LSSRDataType;
import ru.talvinex.ui.LoginActivity;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.fragment.SelectBankingFragment;
import ru.talvinex.ui.common.view.LSEventTabLayout;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.helper.LSEventType;
import ru.talvinex.ui.event.srevent.SRVideoFragment;
import ru.talvinex.ui.player.PlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The statistics and video tabs inside an event, from the Sportradar stand-in and the server's
 * video streams.
 */
public class StatisticsTest extends TalvinexTestBase {

    /**
     * Runs after every test, including the one that starts logged out, so a session opened by
     * AccountTest.logIn does not reach the next test.
     */
    @After
    public void logout() {
        LSAppHelper.logout();
    }

    @Test
    @Config(qualifiers = "xxxhdpi") // a timeline of 4 px per dp moves on by a pixel within seconds
    public void aLiveFootballEventShowsItsTabsAndItsVideoPlaysFullScreenThenTheCoupon() throws Exception {
        AccountTest.logIn();
        final MainActivity activity = startMain();
        // 33 is compared with the id of the picked event's Type ancestor; the hockey test passes
        // 31 instead.
        final Event event = openLiveEventWithVideo(activity, 33);
        final EventFragment fragment = (EventFragment) activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        final LSEventTabLayout tabs = fragment.getView().findViewById(R.id.eventStatisticsTabs);
        // All three tabs must be visible, not merely present: shown() also rejects a tab that
        // findTab returns but that is GONE or INVISIBLE.
        waitUntil("the tabs", () -> tabs.isShown() && shown(tabs, LSSRDataType.MatchData) && shown(tabs, LSSRDataType.LineupData)
                && shown(tabs, LSSRDataType.Video));
        screenshot(activity, "event_sr_tabs");

        // The click swaps the child fragment inside eventStatisticsContent; idle lets that
        // transaction run before the fragment is looked up.
        tabs.findTab(LSSRDataType.Video).performClick();
        idle();
        final SRVideoFragment video = (SRVideoFragment) fragment.getChildFragmentManager().findFragmentById(R.id.eventStatisticsContent);
        final VideoView player = video.getView().findViewById(R.id.videoPlayer);
        // The stream list is keyed by the event id as a string, and hlsUrl is the URL the app must
        // hand to the VideoView for this sport.
        final String stream = streams().getJSONObject(String.valueOf(event.getId())).getString("hlsUrl");
        // The URI is set only after the video fragment has asked for the stream, so the test waits
        // for it instead of reading it once.
        waitUntil("the stream", () -> stream.equals(shadowOf(player).getVideoURIString()));
        // The host never prepares a VideoView by itself, so the test calls the registered listener
        // with a player that has its media info; without this call the fragment never sees a
        // prepared player.
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(stream));
        idle();
        // The configuration allows this vendor full screen on phones.
        assertTrue(video.getView().findViewById(R.id.videoControl).isShown());
        screenshot(activity, "event_sr_video");

        // A booking the match has had so far, as the Sportradar feed gives it.
        final SRMatch[] match = new SRMatch[1];
        // requestMatch answers through a callback, so the one-element array carries the match out
        // of the lambda. ARG_EXT_ID is the match id the fragment was opened with.
        LSApplication.getInstance().getAppComponent().getStatistics()
                .requestMatch(fragment.getArguments().getInt(EventFragment.ARG_EXT_ID), found -> match[0] = found);
        waitUntil("the match", () -> match[0] != null);
        // The booking is added to the same match object the statistics component returned, which
        // gives the player's timeline at least this event to mark.
        match[0].addEvent(new SREvent(SRConstEventTypes.EVENTTYPE_YELLOW_CARD, 10, match[0].getTeam1(), "Yellow card"));
        video.getView().findViewById(R.id.videoFullScreenBtn).performClick();
        idle();
        // The full-screen button leaves MainActivity: the next started intent must name
        // PlayerActivity and carry the stream in param_url.
        final Intent started = nextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(stream, started.getStringExtra("param_url"));
        // The player's coupon button ends the video with OK.
        final PlayerActivity playerScreen = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
        // The player's timeline marks each of the match's events once, also after the match
        // manager's first answer draws it again, and its bar moves on with the clock.
        final View timeline = playerScreen.findViewById(R.id.playerTimelineView);
        // The marks of all events sit under playerTimelineEventTime, and each mark also has a
        // place in one of the two team rows.
        final ViewGroup marks = timeline.findViewById(R.id.playerTimelineEventTime);
        waitUntil("the timeline", () -> timeline.isShown() && marks.getChildCount() > 0);
        // The match manager's first answer comes within this second.
        for (int i = 0; i < 10; i++) {
            // Ten sleeps of 100 ms, each followed by idle, give the match manager about a second
            // of real time while the main looper delivers its answer.
            Thread.sleep(100);
            idle();
        }
        // The time row must hold as many marks as the two team rows together, so a redraw that
        // added marks to only one side breaks the equality.
        assertEquals(marks.getChildCount(), ((ViewGroup) timeline.findViewById(R.id.playerTimelineEvent1Team)).getChildCount()
                + ((ViewGroup) timeline.findViewById(R.id.playerTimelineEvent2Team)).getChildCount());
        final View bar = timeline.findViewById(R.id.playerTimeline1View);
        // The width is taken once and compared later; any growth passes, so a single pixel of
        // movement is enough.
        final int drawn = bar.getWidth();
        waitUntil("the bar to move on", () -> bar.getWidth() > drawn);
        screenshot(playerScreen, "event_sr_player");
        playerScreen.findViewById(R.id.playerCartView).performClick();
        assertTrue(playerScreen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(playerScreen).getResultCode());
        // Robolectric does not pass results between activities built separately, so the player's
        // result is delivered to MainActivity by hand with the same intent.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof CouponTabsFragment);
    }

    @Test
    public void aReloadThatPlaysHidesTheNotPlayedNoticeOfAnError() throws Exception {
        AccountTest.logIn();
        final MainActivity activity = startMain();
        // Same start as the football test: logged in, sport 33, video tab open, stream handed to
        // the player and prepared.
        final Event event = openLiveEventWithVideo(activity, 33);
        final View video = openVideoTab(activity);
        final VideoView player = video.findViewById(R.id.videoPlayer);
        final String stream = streams().getJSONObject(String.valueOf(event.getId())).getString("hlsUrl");
        waitUntil("the stream", () -> stream.equals(shadowOf(player).getVideoURIString()));
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(stream));
        idle();

        // The stream breaks off; the user reloads it and it plays again.
        shadowOf(player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        // The error shows the not-played notice; the test then checks that a successful reload
        // hides it again, so an error state left behind fails the last assertion.
        assertTrue(video.findViewById(R.id.videoNotPlayedText).isShown());
        video.findViewById(R.id.videoReloadBtn).performClick();
        idle();
        // The reload asks the same VideoView for the stream again, and the shadow player still
        // needs its prepared callback fired by hand.
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(stream));
        idle();
        assertFalse("the not-played notice over the playing video", video.findViewById(R.id.videoNotPlayedText).isShown());
    }

    @Test
    public void hockeyHasNoLineUpTabAndItsImgStreamIsBuiltThroughTheVendorsService() throws Exception {
        AccountTest.logIn();
        final MainActivity activity = startMain();
        final Event event = openLiveEventWithVideo(activity, 31);
        final JSONObject listed = streams().getJSONObject(String.valueOf(event.getId()));
        // The listed entry has type "6" and no hlsUrl, so the URL the player gets cannot be taken
        // from the list itself.
        assertEquals("6", listed.getString("type"));
        assertFalse(listed.has("hlsUrl"));
        final EventFragment fragment = (EventFragment) activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        final LSEventTabLayout tabs = fragment.getView().findViewById(R.id.eventStatisticsTabs);
        waitUntil("the tabs", () -> shown(tabs, LSSRDataType.MatchData) && shown(tabs, LSSRDataType.StatisticData)
                && shown(tabs, LSSRDataType.Video));
        // A tab that was never added gives null from findTab, which is stronger than shown()
        // returning false.
        assertNull(tabs.findTab(LSSRDataType.LineupData));

        tabs.findTab(LSSRDataType.Video).performClick();
        idle();
        final VideoView player = fragment.getChildFragmentManager().findFragmentById(R.id.eventStatisticsContent)
                .getView().findViewById(R.id.videoPlayer);
        // The expected URL is built from SERVER and the event id under /video/hls/, and the player
        // must end up with exactly this string.
        final String stream = SERVER + "/video/hls/" + event.getId() + ".m3u8";
        waitUntil("the stream the IMG service gives", () -> stream.equals(shadowOf(player).getVideoURIString()));
    }

    @Test
    public void aLineEventShowsItsTournamentsLiveTableAndTheLineUps() throws Exception {
        // The first line sport; its nid with "_1" appended forms the filter, and the event is the
        // first node three nsub levels down in the filtered answer.
        final JSONObject sport = new JSONObject(get("/line/JSON")).getJSONArray("nsub").getJSONObject(0);
        final JSONObject lineEvent = new JSONObject(get("/line/JSONF?filter=" + sport.getString("nid") + "_1")).getJSONArray("nsub").getJSONObject(0)
                .getJSONArray("nsub").getJSONObject(0).getJSONArray("nsub").getJSONObject(0);
        final MainActivity activity = startMain();
        final ListFragment sports = new LineTest().openLine(activity);
        waitUntil("the line's sports", () -> findText(sports.getView(), sport.getString("Title")) != null);
        LineTest.tap(findText(sports.getView(), sport.getString("Title")));
        // The app's line tree must hold the node as an Event before an EventFragment can be built
        // from it.
        waitUntil("the tournament's events", () -> LSAppHelper.getCurrentLine().getItemByNid(lineEvent.getString("nid")) instanceof Event);
        // As a row of the tournament's events opens it (LineEventAdapter).
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, EventFragment.newInstance(
                (Event) LSAppHelper.getCurrentLine().getItemByNid(lineEvent.getString("nid")), LSEventType.Line, true), EventFragment.FRAGMENT_TAG)
                .addToBackStack(null).commit();
        idle();
        runStartedServices();
        final EventFragment fragment = (EventFragment) activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        // The match is fetched from the server's own endpoint by the id the fragment carries, so
        // the expected table and lineups do not depend on the app.
        final JSONObject match = new JSONObject(get("/sr/match/" + fragment.getArguments().getInt(EventFragment.ARG_EXT_ID)));
        final String tablePath = "/sr/tournament/" + match.getJSONObject("tournament").getInt("id") + "/table";
        // The table is read before and after the app shows it, because the standings can change in
        // between; the first shown row may match either snapshot.
        final JSONArray before = new JSONObject(get(tablePath)).getJSONArray("rows");
        final LSEventTabLayout tabs = fragment.getView().findViewById(R.id.eventStatisticsTabs);
        waitUntil("the tabs", () -> shown(tabs, LSSRDataType.TournamentData) && shown(tabs, LSSRDataType.LineupData));
        // A line event has no video tab, while the table and lineup tabs must be shown.
        assertFalse(shown(tabs, LSSRDataType.Video));

        tabs.findTab(LSSRDataType.TournamentData).performClick();
        idle();
        final RecyclerView table = fragment.getView().findViewById(R.id.srTableList);
        waitUntil("the table", () -> table.getChildCount() > 0);
        screenshot(activity, "event_sr_table");
        final JSONArray after = new JSONObject(get(tablePath)).getJSONArray("rows");
        // The adapter must hold one item for each row of the latest snapshot.
        assertEquals(after.length(), table.getAdapter().getItemCount());
        final View first = table.getChildAt(0);
        // The row's three fields are joined with single spaces in the same order as firstRow, so
        // the two strings compare directly.
        final String row = ((TextView) first.findViewById(R.id.srTablePlace)).getText() + " "
                + ((TextView) first.findViewById(R.id.srTableName)).getText() + " " + ((TextView) first.findViewById(R.id.srTableCountry)).getText();
        assertTrue(row, row.equals(firstRow(before)) || row.equals(firstRow(after)));

        tabs.findTab(LSSRDataType.LineupData).performClick();
        idle();
        final JSONObject home = match.getJSONObject("lineups").getJSONArray("home").getJSONObject(0);
        final TextView players = fragment.getView().findViewById(R.id.srLineUpTeam1Players);
        // The home side's text must begin with the first player's number and name, followed by a
        // newline, so that player is listed first.
        assertTrue(players.getText().toString().startsWith(home.getInt("number") + " " + home.getString("name") + "\n"));
        assertEquals(match.getJSONObject("team1").getString("name"), ((TextView) fragment.getView().findViewById(R.id.srLineUpTeam1Name)).getText().toString());
        screenshot(activity, "event_sr_lineups");
    }

    /**
     * Builds "position teamName points" from the first row, for example "1 Team 30"; an empty
     * array makes getJSONObject throw.
     */
    private static String firstRow(JSONArray rows) throws Exception {
        final JSONObject row = rows.getJSONObject(0);
        return row.getInt("position") + " " + row.getString("teamName") + " " + row.getInt("points");
    }

    @Test
    public void theVideoTabAsksForLoginAndThenForFunds() throws Exception {
        // Built directly instead of through startMain and kept as a controller, so the activity
        // can be paused and resumed around the login below.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        runStartedServices();
        openLiveEventWithVideo(activity, 33);
        final View video = openVideoTab(activity);
        final TextView message = video.findViewById(R.id.videoMessageText);
        final VideoView player = video.findViewById(R.id.videoPlayer);
        // Logged out, the message is sr_video_error_1 rendered from HTML; comparing plain text
        // leaves the spans out of the check.
        assertEquals(Html.fromHtml(activity.getString(R.string.sr_video_error_1)).toString(), message.getText().toString());
        screenshot(activity, "event_sr_video_login");
        message.performClick();
        // The tap only records the LoginActivity intent; the login itself is done below through
        // AccountTest.
        final Intent login = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // A new client: an account without money or freebets.
        final String email = "video" + System.nanoTime() + "@mail.test";
        registerClient(email);
        // Pause, login, then the login result and resume follow the activity's lifecycle around a
        // login screen.
        controller.pause();
        AccountTest.logIn(email, "secret12");
        // The freebets of an earlier client stay until the new client's list arrives.
        waitUntil("the new client's freebets", () -> !LSAppHelper.hasLotteries());
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        controller.resume();
        waitUntil("the funds notice", () -> Html.fromHtml(activity.getString(R.string.sr_video_error_2)).toString()
                .equals(message.getText().toString()));
        // While the funds notice is shown, no stream URI has been handed to the player.
        assertNull(shadowOf(player).getVideoURIString());
        screenshot(activity, "event_sr_video_funds");
        // The same message now leads to the cabinet's deposit item instead of the login.
        message.performClick();
        // The cabinet, opened on its deposit item: the choice of a payment method.
        LineTest.shown(activity, SelectBankingFragment.class);
        screenshot(activity, "event_sr_video_fill_up");
    }

    @Test
    public void aClientWithAFreebetAndNoMoneyWatchesTheVideo() throws Exception {
        AccountTest.logIn("freebet", "freebet1");
        waitUntil("the client's freebets", LSAppHelper::hasLotteries);
        // The account holds no money, so only its freebet can let the video play; the hidden
        // message shows that the freebet counts.
        assertTrue(LSUser.getInstance().getBookmakerAccount().isZeroBalance());
        final MainActivity activity = startMain();
        final Event event = openLiveEventWithVideo(activity, 33);
        final View video = openVideoTab(activity);
        final String stream = streams().getJSONObject(String.valueOf(event.getId())).getString("hlsUrl");
        // The stream reaching the player is the proof that the video was allowed.
        waitUntil("the stream", () -> stream.equals(shadowOf((VideoView) video.findViewById(R.id.videoPlayer)).getVideoURIString()));
        assertFalse(video.findViewById(R.id.videoMessageText).isShown());
    }

    /** In the open event, waits for the video tab, opens it and returns the tab's view. */
    static View openVideoTab(MainActivity activity) throws Exception {
        final EventFragment fragment = (EventFragment) activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        final LSEventTabLayout tabs = fragment.getView().findViewById(R.id.eventStatisticsTabs);
        // The video tab appears only once the statistics component has answered for the event, so
        // it is waited for before it is clicked.
        waitUntil("the video tab", () -> shown(tabs, LSSRDataType.Video));
        tabs.findTab(LSSRDataType.Video).performClick();
        idle();
        // Returns the view of whichever child fragment fills eventStatisticsContent after the
        // click; callers look up the VideoView and the messages inside it.
        return fragment.getChildFragmentManager().findFragmentById(R.id.eventStatisticsContent).getView();
    }

    /** Opens, from the Live list, a running event of the sport that has a video stream. */
    Event openLiveEventWithVideo(MainActivity activity, long sport) throws Exception {
        // The list rows exist only once the live tree is loaded.
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        final ListView all = LiveTest.page(activity, 1).getListView();
        final View[] row = new View[1];
        final Event[] found = new Event[1];
        // Only laid-out rows are scanned: child i maps to adapter position firstVisiblePosition +
        // i, so an event scrolled off screen is not found and the condition is checked again.
        waitUntil("a live event with video", () -> {
            for (int i = 0; i < all.getChildCount(); i++) {
                final Object item = all.getItemAtPosition(all.getFirstVisiblePosition() + i);
                // Event rows hold a Pair whose first value is the Event; all other items are
                // skipped.
                if (item instanceof ru.talvinex.utils.Pair && ((ru.talvinex.utils.Pair) item).getFirst() instanceof Event) {
                    final Event event = (Event) ((ru.talvinex.utils.Pair) item).getFirst();
                    final Type type = event.getParent(Type.class);
                    // The sport is taken from the event's Type ancestor, and hasVideoStream is
                    // keyed by the event id as a string.
                    if (type != null && type.getId() == sport && LSApplication.getInstance().getAppComponent()
                            .getStatistics().hasVideoStream(String.valueOf(event.getId()))) {
                        // The row view and the event are kept together, so the click and the
                        // return value refer to the same row.
                        row[0] = all.getChildAt(i);
                        found[0] = event;
                        return true;
                    }
                }
            }
            return false;
        });
        LiveTest.click(all, row[0]);
        runStartedServices();
        return found[0];
    }

    /** The host's media player, prepared with the stream. */
    static MediaPlayer prepared(String url) throws Exception {
        // Registers a duration of 600000 ms and no preparation delay for the URL before
        // setDataSource, so prepare() on the shadow player completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        return mediaPlayer;
    }

    static boolean shown(LSEventTabLayout tabs, LSSRDataType type) {
        final View tab = tabs.findTab(type);
        // A missing tab counts as not shown, so this can be polled before the tabs exist.
        return tab != null && tab.getVisibility() == View.VISIBLE;
    }

    /** The server's live video streams, as the app's configuration lets it read them. */
    static JSONObject streams() throws Exception {
        // The token comes from config.json, the same document the app reads, and goes out as a
        // Bearer header.
        final String token = new JSONObject(get("/config.json")).getString("videoToken");
        final HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/video/streams").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole body as one token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
