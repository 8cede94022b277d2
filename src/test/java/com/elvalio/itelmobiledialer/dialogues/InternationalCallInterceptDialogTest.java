/*
 * Registers a receiver for the gui broadcast action first. It then builds
 * InternationalCallInterceptDialog with the number in its number extra, presses the positive
 * button and drains the main looper. The receiver keeps every intent it gets, so the assertions
 * prove three things: exactly one request was sent, it carries the same number under startcall,
 * and the dialog finished afterwards.
 */
package com.elvalio.itelmobiledialer.dialogues;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.nurtelecom.salam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Choosing Call hands the intercepted number to DialerService on its gui broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class InternationalCallInterceptDialogTest {

    @Test
    public void callSendsStartCallWithTheNumber() {
        final List<Intent> received = new ArrayList<>();
        // Registered before the dialog exists, so a broadcast sent during the click cannot be
        // missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InternationalCallInterceptDialog.class);
        intent.putExtra("number", "442071838750");
        InternationalCallInterceptDialog dialog =
                Robolectric.buildActivity(InternationalCallInterceptDialog.class, intent).setup().get();

        dialog.findViewById(R.id.bDialogPositive).performClick();
        // LocalBroadcastManager delivers through a main-thread handler. Without this idle,
        // received would still be empty.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("442071838750", received.get(0).getStringExtra("startcall"));
        assertTrue(dialog.isFinishing());
    }
}
