/*
 * Tests that start MainActivity with a link or launch extra while an instance of it is already
 * running, and check which screen comes up. The start helper first sets up a running MainActivity,
 * then resolves the activity's manifest launch mode to decide whether the launch goes to that
 * instance as a new intent or builds a second one. Event links are checked against the event
 * screen's team text; the host links and the barcode extra are checked against the fragment in
 * mainContainer, and the registration link against the next started activity.
 */
package ru.talvinex;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.talvinex.fragment.LiveTabsFragment;
import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.RegistrationActivity;
import ru.talvinex.ui.account.AccountFragment;
import ru.talvinex.ui.coupon.CouponTabsFragment;
import ru.talvinex.ui.event.EventFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launch extras and links that open a screen, sent while the app runs: an event link
 * opens that event, the browsable hosts open registration, the cabinet, live and the coupon, an
 * order's barcode the cabinet.
 */
public class DeepLinkTest extends TalvinexTestBase {

    /**
     * Removes the open_fill_extract_bets preference with a synchronous commit, so every test
     * starts without it.
     */
    @After
    public void forgetTheOrderingRequest() {
        LSAppHelper.getPreference().edit().remove("open_fill_extract_bets").commit();
    }

    @Test
    public void anEventLinkOpensThatEvent() throws Exception {
        // The first event of the filter 33_1 line answer, three nsub levels down taking the first
        // entry at each level; its nid builds the event link.
        final JSONObject event = new JSONObject(get("/line/JSONF?filter=33_1")).getJSONArray("nsub").getJSONObject(0)
                .getJSONArray("nsub").getJSONObject(0).getJSONArray("nsub").getJSONObject(0);
        final MainActivity activity = start(new Intent().putExtra("customAppUri", "talvinex://event/" + event.getString("nid")));

        // Services started by the launch are run after the event screen appears so the event's
        // data can load.
        waitUntil("the event screen", () -> activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG) != null);
        runStartedServices();
        final Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(EventFragment.FRAGMENT_TAG);
        // Done once the screen shows the event's Team1 in eventTeam1View.
        waitUntil("the event", () -> event.getString("Team1").contentEquals(
                ((TextView) fragment.getView().findViewById(R.id.eventTeam1View)).getText()));
        screenshot(activity, "deeplink_event");
    }

    @Test
    public void theBrowsableHostsOpenTheirScreens() throws Exception {
        assertTrue(shown(start(link("live"))) instanceof LiveTabsFragment);
        assertTrue(shown(start(link("cart"))) instanceof CouponTabsFragment);
        assertTrue(shown(start(link("ordering"))) instanceof AccountFragment);
        // An order's barcode extra opens the cabinet, just as the ordering link does.
        assertTrue(shown(start(new Intent().putExtra("ls_param_barcode", "1"))) instanceof AccountFragment);
        // The returned activity is unused; the check is that registration is the next activity
        // started.
        final MainActivity registration = start(link("authorization"));
        assertEquals(RegistrationActivity.class.getName(),
                nextStartedActivity().getComponent().getClassName());
    }

    /**
     * The app runs; then the host delivers the launch: to the running MainActivity when its
     * manifest launch mode keeps one instance, else to a new one.
     */
    private MainActivity start(Intent intent) throws Exception {
        // setup() drives the first instance all the way to resumed, so the link arrives while the
        // app is running.
        final ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        runStartedServices();
        idle();
        // setClass gives the intent a component, which getActivityInfo needs to look up the launch
        // mode.
        intent.setClass(app(), MainActivity.class);
        final int launchMode = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // LAUNCH_MULTIPLE builds a second activity from the intent; any other mode hands the
        // intent to the running one through newIntent.
        final MainActivity activity = launchMode == ActivityInfo.LAUNCH_MULTIPLE
                ? Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                : running.newIntent(intent).get();
        runStartedServices();
        idle();
        return activity;
    }

    private static Intent link(String host) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("talvinex://" + host)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }
}
