package com.elvalio.itelmobiledialer.ims;

import static com.elvalio.itelmobiledialer.ims.MediaGalleryActivityTest.OTHER;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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

            app.await("both vCards at the other user", () -> MediaGalleryActivityTest.messages(other).size() == 2);
            for (String body : MediaGalleryActivityTest.messages(other)) {
                Matcher message = VCARD_MESSAGE.matcher(body);
                assertTrue(body, message.matches());
                String card = new String(MediaGalleryActivityTest.downloadAsOther(message.group(1)), StandardCharsets.UTF_8);
                String name = message.group(2).equals("996555123456") ? "Aida" : "Bolot";
                assertTrue(card, card.contains("FN:" + name) && card.contains("TEL:" + message.group(2)));
            }
        }
    }

    private static Contact contact(String name, String number) {
        Contact contact = new Contact(number);
        contact.name = name;
        return contact;
    }
}
