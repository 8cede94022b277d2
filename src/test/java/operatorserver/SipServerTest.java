package operatorserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.elvalio.itelmobiledialer.signalling.TestSipUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Users register with the switch using the passwords of their accounts, and a MESSAGE goes to
 * the registered user it is addressed to.
 */
public class SipServerTest {

    private static final String ALICE = "996555000111";
    private static final String BOB = "996555000222";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OperatorServer server;

    @Before
    public void setUp() throws Exception {
        server = new OperatorServer(0, 0, 0, temp.newFolder("server"));
        server.addUser(ALICE, "alice-secret");
        server.addUser(BOB, "bob-secret");
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registeredUserReceivesMessage() throws Exception {
        try (TestSipUser intruder = new TestSipUser(BOB, "guess", server.getSipPort());
                TestSipUser alice = new TestSipUser(ALICE, "alice-secret", server.getSipPort());
                TestSipUser bob = new TestSipUser(BOB, "bob-secret", server.getSipPort())) {
            assertEquals(403, intruder.register());
            assertEquals(200, alice.register());
            assertEquals(200, bob.register());

            assertEquals(200, alice.sendMessage(BOB, "Salam, Bob"));

            SipMessage message = bob.awaitRequest("MESSAGE");
            assertNotNull(message);
            assertEquals("Salam, Bob", message.getBody());
            assertEquals(ALICE, SipMessage.userOf(message.getHeader("From")));
            assertEquals(0, intruder.getReceived().size());
        }
    }
}
