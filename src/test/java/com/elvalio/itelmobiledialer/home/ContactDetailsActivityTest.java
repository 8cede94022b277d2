/*
 * Covers two scenarios. The first logs in through TestAccount and registers a fake phone contacts
 * provider holding one contact, which it copies into the app's contact table. It then drives the
 * details screen's call, video and chat icons, the favourite menu, the ringtone picker and the
 * mute dialog, checking the broadcasts, the star in both stores and the per-number preference
 * keys. The second uses the ServiceHarness rule to log in and register with its test server. A
 * second SIP user sends a message, and the test blocks, unblocks and reports that number from the
 * screen, waiting on the server and BlockDatabase after each step. Both open the screen through
 * open, with the same two extras.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TestAccount;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.elvalio.itelmobiledialer.storage.ProfilePrefs;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * The contact details screen: its buttons ask DialerService for a call, a video call and the
 * chat; the star is written to the app's contacts and the phone's; the ringtone and the mute are
 * kept per number; block and report spam go to the operator's server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailsActivityTest {

    /**
     * Action of the local broadcasts the screen sends; the extra each one carries (startcall,
     * startvideocall or startims) says which request it is.
     */
    private static final String DIALER_REQUEST = "com.elvalio.itelmobiledialer.dialerguiintent";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void callsChatsStarsSetsATone_andMutesUntilATime() {
        // A contact saved on the phone, copied into the app's contacts as ContactManagerService
        // does, with the account's stores as the launcher opens them.
        Context context = TestAccount.logIn();
        DataHelper dataHelper = TestAccount.openDatabases(context);
        AccountPreferences.applyFirstLaunchDefaults(context);
        TestContactsProvider phone = TestContactsProvider.register();
        // addContact returns the lookup key the screen is opened with later.
        String lookup = phone.addContact("Aida", "0555 123 456", false);
        // Queries the fake provider's phone rows and loads them into the app's contact table.
        dataHelper.reloadContactTable(context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null));
        String number = "996555123456";
        final ArrayList<Intent> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                requests.add(intent);
            }
        }, new IntentFilter(DIALER_REQUEST));

        ActivityController<ContactDetailsActivity> controller = open(lookup, number);
        ContactDetailsActivity details = controller.get();
        assertEquals("Aida", ((TextView) details.findViewById(R.id.name)).getText().toString());

        details.findViewById(R.id.callIcon).performClick();
        details.findViewById(R.id.videoIcon).performClick();
        details.findViewById(R.id.chatIcon).performClick();
        // This one idle delivers the three broadcasts the clicks queued, in click order, so
        // indices 0, 1 and 2 match call, video and chat.
        idle();
        assertEquals(number, requests.get(0).getStringExtra("startcall"));
        assertEquals(number, requests.get(1).getStringExtra("startvideocall"));
        assertEquals(number, requests.get(2).getStringExtra("startims"));

        // The star is written when the screen is left.
        assertTrue(shadowOf(details).clickMenuItem(R.id.menuFavourite));
        // The star is checked both in the fake provider and in the is_favourite column of the
        // contacts table before the screen is resumed.
        controller.pause();
        assertTrue(phone.isStarred(lookup));
        Cursor favourite = dataHelper.readableDatabase.rawQuery(
                "SELECT is_favourite FROM contacts WHERE lookup_key = ?", new String[]{lookup});
        assertTrue(favourite.moveToFirst());
        assertEquals(1, favourite.getInt(0));
        favourite.close();
        // Resumed so the remaining steps run on an active screen.
        controller.resume();
        idle();

        // The tone, from the phone's ringtone picker.
        details.findViewById(R.id.customToneLayout).performClick();
        AlertDialog toneSource = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the tone-source list is the entry that starts the system ringtone picker.
        toneSource.getListView().performItemClick(null, 0, 0);
        idle();
        // The recorded request keeps its intent and request code. receiveResult feeds the chosen
        // URI back to the activity under that request code.
        Intent picker = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(details).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        // The preference key is the number followed by RINGTONE_URI, for example
        // 996555123456RINGTONE_URI.
        assertEquals(tone.toString(), AccountPreferences.getString(number + "RINGTONE_URI", null));

        // Muted for 8 hours: the switch (on = not muted) goes off.
        SwitchCompat notifications = details.findViewById(R.id.switchButton);
        assertTrue(notifications.isChecked());
        // Taken before the click, so a mute end computed during the click must be at least before
        // plus eight hours.
        long before = System.currentTimeMillis();
        notifications.performClick();
        Dialog mute = ShadowDialog.getLatestDialog();
        mute.findViewById(R.id.bMute8Hours).performClick();
        idle();
        // 8 * 60 * 60 * 1000 = 28,800,000 ms.
        long eightHours = 8L * 60 * 60 * 1000;
        assertTrue(ProfilePrefs.getLong(number + "RING_MUTE_STATUS") >= before + eightHours);
        // The ring and notification mute keys must hold the same instant.
        assertEquals(ProfilePrefs.getLong(number + "RING_MUTE_STATUS"), ProfilePrefs.getLong(number + "NOTIFICATION_MUTE_STATUS"));
        assertFalse(notifications.isChecked());
    }

    /**
     * Someone not in the contacts who wrote to the user: blocked and unblocked from the screen,
     * then reported as spam, which blocks the number again, clears the chat and goes back to the
     * dashboard.
     */
    @Test
    public void blocksAndReportsSpamThroughTheServer() throws Exception {
        String user = "996555000444";
        String other = "996555000555";
        app.logIn(user, "secret");
        app.startRegistered();
        // The second number gets an account on the test server before its SIP user registers.
        app.server.addUser(other, "other-secret");
        TestSipUser spammer = new TestSipUser(other, "other-secret", app.server.getSipPort());
        try {
            // 200 is the SIP success status, expected for both the registration and the message.
            assertEquals(200, spammer.register());
            assertEquals(200, spammer.sendMessage(user, "buy now"));
            // The screen is opened only after the message row exists.
            app.await("the message to be stored", () -> app.row("messages", "number = ?", other) != null);

            // A null lookup key opens the screen for a number that has no contact.
            ContactDetailsActivity details = open(null, other).get();
            TextView block = details.findViewById(R.id.blockContact);
            assertEquals("Block this contact", block.getText().toString());

            block.performClick();
            // Both the server and the local BlockDatabase must reflect the block before the label
            // is checked.
            app.await("the server to block the number", () -> app.server.isBlocked(user, other));
            app.await("the block table to have it", () -> BlockDatabase.isBlocked(other));
            assertEquals("Unblock this contact", block.getText().toString());

            block.performClick();
            app.await("the server to unblock the number", () -> !app.server.isBlocked(user, other));
            app.await("the block table to drop it", () -> !BlockDatabase.isBlocked(other));

            details.findViewById(R.id.spamReport).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            app.await("the server to block the spammer", () -> app.server.isBlocked(user, other));
            // The message row stored at the start must be gone once the report is handled.
            assertNull(app.row("messages", "number = ?", other));
            Intent dashboard = shadowOf(details).getNextStartedActivity();
            assertNotNull(dashboard);
            assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        } finally {
            // Closed in finally, so the second SIP user is released even when an assertion fails.
            spammer.close();
        }
    }

    /**
     * Opens the screen as CallHelper.showContactDetails does and lets its first lookup run.
     */
    private static ActivityController<ContactDetailsActivity> open(String lookupKey, String number) {
        // Both extras are put even when one of them is null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
                .putExtra("KEY_LOOKUP_KEY", lookupKey)
                .putExtra("KEY_NUMBER", number);
        ActivityController<ContactDetailsActivity> controller =
                Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup();
        // A single drain of the main looper; work that finishes later on other threads is not
        // waited for here.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
