package ru.talvinex;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

import ru.talvinex.api.ApiUrls;
import ru.talvinex.fragment.LiveListFragment;
import ru.talvinex.fragment.LiveTabsFragment;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The start with the server down: the app takes the built-in config, still opens on Live and ends the
 * loading of its live list, which stays empty (the app has no text for it).
 */
public class StartOfflineTest extends TalvinexTestBase {
    private static String sServer;

    /**
     * Runs after the base class started the server and before the host creates the application,
     * which then finds nothing at the address.
     */
    @BeforeClass
    public static void pointAtAClosedPort() throws Exception {
        sServer = System.getProperty(ApiUrls.SERVER_PROPERTY);
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(ApiUrls.SERVER_PROPERTY, "http://127.0.0.1:" + socket.getLocalPort());
        }
    }

    @AfterClass
    public static void pointBackAtTheServer() {
        System.setProperty(ApiUrls.SERVER_PROPERTY, sServer);
    }

    @Test
    public void opensOnLiveAndEndsTheLoadingWithAnEmptyList() throws Exception {
        System.setProperty(ApiUrls.SERVER_PROPERTY, sServer);
        // A fresh start: no live tree from an earlier run in this sandbox.
        ReflectionHelpers.setStaticField(LSAppHelper.class, "mCurrentLive", null);
        final MainActivity activity = startMain();

        final Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(tabs instanceof LiveTabsFragment);
        final ListFragment all = LiveTest.page(activity, 1);
        assertTrue(all instanceof LiveListFragment);
        waitUntil("the failed poll to end the loading", () -> all.getListView().isShown());
        assertNull(all.getListAdapter());
        assertNull(LSAppHelper.getCurrentLive());
        screenshot(activity, "start_offline");
        assertEquals("mobilesupport@company.example", LSApplication.getInstance().getConfiguration().getSupportEmail());
    }
}
