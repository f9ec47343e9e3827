package ru.talvinex;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import org.json.JSONObject;
import org.junit.Test;

import ru.talvinex.controller.configaration.GlobalConfigurationUtil;
import ru.talvinex.fragment.LiveTabsFragment;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start fetches the remote config, keeps it for the next start and opens on Live.
 */
public class StartUpTest extends TalvinexTestBase {

    @Test
    public void fetchesAndCachesTheConfigAndOpensOnLive() throws Exception {
        final String email = new JSONObject(get("/config.json")).getString("supportEmail");
        final MainActivity activity = startMain();

        waitUntil("the server's config", () -> email.equals(LSApplication.getInstance().getConfiguration().getSupportEmail()));
        // The next start reads the copy the app wrote.
        waitUntil("the cached config", () -> email.equals(GlobalConfigurationUtil.readConfig().getSupportEmail()));
        final Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainContainer);
        assertTrue(shown instanceof LiveTabsFragment);
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.liveTabsLayout)).getTabCount());
    }
}
