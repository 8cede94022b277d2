/*
 * Two Robolectric scenarios drive the block-list screens end to end through ServiceHarness, which
 * supplies the context, the logged-in user, the running service and a server whose block list can
 * be checked. The first blocks a number by broadcast and reads it back from
 * BlockedContactActivity's list. It then adds two device contacts through
 * AddToBlockContactActivity and waits for both the server and the list to catch up. The second
 * fills the picker with seventeen contacts and touches one letter of its index strip. Both copy
 * the phone's contacts into the app's contacts table before any screen opens, because appContact
 * and the picker read that table, not the provider.
 */
package com.elvalio.itelmobiledialer.home.blocklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.processor.blocklist.BlockListManager.ContactBlockBroadcasts;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.xdatabase.BlockDatabase;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The block list screen lists the blocked numbers, and the contacts added from it are blocked on
 * the operator's server and then listed; the picker's index strip jumps to a letter.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockedContactActivityTest {

    private static final String USER = "996555000888";
    private static final String BLOCKED = "996700000001";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void listsTheBlockedNumbersAndBlocksTheContactsAddedThroughTheServer() {
        TestContactsProvider phone = TestContactsProvider.register();
        // The contacts are saved in local form, but the server is later asked about 996555123456
        // and 996555654321, so the saved 0555 123 456 must reach it with the leading 0 replaced by
        // 996.
        String aida = phone.addContact("Aida", "0555 123 456", false);
        String bakyt = phone.addContact("Bakyt", "0555 654 321", false);
        app.logIn(USER, "secret");
        // the phone's contacts in the app's table, as ContactManagerService copies them
        DataHelper.getInstance(app.context).reloadContactTable(
                app.context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null));
        app.startService();
        // The broadcast only starts the block, so BlockDatabase is polled until the number is
        // stored; the screen opened next has to find it there.
        ContactBlockBroadcasts.sendBlockBroadcast(app.context, BLOCKED);
        app.await("the number to be blocked", () -> BlockDatabase.isBlocked(BLOCKED));

        BlockedContactActivity blockList = Robolectric.buildActivity(BlockedContactActivity.class).setup().get();
        ListView list = blockList.findViewById(R.id.lvBlockedContacts);
        app.await("the blocked number to be listed", () -> list.getAdapter().getCount() == 1);
        // Each adapter item is a cursor row, and column 1 holds the blocked number.
        assertEquals(BLOCKED, ((Cursor) list.getAdapter().getItem(0)).getString(1));

        // clickMenuItem returns false when the menu has no such item, so this assertion also
        // proves the add entry is present.
        assertTrue(shadowOf(blockList).clickMenuItem(R.id.menuAddBlockedContact));
        Intent add = shadowOf(blockList).getNextStartedActivity();
        // The picker is built from the very intent the block list started, so whatever extras that
        // intent carries reach it.
        AddToBlockContactActivity adding = Robolectric.buildActivity(AddToBlockContactActivity.class, add).setup().get();
        // the contact as the contact list reports the tap on its row
        adding.addContact(appContact(aida));
        adding.addContact(appContact(bakyt));
        // The floating button only asks for confirmation; the dialog's positive button is what
        // sends both contacts on.
        adding.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        app.await("the server to block both contacts", () -> app.server.isBlocked(USER, "996555123456")
                && app.server.isBlocked(USER, "996555654321"));
        // Three rows: the broadcast number plus the two contacts, once the open screen's list has
        // been refreshed.
        app.await("all three to be listed", () -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void pickersIndexStripJumpsToTheLetterTouched() {
        TestContactsProvider phone = TestContactsProvider.register();
        String[] names = {"Aida", "Asel", "Bakyt", "Chyngyz", "Daniyar", "Elmira", "Farida", "Gulnara", "Kanat", "Kubat",
                "Nurlan", "Omurbek", "Ruslan", "Saltanat", "Talant", "Ulan", "Zarina"};
        for (int i = 0; i < names.length; i++) {
            // The numbers run from 0555 100 100 for Aida to 0555 100 116 for Zarina, so no two
            // contacts share a number; the array is alphabetical, so each name's index is also its
            // list position.
            phone.addContact(names[i], "0555 100 " + (100 + i), false);
        }
        app.logIn(USER, "secret");
        DataHelper.getInstance(app.context).reloadContactTable(
                app.context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null));

        ActivityController<AddToBlockContactActivity> picker = Robolectric.buildActivity(AddToBlockContactActivity.class).setup();
        ListView contacts = picker.get().findViewById(R.id.lvContacts);
        app.await("the contacts", () -> contacts.getCount() == names.length);
        // A touch in the middle of the strip's G: Gulnara is the eighth contact.
        ListView strip = picker.get().findViewById(R.id.indexFragmentHolder).findViewById(R.id.lvIndex);
        // Child 'G' - 'A' = 6 is the strip's seventh row, which holds only if the strip starts at
        // A with one row per letter.
        View g = strip.getChildAt('G' - 'A');
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is dispatched, at the centre of the G row, so the strip must jump on
        // the down event alone.
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, g.getWidth() / 2f, g.getTop() + g.getHeight() / 2f, 0));
        app.idle();

        // Position 7 is Gulnara, the first name starting with G (Aida 0, Asel 1, Bakyt 2, Chyngyz
        // 3, Daniyar 4, Elmira 5, Farida 6).
        assertEquals(7, contacts.getFirstVisiblePosition());
        // The controller is taken down here because this test, unlike the first, kept it.
        picker.pause().stop().destroy();
    }

    /** The app's contacts row of a saved contact, as the contact list reads it. */
    private Contact appContact(String lookup) {
        // The row is looked up by lookup_key, the value addContact returned for the saved contact.
        Cursor cursor = DataHelper.getInstance(app.context).readableDatabase.rawQuery(
                "SELECT * FROM contacts WHERE lookup_key = ?", new String[]{lookup});
        assertTrue(cursor.moveToFirst());
        // The Contact is built before the cursor closes, since it is made from the cursor's
        // current row.
        Contact contact = new Contact(Contact.ContactType.DATABASE_CONTACT_APP, cursor);
        cursor.close();
        return contact;
    }
}
