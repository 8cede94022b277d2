/*
 * Walks the app from its launcher activity through each screen it opens, in one Robolectric test
 * method. start() starts the OperatorServer and points the app's shared preferences at the ports
 * read back from it. It then grants the manifest's permissions and loops: build the next activity,
 * run any services queued since, let the looper and threads run, save a PNG, wait, and take the
 * next started activity. runServices() and run() share the services map, so each service is
 * created once and later start intents reach the same instance. The server is stopped in the
 * finally block whatever happens in the loop.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import operatorserver.OperatorServer;

/**
 * Starts the app as a phone would, for a person to look at: the operator server replacement
 * runs on loopback, the app's settings point at it, and the manifest's launcher activity starts
 * in Robolectric with its runtime permissions granted (as on install). Then every service the
 * app starts is run and every activity it opens is shown, and each screen is saved as a PNG
 * under target/screens, until a screen waits for the user. Not a test: its name is outside
 * Surefire's test patterns, so only {@code mvn -B -q test -Dtest=StartApp} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** The operator code the app signs up and registers with. */
    private static final String OP_CODE = "demo";
    /** Bounds the walk, in case screens keep opening one another. */
    private static final int MAX_SCREENS = 10;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by component, so a second start intent for a service reuses its controller, as Android
     * delivers onStartCommand to the running instance.
     */
    private final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Relative to the working directory, which under Maven is the project root.
     */
    private final File screens = new File("target/screens");

    @Test
    public void start() throws Exception {
        // A fresh temporary directory holds the server's files, so each run starts without state
        // from an earlier one; rates and directory are loaded before start().
        OperatorServer server = new OperatorServer(0, 0, 0, Files.createTempDirectory("operatorserver").toFile());
        server.loadRatesAndDirectory();
        server.start();
        try {
            // commit() writes synchronously, so the settings are in place before the launcher
            // activity reads them; the ports exist only once the server has started.
            app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("operator_server_host", "127.0.0.1")
                    .putInt("operator_server_port", server.getTlvPort())
                    .putString("op_code", OP_CODE)
                    .putString("server_url", "http://127.0.0.1:" + server.getHttpPort() + "/app/")
                    .commit();
            // GET_PERMISSIONS fills requestedPermissions from the manifest; granting them all
            // means no screen stops at a runtime permission prompt.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
            screens.mkdirs();

            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The walk ends when the last wait started no activity or after MAX_SCREENS; for
            // example splash, then log-in waiting for input, gives n = 1 and n = 2 and then null.
            for (int n = 1; next != null && n <= MAX_SCREENS; n++) {
                // The intent's class is loaded by name; setup() takes the activity through create,
                // start, resume and visible, so its views are laid out and can be drawn.
                Activity activity = Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                // Services started during setup() run before the short wait, so their effects can
                // show on the screen saved at about 300 ms.
                runServices();
                run(Duration.ofMillis(300));
                save(activity, n);
                // Long enough for the launcher to move on and for the server's replies.
                run(Duration.ofSeconds(3));
                // Takes one intent off the queue per pass; any further activities started in the
                // same wait stay queued for later passes.
                next = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    /** Creates each service the app has started (once) and hands it its start intent. */
    private void runServices() throws ClassNotFoundException {
        Intent intent;
        // Each call removes one intent from the shadow's queue, so the loop ends once every
        // started service has been handled, including ones started by earlier services in this
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
                services.put(intent.getComponent(), service);
            }
            // The start id is the number of distinct services created so far, not the number of
            // starts.
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Lets the main looper and the app's own threads run for about the given time. */
    private void run(Duration time) throws Exception {
        // Works in 100 ms steps: the real sleep lets background threads progress, idleFor advances
        // the paused main looper by the same time, and runServices handles services that work
        // started; 300 ms is three steps, 3 s thirty.
        for (long ms = 0; ms < time.toMillis(); ms += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
        }
    }

    private void save(Activity activity, int n) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's size comes from setup()'s layout; the qualifiers w360dp-h640dp at xhdpi
        // (2x) give 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example screen 3 of DashboardActivity becomes 03-DashboardActivity.png; the two
        // digits keep the files in order up to MAX_SCREENS.
        File file = new File(screens, String.format("%02d-%s.png", n, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + n + ": " + file.getAbsolutePath());
    }
}
