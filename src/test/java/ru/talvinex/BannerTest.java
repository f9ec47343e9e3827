/*
 * Reads the first banner from /banner.json, starts the main activity and waits on the first live
 * page until one of the list's children is a banner view showing that banner's title. A click on
 * the banner must start an ACTION_VIEW intent whose data is exactly the banner's URL.
 */
package ru.talvinex;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import ru.talvinex.ui.MainActivity;
import ru.talvinex.ui.common.view.LSBannerView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The banner of the banner JSON heads the live sports; a tap opens its URL.
 */
public class BannerTest extends TalvinexTestBase {

    @Test
    public void theBannerHeadsTheLiveSportsAndATapOpensItsUrl() throws Exception {
        final JSONObject data = new JSONArray(get("/banner.json")).getJSONObject(0);
        final String url = data.getString("url");
        // The title template holds a {Counter} placeholder; once it is removed, only the text
        // around it is looked for.
        final String title = data.getString("beforeTitle").replace("{Counter}", "");
        final MainActivity activity = startMain();

        final ListView liveSports = LiveTest.page(activity, 0).getListView();
        waitUntil("the live banner", () -> banner(liveSports) != null && findText(banner(liveSports), title) != null);
        banner(liveSports).performClick();
        final Intent opened = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    private static LSBannerView banner(ListView list) {
        // Only the list's current children are scanned, so the banner is found only while it is
        // laid out; until then the result is null and the wait goes on.
        for (int i = 0; i < list.getChildCount(); i++) {
            final View child = list.getChildAt(i);
            if (child instanceof LSBannerView) {
                return (LSBannerView) child;
            }
        }
        return null;
    }
}
