package com.elvalio.itelmobiledialer.e2eencryption;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.ServiceHarness;
import com.elvalio.itelmobiledialer.service.contact.TestContactsProvider;
import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * An encrypted message from another user makes the app fetch that user's keys from the operator
 * server (request 110, nonce then signed request), and the message opens with them.
 */
@RunWith(RobolectricTestRunner.class)
public class End2EndEncryptionTest {

    private static final String USER = "996555000911";
    private static final String OTHER = "996555000922";

    @Rule
    public final ServiceHarness app = new ServiceHarness();

    private TestSipUser other;

    @Before
    public void setUp() throws Exception {
        // the other user is one of the device's contacts, as the people one chats with are
        TestContactsProvider.register().addContact("Other", OTHER, false);
        app.logIn(USER, "secret");
        app.startRegistered();
        other = app.registeredUser(OTHER, "other-secret");
    }

    @After
    public void tearDown() {
        other.close();
    }

    @Test
    public void messageFromAUserWhoseKeysWereFetchedIsDecrypted() throws Exception {
        String sealed = seal("meet at noon", app.server.buddyPublicKey(OTHER), app.server.buddySeed(OTHER));
        assertEquals(200, other.sendMessage(USER, sealed, "X-Encrypted: 1"));

        app.await("the sender's keys", () -> DataHelper.getInstance(app.context).hasBuddyKeys(OTHER));
        EncryptionKeys keys = DataHelper.getInstance(app.context).getBuddyKeys(OTHER);
        ContentValues message = app.row("messages", "number = ?", OTHER);
        byte[] plain = End2EndEncryption.decrypt(message.getAsString("messagecontent").getBytes(StandardCharsets.UTF_8),
                keys.buddyPublicKey, keys.buddySeed);
        assertEquals("meet at noon", new String(plain, StandardCharsets.UTF_8));
    }

    /** text in a NaCl secretbox (authenticator, then cipher text) under key and nonce, as Base64. */
    private static String seal(String text, String key, String nonce) {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        XSalsa20Engine stream = new XSalsa20Engine();
        stream.init(true, new ParametersWithIV(new KeyParameter(Base64.getDecoder().decode(key)),
                Base64.getDecoder().decode(nonce)));
        byte[] macKey = new byte[32];
        stream.processBytes(macKey, 0, 32, macKey, 0);
        byte[] box = new byte[16 + plain.length];
        stream.processBytes(plain, 0, plain.length, box, 16);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(macKey));
        mac.update(box, 16, plain.length);
        mac.doFinal(box, 0);
        return Base64.getEncoder().encodeToString(box);
    }
}
