/*
 * Drives the sign-up screen against the loopback server run by the ServiceHarness rule, calling
 * its handlers directly and typing into the code view through an input connection. setUp starts
 * the service and builds the screen. askForCode takes the screen from the number field to the
 * visible code entry, and both tests begin with it. The tests read the code the server actually
 * sent, through lastCodeSentTo, either to make a code that is sure to be wrong or to paste the
 * right one.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import com.nurtelecom.salam.R;
import com.elvalio.itelmobiledialer.customview.editcodeview.EditCodeView;
import com.elvalio.itelmobiledialer.service.ServiceHarness;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-up screen against DialerService and the operator server on loopback: it sends the
 * number, shows the code entry once the server has sent the SMS, sends the typed code and goes
 * on to the profile when the server accepts it; an empty code cannot be sent and a wrong one is
 * refused by the server; a code pasted whole keeps all its digits.
 */
@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    private static final String NUMBER = "996555123456";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    /** Each request sent to DialerService, with the phone and TEMP_PIN stored when it went. */
    private final List<String> requests = new ArrayList<>();
    private SignupActivity screen;

    @Before
    public void setUp() {
        final SharedPreferences prefs = app.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        // Registered before the service's receiver, so it sees the request as it was sent.
        LocalBroadcastManager.getInstance(app.context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.hasExtra("requesttype")) {
                    return;
                }
                requests.add(intent.getStringExtra("requesttype") + " " + prefs.getString("phone", "")
                        + " " + prefs.getString("TEMP_PIN", ""));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        app.startService();
        screen = Robolectric.buildActivity(SignupActivity.class).setup().get();
    }

    /** Asks for a code for the number and waits until the server has sent it. */
    private void askForCode() {
        // The code entry starts hidden, so askForCode works only once per screen, because a second
        // call would find it already shown.
        assertEquals(View.GONE, screen.findViewById(R.id.codeHolder).getVisibility());
        ((EditText) screen.findViewById(R.id.etPhone)).setText("+" + NUMBER);
        // The click handler is called directly with null for its view.
        screen.sendCode(null);
        app.await("the code entry", () -> screen.findViewById(R.id.codeHolder).getVisibility() == View.VISIBLE);
    }

    /** Types digits as the soft keyboard does. */
    private void type(String digits) {
        // Each call makes a fresh input connection, and committing one character at a time makes
        // the view see separate keystrokes, unlike the single commit in
        // aPastedCodeKeepsAllItsDigits.
        InputConnection input = screen.findViewById(R.id.ecvCode).onCreateInputConnection(new EditorInfo());
        for (char c : digits.toCharArray()) {
            input.commitText(String.valueOf(c), 1);
        }
    }

    @Test
    public void anEmptyCodeCannotBeSentAndAWrongOneIsRefused() {
        askForCode();
        View verify = screen.findViewById(R.id.bVerify);
        assertFalse(verify.isEnabled());
        // The wrong code always differs from the sent one in its first digit: a sent code starting
        // with 0, say 042917, gives 111111, and any other gives 000000.
        String wrong = app.server.lastCodeSentTo(NUMBER).startsWith("0") ? "111111" : "000000";
        // Five of the six digits leave the button disabled; the sixth enables it.
        type(wrong.substring(0, 5));
        assertFalse(verify.isEnabled());
        type(wrong.substring(5));
        assertTrue(verify.isEnabled());

        screen.verifyCode(null);
        // The progress dialog is an AlertDialog too; the error dialog follows it.
        app.await("the error", () -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid code", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // No activity is started and the screen does not finish, so a refused code leaves the user
        // on the code entry.
        assertNull(shadowOf(app.context).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPastedCodeKeepsAllItsDigits() {
        askForCode();
        String code = app.server.lastCodeSentTo(NUMBER);
        // As the keyboard commits an autofilled or pasted code in one go.
        EditCodeView codeView = screen.findViewById(R.id.ecvCode);
        // The whole code goes in through one commitText call, and the checks below fail if the
        // view keeps only part of it.
        codeView.onCreateInputConnection(new EditorInfo()).commitText(code, 1);

        // The editable must hold every digit in order, and the button must be enabled just as it
        // is after typing.
        assertEquals(code, codeView.getEditable().toString());
        assertTrue(screen.findViewById(R.id.bVerify).isEnabled());
    }
}
