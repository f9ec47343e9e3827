package ru.talvinex;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import ru.talvinex.controller.updateapp.UpdateAppService;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A newer version is out and this one is still allowed: the update is offered.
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
        screenshot(dialog.getWindow().getDecorView(), "update_offered");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(main.isFinishing());
        final ServiceController<UpdateAppService> service = download(main);

        // The host's download manager gives up with part of the file written: no install is offered.
        final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app");
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        complete(0, DownloadManager.STATUS_FAILED);
        assertNotEquals(main.getString(R.string.update_downloaded), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // The next start offers the update again and the running service downloads it anew.
        final MainActivity again = start();
        updateDialog(again, R.string.update_minor_warning).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(UpdateAppService.class.getName(), shadowOf(again).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 2);

        // The host's download manager has written the file and says so: the app offers to install it.
        apk.createNewFile();
        complete(1, DownloadManager.STATUS_SUCCESSFUL);
        final AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.update_downloaded), shadowOf(install).getMessage().toString());
        install.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("application/vnd.android.package-archive", nextStartedActivity().getType());
    }

    /** The host's download manager ends the download of that id with the status and says so. */
    private static void complete(long id, int status) {
        final DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

}
