// Stand-in for the operator's servers that the app talks to: the HTTP API (HttpApi: file
// transfer and profile handler), the SIP switch (SipServer: registrar and relay) and the UDP side
// channel of TLV frames (TlvServer: sign-up, directory, block list, SMS, switch query,
// end-to-end keys, profile privacy). It runs on loopback only, in-process for tests or from main.
package operatorserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operator's servers on 127.0.0.1, sharing one set of accounts (user name and password)
 * that every part checks the app's credentials against; sign-up over TLV adds to it.
 */
public final class OperatorServer {

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final HttpApi http;
    private final SipServer sip;
    private final TlvServer tlv;

    /**
     * The SIP switch on UDP sipPort, the TLV service on UDP tlvPort and the HTTP API on httpPort
     * (0 picks a free port), keeping the files it is given under folder. Nothing answers until
     * start().
     */
    public OperatorServer(int sipPort, int tlvPort, int httpPort, File folder) throws IOException {
        http = new HttpApi(httpPort, folder, users);
        sip = new SipServer(sipPort, users);
        tlv = new TlvServer(tlvPort, users, this::getSipPort);
    }

    public void start() {
        http.start();
        sip.start();
        tlv.start();
    }

    public void stop() {
        http.stop();
        sip.stop();
        tlv.stop();
    }

    /** Lets user sign requests with password from now on. */
    public void addUser(String user, String password) {
        users.put(user, password);
    }

    /** Makes the web API offer user an offer of type (1 or 2; 0 for none) on profile set-up. */
    public void setOfferType(String user, int type) {
        http.setOfferType(user, type);
    }

    /** Makes the web API quote rate (per minute, e.g. "0.15") for calls to dialingCode (e.g. "996"). */
    public void setRate(String dialingCode, String rate) {
        http.setRate(dialingCode, rate);
    }

    /** Adds a person that directory searches can find. */
    public void addDirectoryEntry(String number, String name, String designation, String office) {
        tlv.addDirectoryEntry(number, name, designation, office);
    }

    /**
     * Loads the call rates and directory entries of rates-and-directory.txt (beside this class on
     * the class path): lines "rate;code;rate" and "person;number;name;designation;office".
     */
    public void loadRatesAndDirectory() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OperatorServer.class.getResourceAsStream("rates-and-directory.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.split(";");
                if (fields[0].equals("rate")) {
                    setRate(fields[1], fields[2]);
                } else if (fields[0].equals("person")) {
                    addDirectoryEntry(fields[1], fields[2], fields[3], fields[4]);
                }
            }
        }
    }

    /** The last sign-up code sent to number (by SMS or voice call), or null when none was. */
    public String lastCodeSentTo(String number) {
        return tlv.lastCodeSentTo(number);
    }

    /** True while the switch holds an unexpired registration of user. */
    public boolean isRegistered(String user) {
        return sip.isRegistered(user);
    }

    /** The push token the app of user sent with its registration, or null when none did. */
    public String pushToken(String user) {
        return sip.pushTokenOf(user);
    }

    /** Puts number on user's block list on the server, as a block request from another phone would. */
    public void block(String user, String number) {
        tlv.block(user, number);
    }

    /** Packet seq of the replies of type (34 search, 40 block list) that send all packets is lost. */
    public void losePacket(int type, int seq) {
        tlv.losePacket(type, seq);
    }

    /** True when user's block list on the server holds number (blocked by the app's requests). */
    public boolean isBlocked(String user, String number) {
        return tlv.isBlocked(user, number);
    }

    /**
     * user's end-to-end public key (Base64), as the app fetches it with request 110; made on first
     * use. user's messages are sealed (NaCl secretbox) with it as key and buddySeed(user) as nonce.
     */
    public String buddyPublicKey(String user) {
        return tlv.userKeys(user).publicKey;
    }

    /** user's end-to-end seed (Base64), the nonce its messages are sealed with; see buddyPublicKey. */
    public String buddySeed(String user) {
        return tlv.userKeys(user).seed;
    }

    /**
     * groupId's end-to-end private key (Base64), made on first use as the app fetches it with
     * request 110; the group's messages are sealed with it as key and groupSeed(groupId) as nonce.
     */
    public String groupPrivateKey(String groupId) {
        return tlv.groupKeys(groupId).privateKey;
    }

    /** groupId's end-to-end seed (Base64), the nonce its messages are sealed with; see groupPrivateKey. */
    public String groupSeed(String groupId) {
        return tlv.groupKeys(groupId).seed;
    }

    /**
     * Who the app set user's profile picture to be shown to: "-1" for everyone, the phone ids of
     * the chosen people, none for nobody; null when it never set it.
     */
    public Set<String> profilePicturePrivacy(String user) {
        return tlv.privacyOf(user, 0xA6);
    }

    /** Who the app set user's status to be shown to, as profilePicturePrivacy. */
    public Set<String> statusPrivacy(String user) {
        return tlv.privacyOf(user, 0xA5);
    }

    /** The UDP port of the SIP switch on 127.0.0.1 (StunInfo's SWITCH_IP and SWITCH_PORT). */
    public int getSipPort() {
        return sip.getPort();
    }

    /** The UDP port of the TLV service (sign-up and operator server). */
    public int getTlvPort() {
        return tlv.getPort();
    }

    /** The port the HTTP API listens on; its URLs are http://127.0.0.1:port/&lt;anything&gt;/... */
    public int getHttpPort() {
        return http.getPort();
    }

    /**
     * Usage: OperatorServer sipPort tlvPort httpPort [folder] [user:password ...]. Without a
     * folder the files go to a new temporary one. The call rates and directory come from
     * rates-and-directory.txt. Runs until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: OperatorServer sipPort tlvPort httpPort [folder] [user:password ...]");
            System.exit(2);
        }
        File folder = args.length > 3 ? new File(args[3]) : Files.createTempDirectory("operatorserver").toFile();
        OperatorServer server = new OperatorServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), folder);
        for (int i = 4; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            server.addUser(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        server.loadRatesAndDirectory();
        server.start();
        System.out.println("SIP switch on udp 127.0.0.1:" + server.getSipPort());
        System.out.println("TLV service on udp 127.0.0.1:" + server.getTlvPort());
        System.out.println("HTTP API on http://127.0.0.1:" + server.getHttpPort() + "/app, files in " + folder);
    }
}
