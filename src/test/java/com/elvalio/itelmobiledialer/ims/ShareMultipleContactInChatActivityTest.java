/*
 * Exercises the share-contacts screen three ways: opened for a 1:1 chat by KEY_PHONE_NUMBER, the
 * same with a quoted reply through QUOTE_MESSAGE_CALL_ID, and opened for a group by KEY_GROUP_ID.
 * Contacts are fed in through addContact, as the contact list would do on taps, and the
 * ivShareContact button sends them. The 1:1 tests read what the other user receives and download
 * each vCard, while the group test counts the rows stored in group_messages.
 */
package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.MediaGalleryActivityTest.OTHER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import com.elvalio.itelmobiledialer.model.Contact;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;
import com.nurtelecom.salam.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two contacts picked on the share-contacts screen of a chat reach the other user as two vCard
 * files (name and number), uploaded to the server and sent as file messages.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMultipleContactInChatActivityTest {

    /**
     * Matches a whole file-message body: group 1 is the file name to download (digits, a dash, the
     * contact's number, .vcf) and group 2 is that number. For example,
     * sendFILE:{{{17-996555123456.vcf}}} gives 17-996555123456.vcf and 996555123456.
     */
    private static final Pattern VCARD_MESSAGE = Pattern.compile("sendFILE:\\{\\{\\{(\\d+-(\\d+)\\.vcf)}}}");

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    @Test
    public void twoContactsReachTheChatAsVCards() throws Exception {
        try (TestSipUser other = MediaGalleryActivityTest.startWithOther(app)) {
            ShareMultipleContactInChatActivity screen = Robolectric.buildActivity(ShareMultipleContactInChatActivity.class,
                    new Intent(app.context, ShareMultipleContactInChatActivity.class).putExtra("KEY_PHONE_NUMBER", OTHER))
                    .setup().get();
            // as the contact list reports the taps on two rows
            screen.addContact(contact("Aida", "996555123456"));
            screen.addContact(contact("Bolot", "996555654321"));
            screen.findViewById(R.id.ivShareContact).performClick();

            // The two cards travel separately and asynchronously, so the test waits for exactly
            // two messages.
            app.await("both vCards at the other user", () -> MediaGalleryActivityTest.messages(other).size() == 2);
            for (String body : MediaGalleryActivityTest.messages(other)) {
                Matcher message = VCARD_MESSAGE.matcher(body);
                // Passing the body as the assertion message shows the unexpected text when the
                // format does not match.
                assertTrue(body, message.matches());
                // Fetches the uploaded file from the server as the other user and decodes it as
                // UTF-8.
                String card = new String(MediaGalleryActivityTest.downloadAsOther(message.group(1)), StandardCharsets.UTF_8);
                // The number in the file name tells which picked contact the card belongs to,
                // whatever order the two messages arrived in.
                String name = message.group(2).equals("996555123456") ? "Aida" : "Bolot";
                // The card must carry both the FN line with the contact's name and the TEL line
                // with the same number.
                assertTrue(card, card.contains("FN:" + name) && card.contains("TEL:" + message.group(2)));
            }
        }
    }

    @Test
    public void aContactSharedAsAQuotedReplyReachesTheChat() throws Exception {
        try (TestSipUser other = MediaGalleryActivityTest.startWithOther(app)) {
            // This class seeds no message with the quoted call id, so the test shows only that a
            // quoted share still goes out.
            share(new Intent().putExtra("KEY_PHONE_NUMBER", OTHER).putExtra("QUOTE_MESSAGE_CALL_ID", "their-hello"),
                    contact("Aida", "996555123456"));
            app.await("the vCard at the other user", () -> MediaGalleryActivityTest.messages(other).size() == 1);
            // The body only has to name a file ending in the shared number and .vcf.
            assertTrue(MediaGalleryActivityTest.messages(other).get(0).contains("996555123456.vcf"));
        }
    }

    @Test
    public void contactsSharedInAGroupAreStoredInIt() throws Exception {
        // Logs in as USER, the member named first in the group created below.
        app.logIn(MediaGalleryActivityTest.USER, "secret");
        String group = "9965550004441700000000000";
        // The members string joins USER and OTHER with a semicolon.
        DataHelper.getInstance(app.context).createGroup(group, group, "Team", MediaGalleryActivityTest.USER + ";" + OTHER,
                MediaGalleryActivityTest.USER, 1, "1", 0);
        // two cards, then two more as a quoted reply
        share(new Intent().putExtra("KEY_GROUP_ID", group), contact("Aida", "996555123456"), contact("Bolot", "996555654321"));
        share(new Intent().putExtra("KEY_GROUP_ID", group).putExtra("QUOTE_MESSAGE_CALL_ID", "their-hello"),
                contact("Aida", "996555123456"), contact("Bolot", "996555654321"));

        // Counts this group's rows with an empty number, together with their distinct callerid
        // values. Four rows with four different ids show each card was stored once, the quoted
        // share included, and no id was reused.
        Cursor rows = DataHelper.getInstance(app.context).writableDatabase.rawQuery(
                "SELECT count(*), count(DISTINCT callerid) FROM group_messages WHERE groupid = ? AND number = ''", new String[]{group});
        rows.moveToFirst();
        assertEquals(4, rows.getInt(0));
        assertEquals(4, rows.getInt(1));
        rows.close();
    }

    /** The share-contacts screen opened as extras say, the contacts picked and shared. */
    private void share(Intent extras, Contact... contacts) {
        // setClass turns the bare extras intent into one aimed at the screen.
        ShareMultipleContactInChatActivity screen = Robolectric.buildActivity(ShareMultipleContactInChatActivity.class,
                extras.setClass(app.context, ShareMultipleContactInChatActivity.class)).setup().get();
        // as the contact list reports the taps on the rows
        for (Contact contact : contacts) {
            screen.addContact(contact);
        }
        screen.findViewById(R.id.ivShareContact).performClick();
        // idle lets the queued sends and database writes finish before the caller checks the
        // outcome.
        app.idle();
    }

    private static Contact contact(String name, String number) {
        // The number goes to the constructor and the name is set afterwards; together they become
        // the card's TEL and FN lines.
        Contact contact = new Contact(number);
        contact.name = name;
        return contact;
    }
}
