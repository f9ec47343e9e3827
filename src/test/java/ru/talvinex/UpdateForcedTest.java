/*
 * Checks a forced update. Before any of its tests, the server's config names 1.4.20 as current and
 * as the only allowed version, so each start must show the update dialog with the major warning.
 * Confirming the dialog starts the download and finishes the activity. Cancelling finishes it
 * without starting a service. The server's defaults are put back after the class.
 */
package ru.talvinex;

import android.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * This version is no longer allowed: the app must be updated, or it closes.
 */
public class UpdateForcedTest extends UpdateTestBase {

    @BeforeClass
    public static void versionWithdrawn() throws Exception {
        // Posted once per class, before any test starts the app, because the app reads the
        // versions at its start.
        serveVersions("1.4.20", "1.4.20");
    }

    @AfterClass
    public static void restoreVersions() throws Exception {
        serveVersions(null);
    }

    @Test
    public void theUpdateOpensTheDownloadAndCloses() throws Exception {
        final MainActivity main = start();
        final AlertDialog forced = updateDialog(main, R.string.update_major_warning);
        screenshot(forced.getWindow().getDecorView(), "update_forced");
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // The activity is finishing, yet the update service must still have been started with the
        // server's APK link.
        download(main);
    }

    @Test
    public void cancelCloses() throws Exception {
        final MainActivity main = start();
        updateDialog(main, R.string.update_major_warning).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Nothing is downloaded on cancel.
        assertNull(shadowOf(main).getNextStartedService());
        assertTrue(main.isFinishing());
    }
}
