package ru.talvinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.talvinex.controller.updateapp.UpdateAppService;
import ru.talvinex.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The version fields of the server's config, read at the app's start, offer an update, force
 * one, or (the current version) ask nothing, once the app may write to storage. Each case is a
 * class of its own, as the server's versions must be set before the app starts. The update is
 * downloaded by UpdateAppService through the host's download manager.
 */
public abstract class UpdateTestBase extends TalvinexTestBase {
    private final List<ActivityController<MainActivity>> mStarted = new ArrayList<>();

    @Before
    public void freshProcess() {
        // The event bus of a new process: activities of earlier tests, never paused, stay
        // subscribed to the old one and would take the version check's sticky event.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    /** MainActivity started as the host does; the host pauses it when the test ends. */
    protected MainActivity start() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mStarted.add(controller);
        runStartedServices();
        // The user lets the app write to storage (and the rest it asks for at start), unless an
        // earlier start of this test was let already.
        if (shadowOf(controller.get()).getLastRequestedPermission() != null) {
            answerPermissions(controller.get(), true);
        }
        return controller.get();
    }

    @After
    public void stopActivities() {
        // Else a resumed one of this test would take the next test's version check.
        for (ActivityController<MainActivity> controller : mStarted) {
            controller.pause().stop().destroy();
        }
    }

    /** Before the app starts: the server's config names these versions (none: its defaults). */
    static void serveVersions(String current, String... allowed) throws Exception {
        final JSONObject versions = new JSONObject();
        if (current != null) {
            versions.put("currentVersion", current).put("allowedVersions", new JSONArray(Arrays.asList(allowed)));
        }
        assertNotNull(post("/config/versions", versions));
    }

    /**
     * Update hands the server's APK link to UpdateAppService, which asks the host's download
     * manager for it. Returns the service, which keeps running.
     */
    static ServiceController<UpdateAppService> download(MainActivity main) {
        final Intent service = shadowOf(main).getNextStartedService();
        assertEquals(UpdateAppService.class.getName(), service.getComponent().getClassName());
        final ServiceController<UpdateAppService> running = Robolectric.buildService(UpdateAppService.class, service).create().startCommand(0, 1);
        final DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(SERVER + "/download/app", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
        return running;
    }

    static AlertDialog updateDialog(MainActivity main, int message) throws Exception {
        waitUntil("the update dialog", () -> updateDialog(main) != null);
        final AlertDialog dialog = updateDialog(main);
        assertEquals(main.getString(message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** The shown dialog of this activity that asks for an update, if any (the start shows others). */
    static AlertDialog updateDialog(MainActivity main) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && owner(dialog) == main
                    && shadowOf((AlertDialog) dialog).getMessage() != null) {
                final String text = shadowOf((AlertDialog) dialog).getMessage().toString();
                if (text.equals(main.getString(R.string.update_minor_warning)) || text.equals(main.getString(R.string.update_major_warning))) {
                    return (AlertDialog) dialog;
                }
            }
        }
        return null;
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }
}
