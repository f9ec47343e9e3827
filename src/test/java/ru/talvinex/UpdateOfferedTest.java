package ru.talvinex;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2: a newer version is out and this one is still allowed: the update is offered.
 */
public class UpdateOfferedTest extends UpdateTestBase {

    @BeforeClass
    public static void newerVersionOut() throws Exception {
        serveVersions("1.4.20", "1.4.20", "1.4.19");
    }

    @AfterClass
    public static void restoreVersions() throws Exception {
        serveVersions(null);
    }

    @Test
    public void anAllowedOlderVersionIsOfferedTheUpdate() throws Exception {
        final MainActivity main = start();
        final AlertDialog dialog = updateDialog(main, R.string.update_minor_warning);
        PushTest.picture(dialog, "update_offered");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        final Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(SERVER + "/download/app", download.getDataString());
        assertFalse(main.isFinishing());
    }

}
