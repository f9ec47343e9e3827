/*
 * Checks the about screen against the server's own config. The test reads /config.json, waits
 * until the app has applied that config, opens the line, picks About from its menu, and compares
 * the mail and phone shown with the config's values. It then taps the mail and looks inside the
 * chooser that this starts.
 */
package ru.talvinex;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import ru.talvinex.fragment.AboutFragment;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The about screen of the line menu shows the support mail and phone of the config; a tap on
 * the mail writes to it.
 */
public class AboutTest extends TalvinexTestBase {

    @Test
    public void showsTheConfigsSupportContactsAndMailsSupport() throws Exception {
        final JSONObject config = new JSONObject(get("/config.json"));
        final MainActivity activity = startMain();
        // The app loads its configuration on its own, so comparing any earlier could run against
        // that load.
        waitUntil("the server's config", () -> config.getString("supportEmail").equals(
                LSApplication.getInstance().getConfiguration().getSupportEmail()));
        new LineTest().openLine(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_line_about);
        final Fragment about = LineTest.shown(activity, AboutFragment.class);
        screenshot(activity, "about");

        final TextView email = about.getView().findViewById(R.id.aboutEmailView);
        assertEquals(config.getString("supportEmail"), email.getText().toString());
        assertEquals(config.getString("supportPhone"),
                ((TextView) about.getView().findViewById(R.id.aboutPhoneView)).getText().toString());
        email.performClick();
        // The mail tap starts a chooser, and the actual send intent travels in its EXTRA_INTENT.
        final Intent chooser = nextStartedActivity();
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{config.getString("supportEmail")}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
