package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.storage.GlobalPrefs;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import operatorserver.OperatorServer;

/**
 * The sign-up screen against DialerService and the operator server on loopback: it sends the
 * number, shows the code entry once the server has sent the SMS, sends the typed code and goes
 * on to the profile when the server accepts it; an empty code cannot be sent and a wrong one is
 * refused by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private static final String NUMBER = "996555123456";

    private OperatorServer server;
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<DialerService> service;
    /** Each request sent to DialerService, with the phone and TEMP_PIN stored when it went. */
    private final List<String> requests = new ArrayList<>();
    private SignupActivity screen;

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer(0, 0, 0, Files.createTempDirectory("operatorserver").toFile());
        server.start();
        app = RuntimeEnvironment.getApplication();
        // The app as the launcher leaves it, with its settings pointed at the server.
        AppContextHolder.context = app;
        GlobalPrefs.init(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        prefs.edit()
                .putString("operator_server_host", "127.0.0.1")
                .putInt("operator_server_port", server.getTlvPort())
                .putString("op_code", "1234")
                .commit();
        // An earlier test's database helpers would keep its files.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        service = Robolectric.buildService(DialerService.class).create();
        await(() -> service.get().sipProvider != null && SIPProvider.started);

        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent.getStringExtra("requesttype") + " " + prefs.getString("phone", "")
                        + " " + prefs.getString("TEMP_PIN", ""));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        DialerService dialer = service.get();
        service.destroy();
        await(() -> !SIPProvider.started);
        dialer.serviceHandler.getLooper().quit();
        server.stop();
    }

    /** Runs the main looper until condition holds, for ten seconds at most. */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Asks for a code for the number and waits until the server has sent it. */
    private void askForCode() {
        assertEquals(View.GONE, screen.findViewById(R.id.codeHolder).getVisibility());
        ((EditText) screen.findViewById(R.id.etPhone)).setText("+" + NUMBER);
        screen.sendCode(null);
        await(() -> screen.findViewById(R.id.codeHolder).getVisibility() == View.VISIBLE);
    }

    /** Types digits as the soft keyboard does. */
    private void type(String digits) {
        InputConnection input = screen.findViewById(R.id.ecvCode).onCreateInputConnection(new EditorInfo());
        for (char c : digits.toCharArray()) {
            input.commitText(String.valueOf(c), 1);
        }
    }

    @Test
    public void sendsTheNumberThenTheTypedCodeAndGoesOnToTheProfile() {
        askForCode();
        String code = server.lastCodeSentTo(NUMBER);
        type(code);
        screen.verifyCode(null);
        await(screen::isFinishing);

        assertEquals("[signup +" + NUMBER + " , pinverification +" + NUMBER + " " + code + "]", requests.toString());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ProfileInfoUpdateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anEmptyCodeCannotBeSentAndAWrongOneIsRefused() {
        askForCode();
        View verify = screen.findViewById(R.id.bVerify);
        assertFalse(verify.isEnabled());
        String wrong = server.lastCodeSentTo(NUMBER).startsWith("0") ? "111111" : "000000";
        type(wrong.substring(0, 5));
        assertFalse(verify.isEnabled());
        type(wrong.substring(5));
        assertTrue(verify.isEnabled());

        screen.verifyCode(null);
        // The progress dialog is an AlertDialog too; the error dialog follows it.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid code", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
