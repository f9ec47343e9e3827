package ru.talvinex;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: the version fields of the server's config offer an update, force one, or (the current
 * version) ask nothing, once the app may write to storage.
 */
public class UpdateTest extends TalvinexTestBase {

    @Before
    public void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void restoreVersions() throws Exception {
        LoginTest.post("/config/versions", new JSONObject());
    }

    @Test
    public void anAllowedOlderVersionIsOfferedTheUpdate() throws Exception {
        versions("1.4.20", "1.4.20", "1.4.19");
        final MainActivity main = startMain();
        final AlertDialog dialog = updateDialog(main, R.string.update_minor_warning);
        PushTest.picture(dialog, "update_offered");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        final Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(SERVER + "/download/app", download.getDataString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void aVersionNoLongerAllowedMustUpdateOrClose() throws Exception {
        versions("1.4.20", "1.4.20");
        final MainActivity update = startMain();
        updateDialog(update, R.string.update_major_warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SERVER + "/download/app", shadowOf(update).getNextStartedActivity().getDataString());
        assertTrue(update.isFinishing());

        final MainActivity cancel = startMain();
        final AlertDialog forced = updateDialog(cancel, R.string.update_major_warning);
        PushTest.picture(forced, "update_forced");
        forced.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(cancel).getNextStartedActivity());
        assertTrue(cancel.isFinishing());
    }

    @Test
    public void theCurrentVersionAsksNothing() throws Exception {
        final MainActivity main = startMain();
        waitUntil("the server's config", () -> LSApplication.getInstance().getConfiguration().getCurrentVersionApk() != null);
        idle();
        assertNull(updateDialog(main));
        assertFalse(main.isFinishing());
    }

    private static void versions(String current, String... allowed) throws Exception {
        LoginTest.post("/config/versions", new JSONObject().put("currentVersion", current)
                .put("allowedVersions", new JSONArray(java.util.Arrays.asList(allowed))));
    }

    private static AlertDialog updateDialog(MainActivity main, int message) throws Exception {
        waitUntil("the update dialog", () -> updateDialog(main) != null);
        final AlertDialog dialog = updateDialog(main);
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** The shown dialog that asks for an update, if any (the start also shows others). */
    private static AlertDialog updateDialog(MainActivity main) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null) {
                final String text = shadowOf((AlertDialog) dialog).getMessage().toString();
                if (text.equals(main.getString(R.string.update_minor_warning)) || text.equals(main.getString(R.string.update_major_warning))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }
}
