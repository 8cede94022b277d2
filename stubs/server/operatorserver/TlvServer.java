// Stand-in for the operator's UDP side channel of type-length-value frames, the part the app's
// processor classes and signalling.SIPProvider talk to: sign-up with a code sent by SMS or read
// out by a voice call, and directory search (processor.SignupManager), blocking and the block
// list (processor.blocklist.BlockListManager), SMS through the operator (processor.SmsHandler),
// the switch query (SIPProvider), end-to-end keys (e2eencryption.E2EMessenger and
// KeyResponseHandler) and profile privacy (account.privacy). Requests and replies are the ones
// those classes build and parse.
package operatorserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;

/**
 * The TLV service on a UDP socket on 127.0.0.1. A frame is a 2-byte type, a 2-byte length and
 * attributes (2-byte type, 2-byte length, value), all big-endian. Requests are read up to the end
 * of the datagram, whatever their length field says. Replies to the processor classes give the
 * length of the whole frame, header included, as their parsers take it for the end offset; the
 * switch reply gives the length after the header; SMS replies have no length field.
 * <ul>
 * <li>1 sign-up (attr 1 number, 9 key): prints "SMS to number: code" and replies 5 with 3 status
 * 1, 1 number, 5 nonce; without a number, 4 with 3 status 0 and 25 error text.</li>
 * <li>2 code by voice call (attr 1): prints "Call to number: code" for the pending code, replies 6
 * with 3 status (0 when no sign-up is pending).</li>
 * <li>3 code check (attrs 1, 5 nonce, 6 MD5 hex of nonce + key + code): right, creates the
 * account with a new password and replies 5 with 1 number and 8 the password encoded as
 * SignupManager decodes it; wrong, 5 with 3 status 0 and 25 error text.</li>
 * <li>33 directory search (attr 20 query) -> 34 packets with 23 packet count, 24 sequence and per
 * entry 21 designation, 22 office, 1 number, 20 name; 35 (20 query, 33 sequence)
 * -> 36 with 33 sequence and that packet's entries. No match: one 34 with count 0.</li>
 * <li>37 block / 43 unblock, 39 block list: a request with only attr 1 (user) gets a 5 nonce (39:
 * also 23 packet count) in reply 38 / 44 / 40; a request with 5 nonce and 2 MD5 hex of nonce +
 * user + password is carried out. 37/43 (attr 32 number) -> 38/44 with 3 status 1 (0 when the
 * digest is wrong); 39 -> 40 packets with 24 sequence and one 32 per blocked number; 39 with 33
 * sequence -> 42 with that packet. A block-list request with a wrong digest gets
 * no reply.</li>
 * <li>0x0101 SMS (0x105 user, 0x10A password when sent, 0x102 destination, 0x103 text, 0x107
 * request id; the app sends each three times, only the first is answered): prints "SMS from user
 * to destination: text", replies 0x0102 (0x102, 0x107), 0x0104 (0x107, 0x41a query id) and, a
 * moment later, 0x0105 (0x41a, 0x41b "1" delivered); unknown user or wrong password: 0x0103
 * (0x102, 0x107, 0x457 reason).</li>
 * <li>0x0201 switch query -> 0x0202 with 0x0203 SIP host and 0x0204 SIP port (2 bytes).</li>
 * <li>110 end-to-end keys of a user (attr 160) or a group (attr 63): without a nonce, 111 with 5
 * nonce and the 160 / 63 asked for; signed (5, 2 as for the block list), 111 with 160 user, 161
 * public key and 162 seed, or 63 group, 161, 162 and 164 the group's private key. A wrong digest
 * gets no reply. The keys are made on first use and kept: Base64 of 32 random bytes (keys) and
 * 24 (seed). A user's messages are sealed as End2EndEncryption.decrypt opens them: NaCl secretbox
 * with the public key as key and the seed as nonce; a group's with its private key and seed.</li>
 * <li>112 privacy of the profile picture (attr 0xA6) or status (0xA5): with only attr 1, 113 with
 * 5 nonce; signed, the value [0, show] and the phone ids (0xA0, repeated; "-1" for all) it is shown
 * to are recorded and 113 with 3 status 1 (0 for a wrong digest) replies. The ids of the packets
 * sent with one nonce add up (the app sends 50 a packet).</li>
 * </ul>
 */
final class TlvServer {

    /** Largest reply frame; directory and block-list replies are split into packets below it. */
    private static final int MAX_FRAME = 1000;
    private static final long DELIVERY_DELAY_MS = 300;

    private final DatagramSocket socket;
    private final Map<String, String> users;
    private final IntSupplier sipPort;
    private final SecureRandom random = new SecureRandom();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, PendingSignup> pending = new ConcurrentHashMap<>();
    private final Map<String, String> codesSent = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final List<DirectoryEntry> directory = new CopyOnWriteArrayList<>();
    private final Map<String, Set<String>> blockLists = new ConcurrentHashMap<>();
    private final Set<String> smsSeen = ConcurrentHashMap.newKeySet();
    private final AtomicLong queryIds = new AtomicLong();
    private final Map<String, E2eKeys> userKeys = new ConcurrentHashMap<>();
    private final Map<String, E2eKeys> groupKeys = new ConcurrentHashMap<>();
    private final Map<String, Privacy> privacy = new ConcurrentHashMap<>();
    private final Set<String> lostPackets = ConcurrentHashMap.newKeySet();
    private Thread receiver;

    /** A sign-up waiting for its code: the code, the nonce given with it and the app's key. */
    private static final class PendingSignup {
        final String code;
        final String nonce;
        final String key;

        PendingSignup(String code, String nonce, String key) {
            this.code = code;
            this.nonce = nonce;
            this.key = key;
        }
    }

    private static final class DirectoryEntry {
        final String number;
        final String name;
        final String designation;
        final String office;

        DirectoryEntry(String number, String name, String designation, String office) {
            this.number = number;
            this.name = name;
            this.designation = designation == null ? "" : designation;
            this.office = office == null ? "" : office;
        }
    }

    /** The end-to-end keys of a user or a group, Base64; privateKey is null for a user. */
    static final class E2eKeys {
        final String publicKey;
        final String seed;
        final String privateKey;

        E2eKeys(String publicKey, String seed, String privateKey) {
            this.publicKey = publicKey;
            this.seed = seed;
            this.privateKey = privateKey;
        }
    }

    /** Who a user's picture or status is shown to, and the nonce of the change that set it. */
    private static final class Privacy {
        final String nonce;
        final Set<String> shownTo = new TreeSet<>();

        Privacy(String nonce) {
            this.nonce = nonce;
        }
    }

    /**
     * Binds port (0 picks a free one) on 127.0.0.1. Accounts go into and come from users; the
     * switch reply names the SIP port sipPort gives at the time.
     */
    TlvServer(int port, Map<String, String> users, IntSupplier sipPort) throws SocketException {
        this.users = users;
        this.sipPort = sipPort;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    void start() {
        receiver = new Thread(this::receive, "tlv-server");
        receiver.setDaemon(true);
        receiver.start();
    }

    void stop() {
        socket.close();
        timer.shutdownNow();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    /** The last code sent by SMS or read out by call to number, or null. */
    String lastCodeSentTo(String number) {
        return codesSent.get(stripPlus(number));
    }

    void addDirectoryEntry(String number, String name, String designation, String office) {
        directory.add(new DirectoryEntry(number, name, designation, office));
    }

    private void receive() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                handle(buffer, packet.getLength(), packet.getSocketAddress());
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(byte[] data, int length, SocketAddress from) throws IOException {
        if (length < 4) {
            return;
        }
        Map<Integer, byte[]> attrs = new HashMap<>();
        int pos = 4;
        while (pos + 4 <= length) {
            int type = u16(data, pos);
            int len = u16(data, pos + 2);
            pos += 4;
            if (pos + len > length) {
                break;
            }
            attrs.putIfAbsent(type, Arrays.copyOfRange(data, pos, pos + len));
            pos += len;
        }
        switch (u16(data, 0)) {
            case 1:
                signUp(attrs, from);
                break;
            case 2:
                codeByCall(attrs, from);
                break;
            case 3:
                checkCode(attrs, from);
                break;
            case 33:
                search(attrs, from);
                break;
            case 35:
                searchPacket(attrs, from);
                break;
            case 37:
                changeBlock(attrs, from, true);
                break;
            case 43:
                changeBlock(attrs, from, false);
                break;
            case 39:
                blockList(attrs, from);
                break;
            case 0x0101:
                sms(attrs, from);
                break;
            case 0x0201:
                switchInfo(from);
                break;
            case 110:
                keys(attrs, from);
                break;
            case 112:
                setPrivacy(attrs, all(data, length, 0xA0), from);
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ sign-up

    private void signUp(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        String number = stripPlus(text(attrs.get(1)));
        if (number.isEmpty()) {
            send(frame(4, new Attrs().addShort(3, 0).add(25, "No phone number given")), from);
            return;
        }
        PendingSignup signup = new PendingSignup(randomText("0123456789", 6), newNonce(), text(attrs.get(9)));
        pending.put(number, signup);
        announceCode("SMS", number, signup.code);
        send(frame(5, new Attrs().addShort(3, 1).add(1, number).add(5, signup.nonce)), from);
    }

    private void codeByCall(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        String number = stripPlus(text(attrs.get(1)));
        PendingSignup signup = pending.get(number);
        if (signup != null) {
            announceCode("Call", number, signup.code);
        }
        send(frame(6, new Attrs().addShort(3, signup != null ? 1 : 0)), from);
    }

    private void announceCode(String way, String number, String code) {
        codesSent.put(number, code);
        System.out.println(way + " to " + number + ": " + code);
    }

    private void checkCode(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        String number = stripPlus(text(attrs.get(1)));
        String nonce = text(attrs.get(5));
        PendingSignup signup = pending.get(number);
        if (signup == null || !signup.nonce.equals(nonce)
                || !md5Hex(nonce + signup.key + signup.code).equals(text(attrs.get(6)))) {
            send(frame(5, new Attrs().addShort(3, 0).add(25, "Invalid code")), from);
            return;
        }
        pending.remove(number);
        String password = randomText("abcdefghijkmnpqrstuvwxyz23456789", 8);
        users.put(number, password);
        send(frame(5, new Attrs().add(1, number).add(8, encodePassword(password, nonce, number))), from);
    }

    /**
     * The password as SignupManager.decryptAndSavePin gets it back: it XORs byte i with byte i of
     * the nonce and then with byte i of its number buffer (the number of attribute 1, then zeros).
     * The password is shorter than the nonce, so every index stays inside the nonce.
     */
    private static byte[] encodePassword(String password, String nonce, String number) {
        byte[] plain = password.getBytes(StandardCharsets.UTF_8);
        byte[] key = nonce.getBytes(StandardCharsets.UTF_8);
        byte[] phone = number.getBytes(StandardCharsets.UTF_8);
        byte[] encoded = new byte[plain.length];
        for (int i = 0; i < plain.length; i++) {
            encoded[i] = (byte) (plain[i] ^ key[i] ^ (i < phone.length ? phone[i] : 0));
        }
        return encoded;
    }

    // ------------------------------------------------------------------ directory search

    private void search(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        List<byte[]> packets = searchPackets(text(attrs.get(20)));
        if (packets.isEmpty()) {
            send(frame(34, new Attrs().addShort(23, 0)), from);
            return;
        }
        for (int seq = 1; seq <= packets.size(); seq++) {
            if (lostPackets.contains(34 + "/" + seq)) {
                continue;
            }
            send(frame(34, new Attrs().addShort(23, packets.size()).addShort(24, seq).add(packets.get(seq - 1))), from);
        }
    }

    private void searchPacket(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        List<byte[]> packets = searchPackets(text(attrs.get(20)));
        int seq = sequence(attrs.get(33));
        if (seq >= 1 && seq <= packets.size()) {
            send(frame(36, new Attrs().addShort(33, seq).add(packets.get(seq - 1))), from);
        }
    }

    /**
     * The entries whose name or number contains query (all for an empty query), in the order they
     * were added, split into packets. Designation and office come first in an entry: the app
     * completes an entry as soon as it has both number and name.
     */
    private List<byte[]> searchPackets(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        List<byte[]> entries = new ArrayList<>();
        for (DirectoryEntry entry : directory) {
            if (entry.name.toLowerCase(Locale.ROOT).contains(needle) || entry.number.contains(needle)) {
                entries.add(new Attrs().add(21, entry.designation).add(22, entry.office)
                        .add(1, entry.number).add(20, entry.name).bytes());
            }
        }
        return pack(entries, 16);
    }

    // ------------------------------------------------------------------ block list

    private void changeBlock(Map<Integer, byte[]> attrs, SocketAddress from, boolean block) throws IOException {
        int replyType = block ? 38 : 44;
        if (!attrs.containsKey(5)) {
            send(frame(replyType, new Attrs().add(5, newNonce())), from);
            return;
        }
        String user = text(attrs.get(1));
        boolean done = isSigned(user, attrs) && attrs.containsKey(32);
        if (done) {
            Set<String> list = blockListOf(user);
            synchronized (list) {
                if (block) {
                    list.add(text(attrs.get(32)));
                } else {
                    list.remove(text(attrs.get(32)));
                }
            }
        }
        send(frame(replyType, new Attrs().addShort(3, done ? 1 : 0)), from);
    }

    private void blockList(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        String user = text(attrs.get(1));
        if (!attrs.containsKey(5)) {
            send(frame(40, new Attrs().add(5, newNonce()).addShort(23, blockListPackets(user).size())), from);
            return;
        }
        if (!isSigned(user, attrs)) {
            return;
        }
        List<byte[]> packets = blockListPackets(user);
        if (attrs.containsKey(33)) {
            int seq = sequence(attrs.get(33));
            if (seq >= 1 && seq <= packets.size()) {
                send(frame(42, new Attrs().addShort(24, seq).add(packets.get(seq - 1))), from);
            }
            return;
        }
        for (int seq = 1; seq <= packets.size(); seq++) {
            if (lostPackets.contains(40 + "/" + seq)) {
                continue;
            }
            send(frame(40, new Attrs().addShort(24, seq).add(packets.get(seq - 1))), from);
        }
    }

    /** The user's blocked numbers in packets; an empty list is one empty packet. */
    private List<byte[]> blockListPackets(String user) {
        Set<String> list = blockListOf(user);
        List<byte[]> numbers = new ArrayList<>();
        synchronized (list) {
            for (String number : list) {
                numbers.add(new Attrs().add(32, number).bytes());
            }
        }
        List<byte[]> packets = pack(numbers, 10);
        if (packets.isEmpty()) {
            packets.add(new byte[0]);
        }
        return packets;
    }

    /**
     * From now on packet seq of every reply of type (34 search, 40 block list) that sends them all
     * is lost on the way, as on a bad network; the app gets it only by asking for it alone.
     */
    void losePacket(int type, int seq) {
        lostPackets.add(type + "/" + seq);
    }

    void block(String user, String number) {
        Set<String> list = blockListOf(user);
        synchronized (list) {
            list.add(number);
        }
    }

    /** True when user's block list holds number. */
    boolean isBlocked(String user, String number) {
        Set<String> list = blockListOf(user);
        synchronized (list) {
            return list.contains(number);
        }
    }

    private Set<String> blockListOf(String user) {
        return blockLists.computeIfAbsent(user, u -> new TreeSet<>());
    }

    /**
     * True when attribute 5 is a nonce this server gave and attribute 2 is the MD5 hex of nonce +
     * user + the user's password, as the app signs.
     */
    private boolean isSigned(String user, Map<Integer, byte[]> attrs) {
        String password = users.get(user);
        String nonce = text(attrs.get(5));
        return password != null && nonces.contains(nonce) && md5Hex(nonce + user + password).equals(text(attrs.get(2)));
    }

    private String newNonce() {
        String nonce = randomText("0123456789abcdef", 16);
        nonces.add(nonce);
        return nonce;
    }

    // ------------------------------------------------------------------ SMS and switch

    private void sms(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        String user = text(attrs.get(0x105));
        String destination = text(attrs.get(0x102));
        String requestId = text(attrs.get(0x107));
        if (!smsSeen.add(user + "\n" + requestId)) {
            return;
        }
        String password = users.get(user);
        if (password == null || (attrs.containsKey(0x10A) && !password.equals(text(attrs.get(0x10A))))) {
            send(smsFrame(0x0103, new Attrs().add(0x102, destination).add(0x107, requestId).add(0x457, "not authorised")), from);
            return;
        }
        System.out.println("SMS from " + user + " to " + destination + ": " + text(attrs.get(0x103)));
        String queryId = Long.toString(queryIds.incrementAndGet());
        send(smsFrame(0x0102, new Attrs().add(0x102, destination).add(0x107, requestId)), from);
        send(smsFrame(0x0104, new Attrs().add(0x107, requestId).add(0x41a, queryId)), from);
        byte[] delivered = smsFrame(0x0105, new Attrs().add(0x41a, queryId).add(0x41b, "1"));
        timer.schedule(() -> {
            try {
                send(delivered, from);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }, DELIVERY_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void switchInfo(SocketAddress from) throws IOException {
        byte[] body = new Attrs().add(0x0203, socket.getLocalAddress().getHostAddress())
                .addShort(0x0204, sipPort.getAsInt()).bytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, 0x0202);
        writeShort(out, body.length);
        out.write(body, 0, body.length);
        send(out.toByteArray(), from);
    }

    // ------------------------------------------------------------------ end-to-end keys

    private void keys(Map<Integer, byte[]> attrs, SocketAddress from) throws IOException {
        boolean group = attrs.containsKey(63);
        int subjectType = group ? 63 : 160;
        String subject = text(attrs.get(subjectType));
        if (!attrs.containsKey(5)) {
            send(frame(111, new Attrs().add(5, newNonce()).add(subjectType, subject)), from);
            return;
        }
        if (!isSigned(text(attrs.get(1)), attrs)) {
            return;
        }
        E2eKeys keys = group ? groupKeys(subject) : userKeys(subject);
        Attrs reply = new Attrs().add(subjectType, subject).add(161, keys.publicKey).add(162, keys.seed);
        if (group) {
            reply.add(164, keys.privateKey);
        }
        send(frame(111, reply), from);
    }

    /** The end-to-end keys of user, made on first use. */
    E2eKeys userKeys(String user) {
        return userKeys.computeIfAbsent(user, u -> new E2eKeys(randomBase64(32), randomBase64(24), null));
    }

    /** The end-to-end keys of groupId, made on first use. */
    E2eKeys groupKeys(String groupId) {
        return groupKeys.computeIfAbsent(groupId, g -> new E2eKeys(randomBase64(32), randomBase64(24), randomBase64(32)));
    }

    private String randomBase64(int size) {
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    // ------------------------------------------------------------------ privacy

    private void setPrivacy(Map<Integer, byte[]> attrs, List<String> phoneIds, SocketAddress from) throws IOException {
        if (!attrs.containsKey(5)) {
            send(frame(113, new Attrs().add(5, newNonce())), from);
            return;
        }
        String user = text(attrs.get(1));
        String nonce = text(attrs.get(5));
        boolean done = isSigned(user, attrs);
        if (done) {
            for (int type : new int[]{0xA6, 0xA5}) {
                byte[] value = attrs.get(type);
                if (value == null || value.length < 2) {
                    continue;
                }
                Privacy record = privacy.compute(user + "\n" + type,
                        (key, old) -> old != null && old.nonce.equals(nonce) ? old : new Privacy(nonce));
                synchronized (record) {
                    if (value[1] != 0) {
                        record.shownTo.addAll(phoneIds);
                    }
                }
            }
        }
        send(frame(113, new Attrs().addShort(3, done ? 1 : 0)), from);
    }

    /**
     * Who user's profile picture (type 0xA6) or status (0xA5) is shown to: "-1" for everyone,
     * the phone ids of the chosen people, none for nobody; null when the app never set it.
     */
    Set<String> privacyOf(String user, int type) {
        Privacy record = privacy.get(user + "\n" + type);
        if (record == null) {
            return null;
        }
        synchronized (record) {
            return new TreeSet<>(record.shownTo);
        }
    }

    // ------------------------------------------------------------------ frames

    /** Attribute list of a reply being built. */
    private static final class Attrs {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Attrs add(int type, byte[] value) {
            writeShort(out, type);
            writeShort(out, value.length);
            out.write(value, 0, value.length);
            return this;
        }

        Attrs add(int type, String value) {
            return add(type, value.getBytes(StandardCharsets.UTF_8));
        }

        Attrs addShort(int type, int value) {
            return add(type, new byte[]{(byte) (value >> 8), (byte) value});
        }

        /** Appends attributes already encoded. */
        Attrs add(byte[] encoded) {
            out.write(encoded, 0, encoded.length);
            return this;
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Type, length of the whole frame, attributes. */
    private static byte[] frame(int type, Attrs attrs) {
        byte[] body = attrs.bytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, type);
        writeShort(out, body.length + 4);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Type, then the attributes: SmsHandler's parsers start right after the type. */
    private static byte[] smsFrame(int type, Attrs attrs) {
        byte[] body = attrs.bytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeShort(out, type);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    /** Groups encoded items into packets of at most MAX_FRAME bytes with room for header bytes. */
    private static List<byte[]> pack(List<byte[]> items, int header) {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        for (byte[] item : items) {
            if (packet.size() > 0 && header + packet.size() + item.length > MAX_FRAME) {
                packets.add(packet.toByteArray());
                packet.reset();
            }
            packet.write(item, 0, item.length);
        }
        if (packet.size() > 0) {
            packets.add(packet.toByteArray());
        }
        return packets;
    }

    private void send(byte[] frame, SocketAddress to) throws IOException {
        socket.send(new DatagramPacket(frame, frame.length, to));
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    /** The values of every attribute of type in the request, in order. */
    private static List<String> all(byte[] data, int length, int type) {
        List<String> values = new ArrayList<>();
        int pos = 4;
        while (pos + 4 <= length) {
            int len = u16(data, pos + 2);
            if (pos + 4 + len > length) {
                break;
            }
            if (u16(data, pos) == type) {
                values.add(new String(data, pos + 4, len, StandardCharsets.UTF_8));
            }
            pos += 4 + len;
        }
        return values;
    }

    private static int u16(byte[] data, int pos) {
        return ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
    }

    /** A sequence number in a request, big-endian as every number in a frame. */
    private static int sequence(byte[] value) {
        return value == null || value.length < 2 ? 0 : u16(value, 0);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    private static String stripPlus(String number) {
        return number.startsWith("+") ? number.substring(1) : number;
    }

    private String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
