/*
 * Drives the dial pad end to end under Robolectric. setUp resets the app's static session and
 * database singletons and loads two phone contacts. The test then opens the dashboard and builds a
 * fresh DialPadActivity from the intent the dashboard's button recorded. It taps four keys and
 * presses call. The contact list fills on a loader's thread, so awaitContacts alternates short
 * sleeps with draining the main looper until the adapter reaches the expected size. The call
 * request is caught by a local broadcast receiver that is registered before the call button is
 * pressed, so it cannot be missed.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.MatrixCursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ImsInitializer;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.AppContextHolder;
import com.elvalio.itelmobiledialer.xdatabase.XDatabaseManager;
import com.nurtelecom.salam.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The dial pad, opened by the dashboard's button: the keys typed narrow the contacts under the
 * pad to those matching the number, and the call button asks DialerService to call it.
 */
@RunWith(RobolectricTestRunner.class)
public class DialPadActivityTest {

    @Before
    public void setUp() {
        // The session and stores that log-in sets up before it opens the dashboard.
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.context = context;
        UserSession.setUsername("996555000999");
        UserSession.setPassword("secret");
        // Clearing both cached helpers makes the next getInstance and prepareForOperation open
        // databases for this test's application instead of reusing an earlier test's.
        DataHelper.instance = null;
        XDatabaseManager.databaseHelper = null;
        ImsInitializer.init(context);
        ProfilePrefs.init(context);
        XDatabaseManager.prepareForOperation(context);

        // Two contacts as ContactManagerService copies them from the phone.
        MatrixCursor phones = new MatrixCursor(new String[]{
                "_id", "contact_id", "data1", "starred", "lookup", "display_name", "photo_uri"});
        phones.addRow(new Object[]{1, "11", "0555 123 456", 0, "lookup-a", "Aida", null});
        phones.addRow(new Object[]{2, "12", "0700 111 222", 0, "lookup-b", "Bek", null});
        // Both contacts must be stored before the dial pad is built, since the first wait expects
        // exactly 2 of them listed.
        DataHelper.getInstance(context).reloadContactTable(phones);
    }

    @Test
    public void keysFilterTheContactsAndCallButtonDials() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        dashboard.findViewById(R.id.fabDialPad).performClick();
        // getNextStartedActivity returns and removes the intent the click recorded. Robolectric
        // does not start that activity itself, so the test builds it from this intent next.
        Intent dialPadIntent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(DialPadActivity.class.getName(), dialPadIntent.getComponent().getClassName());

        DialPadActivity dialPad = Robolectric.buildActivity(DialPadActivity.class, dialPadIntent).setup().get();
        awaitContacts(dialPad, 2);
        final ArrayList<String> calls = new ArrayList<>();
        // The receiver is registered on the LocalBroadcastManager of the dial pad's own context.
        // Nothing reaches it until the main looper runs.
        LocalBroadcastManager.getInstance(dialPad).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                calls.add(intent.getStringExtra("startcall"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // The four taps should build the number 1234. Of the two stored numbers, only the digits
        // 0555123456 contain 1234 (0700111222 do not), so one contact is left.
        for (int key : new int[]{R.id.key1, R.id.key2, R.id.key3, R.id.key4}) {
            dialPad.dialPadFragment.getView().findViewById(key).performClick();
        }
        awaitContacts(dialPad, 1);
        assertEquals("Aida", ((Contact) contacts(dialPad).getItem(0)).name);

        dialPad.dialPadFragment.getView().findViewById(R.id.bDialAction).performClick();
        // LocalBroadcastManager hands broadcasts to receivers through a main-thread handler, so
        // calls stays empty until the looper is drained.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals("1234", calls.get(0));
    }

    private static ListAdapter contacts(DialPadActivity dialPad) {
        return dialPad.contactsFragment.getListView().getAdapter();
    }

    /**
     * Runs the main thread, giving the loader's thread a moment each time, until count contacts
     * are listed.
     */
    private static void awaitContacts(DialPadActivity dialPad, int count) {
        // The loop waits at most 300 rounds of a 10 ms sleep, about three seconds. The final
        // assertion then reports the count actually listed.
        for (int i = 0; i < 300 && contacts(dialPad).getCount() != count; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, then carries on
                // waiting.
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, contacts(dialPad).getCount());
    }
}
