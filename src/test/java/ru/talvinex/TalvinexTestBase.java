package ru.talvinex;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import ru.talvinex.api.ApiUrls;
import ru.talvinex.controller.updateservice.LSLineService;
import ru.talvinex.controller.updateservice.LSLiveService;
import ru.talvinex.ui.MainActivity;
import server.ReplacementServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host would, against one replacement server for the whole test run: the
 * server starts once and the app finds it through the talvinex.server setting.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TalvinexTestBase {
    protected static String SERVER;

    private final List<IntentService> mServices = new ArrayList<>();

    /**
     * Runs before the host creates the application, which reads the setting.
     */
    @BeforeClass
    public static void startServerOnce() {
        SERVER = serverUrl();
    }

    private static synchronized String serverUrl() {
        // Robolectric loads this class once per sandbox; the JVM-wide property keeps one server.
        String url = System.getProperty(ApiUrls.SERVER_PROPERTY);
        if (url == null) {
            try {
                url = ReplacementServer.start(0).baseUrl();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(ApiUrls.SERVER_PROPERTY, url);
        }
        return url;
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected MainActivity startMain() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        return activity;
    }

    /**
     * The host's part: runs each service the app started, each IntentService on a worker thread of
     * its own.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                final Class<? extends IntentService> type =
                        (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                final IntentService service = Robolectric.buildIntentService(type, intent).create().get();
                final Intent command = intent;
                mServices.add(service);
                final Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                        ReflectionHelpers.ClassParameter.from(Intent.class, command)), type.getSimpleName());
                worker.setDaemon(true);
                worker.start();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @After
    public void stopServices() {
        app().sendBroadcast(new Intent(LSLiveService.SERVICE_FINISH_ACTION));
        app().sendBroadcast(new Intent(LSLineService.SERVICE_FINISH_ACTION));
        idle();
        for (IntentService service : mServices) {
            service.onDestroy();
        }
        // The answers still on their way were asked for by this test: the next one starts without them.
        final ru.talvinex.api.Api api = ReflectionHelpers.getStaticField(ru.talvinex.api.Api.class, "mInstance");
        if (api != null) {
            ReflectionHelpers.<com.android.volley.RequestQueue>getField(api, "mRequestQueue").cancelAll(request -> true);
        }
        // The host wipes the app's files after each test, as a new process would start without the
        // memory that indexes them: the shops' cache index goes too.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(LSAppHelper.class, "mCSCRequest")).clear();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main thread run (network answers are delivered there, animations advance with its
     * clock) until the condition holds.
     */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The server's answer to a JSON body posted to it directly, or null when it refuses. */
    protected static String post(String path, JSONObject body) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /** A new client of the server: the e-mail is its login, "secret12" its password. */
    protected static void registerClient(String email) throws Exception {
        assertNotNull(post("/api/PersonalFolder/Registration.json/RegisterNewClient", new JSONObject().put("userAccount", new JSONObject()
                .put("FirstName", "Oleg").put("MiddleName", "P").put("LastName", "Orlov").put("Gender", "Male")
                .put("BirthDate", "1990-03-05T00:00:01.000Z").put("CountryCode", "RU").put("City", "Omsk")
                .put("EMail", email).put("Password", "secret12").put("SecretQuestion", "Pet").put("SecretQuestionAnswer", "Rex")
                .put("OfferAccepted", true))));
    }

    protected static String get(String path) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    /**
     * The user answers the permission dialog that the host shows for the activity's request: all
     * granted, or all denied. The host hands the answer back as the result of its dialog.
     */
    protected static void answerPermissions(Activity activity, boolean grant) {
        final String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        final int[] answers = new int[asked.length];
        java.util.Arrays.fill(answers, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(app()).grantPermissions(asked);
        }
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
        idle();
    }

    /** The next activity the app started, past the host's permission dialogs. */
    protected static Intent nextStartedActivity() {
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedActivity();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()));
        return started;
    }

    protected static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** The window of the view, as a PNG in target/screens. */
    protected static File screenshot(View decor, String name) throws Exception {
        final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
