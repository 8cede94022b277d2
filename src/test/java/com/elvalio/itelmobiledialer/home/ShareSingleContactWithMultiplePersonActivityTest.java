/*
 * Shares one saved contact with two app users and checks that each receives it through the switch.
 * The test registers three provider contacts, logs in, and copies the provider's phone rows
 * straight into the app's contacts table. It then registers the app and two users with the switch
 * and opens ContactDetailsActivity for one contact. From there it clicks the share menu item,
 * builds the sharing activity from the intent that click started, adds two recipients, sends, and
 * waits for a MESSAGE request at each user. registered and appContact are the helpers that create
 * the users and read the recipients' rows.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import operatorserver.SipMessage;

/**
 * A saved contact shared from its details screen with two people who use the app: each gets the
 * contact as a message through the switch.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareSingleContactWithMultiplePersonActivityTest {

    private static final String USER = "996555000444";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void contactReachesEachChosenPersonAsAMessage() throws Exception {
        // Each addContact returns the lookup key that the app's table and the details screen use.
        TestContactsProvider phone = TestContactsProvider.register();
        String aida = phone.addContact("Aida", "0555 123 456", false);
        // The recipients' saved local numbers correspond to the full-form numbers registered
        // below, so the messages can only arrive if the app resolves the local form.
        String bakyt = phone.addContact("Bakyt", "0555 000 555", false);
        String cholpon = phone.addContact("Cholpon", "0555 000 666", false);
        app.logIn(USER, "secret");
        // the phone's contacts in the app's table, as ContactManagerService copies them
        DataHelper.getInstance(app.context).reloadContactTable(
                app.context.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null));
        // The app registers with the switch before the two recipients do.
        app.startRegistered();
        TestSipUser first = registered("996555000555");
        TestSipUser second = registered("996555000666");
        try {
            // KEY_NUMBER carries the full-form number, and it is this value, not the saved local
            // form, that appears in the message body.
            ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class,
                    new Intent(app.context, ContactDetailsActivity.class)
                            .putExtra("KEY_LOOKUP_KEY", aida).putExtra("KEY_NUMBER", "996555123456")).setup().get();
            // Drains the main looper so the details screen finishes loading before its menu is
            // used.
            shadowOf(Looper.getMainLooper()).idle();
            // clickMenuItem returns true only when the activity handled the item.
            assertTrue(shadowOf(details).clickMenuItem(R.id.menuShareContact));
            Intent share = shadowOf(details).getNextStartedActivity();

            ShareSingleContactWithMultiplePersonActivity sharing =
                    Robolectric.buildActivity(ShareSingleContactWithMultiplePersonActivity.class, share).setup().get();
            // the two people as the contact list reports the taps on their rows
            sharing.addContact(appContact(bakyt));
            sharing.addContact(appContact(cholpon));
            // Sends to every recipient added above.
            sharing.findViewById(R.id.ivSendContact).performClick();
            app.idle();

            for (TestSipUser person : new TestSipUser[]{first, second}) {
                // Each recipient must receive its own MESSAGE, whose body puts the contact's name
                // and number inside double braces after "contact:".
                SipMessage message = person.awaitRequest("MESSAGE");
                assertNotNull(message);
                assertEquals("contact:{{Aida,996555123456}}", message.getBody());
            }
        } finally {
            // Both users are closed even when an assertion fails.
            first.close();
            second.close();
        }
    }

    /** A user of the app, on the server and registered with the switch. */
    private TestSipUser registered(String number) throws Exception {
        // Both recipients share the same password; only their numbers differ.
        return app.registeredUser(number, "their-secret");
    }

    /** The app's contacts row of a saved contact, as the contact list reads it. */
    private Contact appContact(String lookup) {
        // Reads the app's own contacts row by lookup key. The assertion fails if the copy above
        // did not produce a row.
        Cursor cursor = DataHelper.getInstance(app.context).readableDatabase.rawQuery(
                "SELECT * FROM contacts WHERE lookup_key = ?", new String[]{lookup});
        assertTrue(cursor.moveToFirst());
        // Built from the cursor's current row as an app database contact, the same type the
        // contact list passes when a row is tapped.
        Contact contact = new Contact(Contact.ContactType.DATABASE_CONTACT_APP, cursor);
        cursor.close();
        return contact;
    }
}
