/*
 * Wraps each test in a JUnit rule. before() starts OperatorServer in a temporary folder and writes
 * its addresses into the app's preferences and the serialized switch file. It also clears
 * process-wide singletons left by an earlier test and registers a receiver that records the
 * service's local broadcasts. A test calls logIn, then startService or startRegistered, sends
 * requests with send and waits with await. await keeps running the main looper, so broadcasts and
 * posts from the service's threads are handled on the test thread. after() stops the service
 * before unregistering and stopping the server.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.util.CallNotificationBuilder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import operatorserver.OperatorServer;

/**
 * The app's service against the stand-in operator server on loopback, for the job tests. As a
 * rule it starts OperatorServer, points the app's settings at it (operator server host and port,
 * op code, the switch in STUN_INFO.txt, the HTTP URL), grants the start-up permissions and keeps
 * every broadcast the service sends on the actions the screens listen to; afterwards it stops the
 * service, its provider and the server. The test then logs a user in (or not), starts the service
 * as the system does, sends requests as the screens do and waits for what should follow.
 */
public final class ServiceHarness extends ExternalResource {

    /** The operator code the app is set up with. */
    public static final String OP_CODE = "1234";
    /** Actions the service reports on that the screens listen to; received() keeps them. */
    private static final String[] ACTIONS = {"com.elvalio.itelmobiledialer.signupintent",
            "com.elvalio.dialer.dialpad_intent_filter", "com.elvalio.itelmobiledialer.messageintent",
            "com.elvalio.itelmobiledialer.dashboardintent", "splash_intent", "DIRECTORY_SEARCH_INTENT_FILTER",
            "com.elvalio.dialer.broadcastfromdialer"};
    /**
     * Twenty seconds is the one limit for every await.
     */
    private static final long TIMEOUT_MS = 20000;

    private final TemporaryFolder folder = new TemporaryFolder();
    /** Broadcasts as the main looper delivered them (on the test's thread). */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<DialerService> controller;

    public OperatorServer server;
    public Application context;
    public DialerService service;

    @Override
    protected void before() throws Throwable {
        folder.create();
        // All three ports are given as 0, and the ones in use are read back from getTlvPort,
        // getHttpPort and getSipPort below.
        server = new OperatorServer(0, 0, 0, folder.newFolder("server"));
        server.start();
        context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // commit writes synchronously, so the service started later reads these values.
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("operator_server_host", "127.0.0.1")
                .putInt("operator_server_port", server.getTlvPort())
                .putString("op_code", OP_CODE)
                .putString("server_url", "http://127.0.0.1:" + server.getHttpPort() + "/app/")
                .commit();
        saveSwitch("127.0.0.1", server.getSipPort());
        // the helpers of an earlier test's app are dropped, so this test's files are opened and
        // its notifications shown
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        CallNotificationBuilder.instance = null;
        // FileProvider keeps the storage roots it read for the process: this test's are read anew
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // the app's start before anyone logs in: DialerService reads GlobalPrefs, which this opens
        initialize();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // The receiver is registered last, so nothing sent during the set-up steps above is
        // recorded.
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @Override
    protected void after() {
        try {
            // stopService sits in the try so that the receiver, server and folder are released
            // even if its wait fails.
            stopService();
        } finally {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
            server.stop();
            folder.delete();
        }
    }

    /**
     * Writes a Java-serialized StunInfo holding only the switch's host and port, so the file can
     * be read back only as that class.
     */
    private void saveSwitch(String host, int port) throws Exception {
        StunInfo info = new StunInfo();
        info.SWITCH_IP = host;
        info.SWITCH_PORT = port;
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
        try {
            out.writeObject(info);
        } finally {
            out.close();
        }
    }

    /**
     * An account on the server, stored in the app as a finished log-in or sign-up leaves it, with
     * the start-up sequence the app then runs again.
     */
    public void logIn(String user, String password) {
        // The account is added on the server before it is stored in UserSession, so a later start
        // registers with credentials the server knows.
        server.addUser(user, password);
        UserSession.setUsername(user);
        UserSession.setPassword(password);
        // Running the start-up sequence again after the session is set opens the stores for this
        // user, which the run in before() did without one.
        initialize();
    }

    /**
     * The start-up sequence of the app (PrepareDialerActivity, DialerService on sign-up): the
     * stores, and the account's database once a user is logged in.
     */
    private void initialize() {
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);
        DataHelper.getInstance(context);
    }

    /**
     * Starts DialerService as the system does and waits until its signalling provider runs and
     * it has loaded the contacts.
     */
    public DialerService startService() {
        // contactMap is static and survives an earlier start; clearing it lets the second await
        // below tell that this start loaded the contacts.
        DialerService.contactMap = null;
        controller = Robolectric.buildService(DialerService.class, new Intent(context, DialerService.class));
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        service = controller.create().startCommand(0, 1).get();
        await("the signalling provider to start", () -> service.sipProvider != null && SIPProvider.started);
        await("the contacts to load", () -> DialerService.contactMap != null);
        return service;
    }

    /** Starts DialerService and waits until it has registered with the switch. */
    public DialerService startRegistered() {
        startService();
        // Registration is signalled by a dial-pad broadcast whose extra is the Boolean true;
        // findBroadcast compares with equals, so the String "true" would not match.
        awaitBroadcast("com.elvalio.dialer.dialpad_intent_filter",
                "com.elvalio.itelmobiledialer.message.update_registration_image", true);
        return service;
    }

    /** Another user of the switch: added to the server, then registered as a SIP client. */
    public TestSipUser registeredUser(String number, String password) throws IOException {
        server.addUser(number, password);
        // The client registers at once on the server's SIP port, and any status but 200 fails the
        // test here.
        TestSipUser user = new TestSipUser(number, password, server.getSipPort());
        assertEquals(200, user.register());
        return user;
    }

    /** Destroys the service as the system does and waits until its provider has shut down. */
    public void stopService() {
        // Calling this with no service started does nothing, so after() can always call it,
        // whatever the test did.
        if (controller == null) {
            return;
        }
        controller.destroy();
        // controller is cleared before waiting, so if the wait times out, after() does not destroy
        // the service a second time.
        controller = null;
        await("the signalling provider to shut down", () -> service.sipProvider == null && !SIPProvider.started);
        // Quitting the handler's looper stops it taking further messages once the provider is
        // down.
        service.serviceHandler.getLooper().quit();
    }

    /** Sends a request to the service as the screens do: extras key = value on dialerguiintent. */
    public void send(String key, String value) {
        send(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
    }

    /** Sends a request whose extra is a list (outgoing messages, SMS recipients) on dialerguiintent. */
    public void send(String key, String... values) {
        // A single String value picks the String overload above, and two or more values pick this
        // one and put a String array extra, as in the file request with its number, path and empty
        // string.
        send(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, values));
    }

    /** Sends intent as a local broadcast, as the screens send requests, and delivers it. */
    public void send(Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // idle() delivers the broadcast at once, so the service's main-thread handling is done
        // when send returns.
        idle();
    }

    /** Stores a preference of the app ("MobileDialer"), as its screens write them. */
    public void putPref(String key, String value) {
        context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** Runs what is due on the main looper (broadcasts, posts from the provider's threads). */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the main looper, until condition holds; fails after twenty seconds. */
    public void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // The looper runs before each check, so a condition already met after pending work
            // returns without sleeping.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the clock in each round, so it gets one last check
            // after the deadline before the failure.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The 20 ms pause gives the provider's own threads time to work between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    /** Waits for a broadcast on action whose extra key is value (a String or a Boolean). */
    public Intent awaitBroadcast(String action, String key, Object value) {
        Intent[] found = new Intent[1];
        await(action + " with " + key + "=" + value, () -> {
            // Each round rescans every recorded broadcast, so one that arrived before this wait
            // began still counts.
            found[0] = findBroadcast(action, key, value);
            return found[0] != null;
        });
        return found[0];
    }

    /** The first broadcast so far on action whose extra key is value, or null. */
    public Intent findBroadcast(String action, String key, Object value) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction()) && intent.getExtras() != null
                    && value.equals(intent.getExtras().get(key))) {
                return intent;
            }
        }
        return null;
    }

    /** Every broadcast received so far on action, in order. */
    public List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * The first row of the app's table (DataHelper's database) that matches where, with its ?
     * filled from args, as column -> value; null when none does.
     */
    public ContentValues row(String table, String where, String... args) {
        // The query runs on the app's own DataHelper handle, so it sees what the app has written
        // there.
        Cursor cursor = DataHelper.getInstance(context).writableDatabase.query(table, null, where, args, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues row = new ContentValues();
            // Only the first row is copied, each column taking the type the cursor reports for it.
            DatabaseUtils.cursorRowToContentValues(cursor, row);
            return row;
        } finally {
            // The cursor is closed on every path, including when no row matched.
            cursor.close();
        }
    }
}
