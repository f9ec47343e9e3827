package ru.talvinex;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import ru.talvinex.api.model.line.Event;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.srstatistic.LSSRDataType;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSEventTabLayout;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.ui.event.EventFragment;
import ru.talvinex.ui.event.srevent.SRVideoFragment;
import ru.talvinex.ui.player.PlayerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J7: the statistics and video tabs inside an event, from the Sportradar stand-in and the server's
 * video streams.
 */
public class StatisticsTest extends TalvinexTestBase {

    @After
    public void logout() {
        LSAppHelper.logout();
    }

    @Test
    public void aLiveFootballEventShowsItsTabsAndItsVideoPlaysFullScreenThenTheCoupon() throws Exception {
        AccountTest.logIn();
        final MainActivity activity = startMain();
        final Event event = openLiveEventWithVideo(activity, 33);
        final EventFragment fragment = (EventFragment) activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        final LSEventTabLayout tabs = fragment.getView().findViewById(R.id.eventStatisticsTabs);
        waitUntil("the tabs", () -> tabs.isShown() && shown(tabs, LSSRDataType.MatchData) && shown(tabs, LSSRDataType.LineupData)
                && shown(tabs, LSSRDataType.Video));
        screenshot(activity, "event_sr_tabs");

        tabs.findTab(LSSRDataType.Video).performClick();
        idle();
        final SRVideoFragment video = (SRVideoFragment) fragment.getChildFragmentManager().findFragmentById(R.id.eventStatisticsContent);
        final VideoView player = video.getView().findViewById(R.id.videoPlayer);
        final String stream = streams().getJSONObject(String.valueOf(event.getId())).getString("hlsUrl");
        waitUntil("the stream", () -> stream.equals(shadowOf(player).getVideoURIString()));
        shadowOf(player).getOnPreparedListener().onPrepared(prepared(stream));
        screenshot(activity, "event_sr_video");

        video.getView().findViewById(R.id.videoFullScreenBtn).performClick();
        idle();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(stream, started.getStringExtra("param_url"));
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer) instanceof CouponTabsFragment);
    }

    /** Opens, from the Live list, a running event of the sport that has a video stream. */
    Event openLiveEventWithVideo(MainActivity activity, long sport) throws Exception {
        waitUntil("the live feed", () -> LSAppHelper.getCurrentLive() != null);
        ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabAt(1).select();
        final ListView all = LiveTest.page(activity, 1).getListView();
        final View[] row = new View[1];
        final Event[] found = new Event[1];
        waitUntil("a live event with video", () -> {
            for (int i = 0; i < all.getChildCount(); i++) {
                final Object item = all.getItemAtPosition(all.getFirstVisiblePosition() + i);
                if (item instanceof ru.talvinex.utils.Pair && ((ru.talvinex.utils.Pair) item).getFirst() instanceof Event) {
                    final Event event = (Event) ((ru.talvinex.utils.Pair) item).getFirst();
                    if (event.getParent(Type.class).getId() == sport && LSApplication.getInstance().getAppComponent()
                            .getStatistics().hasVideoStream(String.valueOf(event.getId()))) {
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepare();
        return mediaPlayer;
    }

    static boolean shown(LSEventTabLayout tabs, LSSRDataType type) {
        final View tab = tabs.findTab(type);
        return tab != null && tab.getVisibility() == View.VISIBLE;
    }

    /** The server's live video streams, as the app's configuration lets it read them. */
    static JSONObject streams() throws Exception {
        final String token = new JSONObject(get("/config.json")).getString("videoToken");
        final HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/video/streams").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }
}
