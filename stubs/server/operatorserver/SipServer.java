// Stand-in for the operator's SIP switch: a registrar and relay over UDP on 127.0.0.1 for the
// requests the app sends (the service/* senders and signalling.SIPProvider).
//
// How relaying works. MESSAGE, UPDATE (typing, wake-up), INFO and NOTIFY are answered by the
// server itself: 200 OK to the sender once the request has gone on to its recipients, or 404
// when none of them is registered. Each recipient gets the request as received, with
// Max-Forwards one less and the server's own Via on top, sent to the address its REGISTER came
// from; so the recipient answers the server, which drops that answer: the sender sees exactly
// one final response, the server's.
// INVITE, ACK, BYE and CANCEL (calls) go on to the recipient the same way but the server does
// not answer them: the recipient's responses come back to the server (its Via is on top), which
// takes its Via off and passes them to the address the request came from. The server's branch
// is made from the request's branch, Call-ID and CSeq number, so a CANCEL gets the branch of
// the INVITE it cancels.
// The recipient is the user of the request URI (for wake-up also each number of the
// X-...AdditionalToList header). A request addressed to its own sender, as the dialed-number
// INFO is, is for the switch itself: 200 OK, nothing relayed.
// Groups: a request with X-GroupID goes to the numbers of its AdditionalToList header, as the
// app lists the members; one addressed to the group itself without that list (the app's group
// typing) goes to the members the server knows. The server knows a group's members from the
// "Members:" line of the group updates (UPDATE, X-Status group-...) that pass through it. The
// 200 OK to a group request names, in the same AdditionalToList header, the members it reached,
// so the sender can note each member's delivery.
// Call forwarding: an INFO to a service code (the app's CallForwarding*Thread) is the switch's
// own: *22*<number>*1# sets the sender's forwarding number, *22*2# asks it (200 OK whose body is
// the number, empty when none is set), *22*0# clears it. A call to a user with a forwarding
// number goes to that number instead.
// A call to a number the switch has no account for is answered 404; to a user with an account
// who is not registered, 480. A REFER (the app's SipReferThread names the transfer target in the
// request URI and the other party of the call in To) goes on to that other party and is
// answered 202 Accepted by the server.
package operatorserver;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SIP switch on a UDP socket on 127.0.0.1. All requests are handled on one receiving
 * thread, in the order they arrive:
 * <ul>
 * <li>REGISTER: 401 with a Digest challenge (realm = the server's host, a new nonce); with an
 * Authorization for a nonce it issued, 200 OK when the RFC 2617 MD5 response matches the
 * account's password (users map), recording the datagram's source address as the user's contact
 * for the granted expires (Contact's expires, else Expires, else 3600), or 403 when it does not.
 * Expires 0 unregisters. The push token of the Contact URI's pn-prid (RFC 8599) is kept as the
 * user's, also past an unregistration: it is how the operator reaches an app that is away.</li>
 * <li>MESSAGE, UPDATE, INFO, NOTIFY: relayed as above; an INFO to a call-forwarding code is
 * answered by the server.</li>
 * <li>REFER: relayed to the user named in To, 202 Accepted to the sender.</li>
 * <li>SUBSCRIBE: 200 OK, then a NOTIFY to the subscriber carrying the target's last PUBLISH
 * body (none when it has published nothing); Expires 0 ends the subscription.</li>
 * <li>PUBLISH: 200 OK, keeps the body as the publisher's state (Expires 0 drops it) and sends it
 * in a NOTIFY to each of the publisher's subscribers.</li>
 * <li>INVITE, ACK, BYE, CANCEL: relayed with their responses, as above.</li>
 * <li>Any other request: 501 Not Implemented.</li>
 * </ul>
 * A top Via with rport gets received and rport filled in from the datagram's source.
 */
final class SipServer {

    private static final int DEFAULT_EXPIRES = 3600;
    private static final Pattern EXPIRES = Pattern.compile(";\\s*expires\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern TAG = Pattern.compile(";\\s*tag=([^;>\\s]+)", Pattern.CASE_INSENSITIVE);
    /** The call-forwarding code that sets the forwarding number. */
    private static final Pattern FORWARDING_SET = Pattern.compile("\\*22\\*(\\d+)\\*1#");
    private static final Pattern PUSH_TOKEN = Pattern.compile(";\\s*pn-prid=([^;>\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

    /** Where a registered user is reached, and until when. */
    private static final class Binding {
        final InetSocketAddress address;
        final long expiresAt;

        Binding(InetSocketAddress address, long expiresAt) {
            this.address = address;
            this.expiresAt = expiresAt;
        }
    }

    /** A SUBSCRIBE dialogue: whose state goes where. */
    private static final class Subscription {
        String target;
        String subscriber;
        String subscriberFrom;
        String callId;
        String tag;
        String event;
        InetSocketAddress address;
        long expiresAt;
        int cseq;
    }

    private final DatagramSocket socket;
    private final Map<String, String> users;
    private final String host;
    private final Thread receiver;
    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();
    private final Set<String> nonces = new HashSet<>();
    /** Each user's last PUBLISH. */
    private final Map<String, SipMessage> published = new HashMap<>();
    /** Subscriptions by their Call-ID. */
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    /** For relayed call requests: the server's branch, and the address the request came from. */
    private final Map<String, InetSocketAddress> callRelays = new HashMap<>();
    /** Each user's call-forwarding number, set by the *22* codes. */
    private final Map<String, String> forwarding = new ConcurrentHashMap<>();
    /** Forwarded calls by Call-ID: the number dialled and the forwarding number the call went to. */
    private final Map<String, String[]> forwardedCalls = new HashMap<>();
    /** Each user's push token, as its last REGISTER carried it. */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** Each group's members, as its last group update named them. */
    private final Map<String, Set<String>> groups = new HashMap<>();

    SipServer(int port, Map<String, String> users) throws SocketException {
        this.users = users;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        host = loopback.getHostAddress();
        socket = new DatagramSocket(new InetSocketAddress(loopback, port));
        receiver = new Thread(this::receive, "SipServer");
        receiver.setDaemon(true);
    }

    void start() {
        receiver.start();
    }

    void stop() {
        socket.close();
        try {
            receiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    int getPort() {
        return socket.getLocalPort();
    }

    /** True while user has an unexpired registration. */
    boolean isRegistered(String user) {
        return contactOf(user) != null;
    }

    /** The push token user's app last registered with, or null. */
    String pushTokenOf(String user) {
        return pushTokens.get(user);
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            try {
                SipMessage message = SipMessage.parse(packet.getData(), packet.getLength());
                if (message != null) {
                    handle(message, (InetSocketAddress) packet.getSocketAddress());
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(SipMessage message, InetSocketAddress source) {
        if (!message.isRequest()) {
            relayResponse(message);
            return;
        }
        stampVia(message, source);
        switch (message.getMethod()) {
            case "REGISTER":
                register(message, source);
                break;
            case "SUBSCRIBE":
                subscribe(message, source);
                break;
            case "PUBLISH":
                publish(message, source);
                break;
            case "INFO":
                if (String.valueOf(SipMessage.userOf(message.getRequestUri())).startsWith("*22*")) {
                    callForwarding(message, source);
                } else {
                    relayAndAnswer(message, source);
                }
                break;
            case "MESSAGE":
            case "UPDATE":
            case "NOTIFY":
                relayAndAnswer(message, source);
                break;
            case "REFER":
                refer(message, source);
                break;
            case "INVITE":
            case "ACK":
            case "BYE":
            case "CANCEL":
                relayCall(message, source);
                break;
            default:
                reply(message, 501, "Not Implemented", source);
        }
    }

    private void register(SipMessage request, InetSocketAddress source) {
        String user = SipMessage.userOf(request.getHeader("To"));
        String authorization = request.getHeader("Authorization");
        Map<String, String> digest = authorization == null ? null : digestParams(authorization);
        if (digest == null || !nonces.contains(digest.get("nonce"))) {
            String nonce = SipMessage.randomHex(16);
            nonces.add(nonce);
            reply(request, 401, "Unauthorized", source,
                    "WWW-Authenticate: Digest realm=\"" + host + "\", nonce=\"" + nonce + "\", algorithm=MD5");
            return;
        }
        String username = digest.get("username");
        String password = username == null ? null : users.get(username);
        if (password == null || !username.equals(user) || !SipMessage.digestResponse(username, host, password,
                "REGISTER", digest.get("uri"), digest.get("nonce")).equals(digest.get("response"))) {
            reply(request, 403, "Forbidden", source);
            return;
        }
        String contact = request.getHeader("Contact");
        Matcher pushToken = PUSH_TOKEN.matcher(contact == null ? "" : contact);
        if (pushToken.find()) {
            pushTokens.put(user, pushToken.group(1));
        }
        int expires = expiresOf(contact, request.getHeader("Expires"));
        if (expires == 0) {
            bindings.remove(user);
            reply(request, 200, "OK", source, "Expires: 0");
            return;
        }
        bindings.put(user, new Binding(source, System.currentTimeMillis() + expires * 1000L));
        String contactUri = contact == null
                ? "<sip:" + user + "@" + source.getAddress().getHostAddress() + ":" + source.getPort() + ">"
                : EXPIRES.matcher(contact).replaceAll("");
        reply(request, 200, "OK", source, "Contact: " + contactUri + ";expires=" + expires, "Expires: " + expires);
    }

    private void subscribe(SipMessage request, InetSocketAddress source) {
        int expires = expiresOf(null, request.getHeader("Expires"));
        String callId = request.getHeader("Call-ID");
        Subscription subscription = subscriptions.get(callId);
        String tag = subscription != null ? subscription.tag : tagOf(request.getHeader("To"));
        reply(request, 200, "OK", tag, source, "Expires: " + expires);
        if (expires == 0) {
            subscriptions.remove(callId);
            return;
        }
        if (subscription == null) {
            subscription = new Subscription();
            subscription.target = SipMessage.userOf(request.getRequestUri());
            subscription.subscriber = SipMessage.userOf(request.getHeader("From"));
            subscription.subscriberFrom = request.getHeader("From");
            subscription.callId = callId;
            subscription.tag = tag;
            subscriptions.put(callId, subscription);
        }
        String event = request.getHeader("Event");
        subscription.event = event == null ? "presence" : event;
        subscription.address = source;
        subscription.expiresAt = System.currentTimeMillis() + expires * 1000L;
        sendNotify(subscription);
    }

    private void publish(SipMessage request, InetSocketAddress source) {
        String user = SipMessage.userOf(request.getRequestUri());
        if (user == null) {
            user = SipMessage.userOf(request.getHeader("From"));
        }
        int expires = expiresOf(null, request.getHeader("Expires"));
        if (expires == 0) {
            published.remove(user);
        } else {
            published.put(user, request);
        }
        reply(request, 200, "OK", source, "Expires: " + expires);
        long now = System.currentTimeMillis();
        for (Iterator<Subscription> i = subscriptions.values().iterator(); i.hasNext(); ) {
            Subscription subscription = i.next();
            if (subscription.expiresAt <= now) {
                i.remove();
            } else if (Objects.equals(user, subscription.target)) {
                sendNotify(subscription);
            }
        }
    }

    /** A NOTIFY in the subscription's dialogue with its target's published state. */
    private void sendNotify(Subscription subscription) {
        String server = host + ":" + getPort();
        long remaining = Math.max(0, (subscription.expiresAt - System.currentTimeMillis()) / 1000);
        SipMessage notify = SipMessage.request("NOTIFY sip:" + subscription.subscriber + "@"
                + subscription.address.getAddress().getHostAddress() + ":" + subscription.address.getPort() + " SIP/2.0")
                .addHeader("Via: SIP/2.0/UDP " + server + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: <sip:" + subscription.target + "@" + server + ">;tag=" + subscription.tag)
                .addHeader("To: " + subscription.subscriberFrom)
                .addHeader("Call-ID: " + subscription.callId)
                .addHeader("CSeq: " + (++subscription.cseq) + " NOTIFY")
                .addHeader("Contact: <sip:" + subscription.target + "@" + server + ">")
                .addHeader("Event: " + subscription.event)
                .addHeader("Subscription-State: active;expires=" + remaining);
        SipMessage state = published.get(subscription.target);
        if (state == null) {
            notify.addHeader("Content-Length: 0");
        } else {
            notify.setBody(state.getHeader("Content-Type"), state.getBody());
        }
        send(notify, subscription.address);
    }

    /**
     * MESSAGE, UPDATE, INFO, NOTIFY: on to the recipients, and the server's answer to the sender.
     * A group request without a member list, addressed to the group, goes to the group's members.
     */
    private void relayAndAnswer(SipMessage request, InetSocketAddress source) {
        Set<String> recipients = new LinkedHashSet<>();
        String addressee = SipMessage.userOf(request.getRequestUri());
        if (addressee != null) {
            recipients.add(addressee);
        }
        boolean listed = false;
        for (String line : request.headerLines) {
            String name = line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-") && name.endsWith("additionaltolist")) {
                listed = true;
                for (String number : line.substring(line.indexOf(':') + 1).split("[;,]")) {
                    if (!number.trim().isEmpty()) {
                        recipients.add(number.trim());
                    }
                }
            }
        }
        String groupId = request.getHeader("X-GroupID");
        if (groupId != null) {
            rememberMembers(groupId, request);
            if (!listed && groupId.equals(addressee) && groups.containsKey(groupId)) {
                recipients.addAll(groups.get(groupId));
            }
        }
        recipients.remove(SipMessage.userOf(request.getHeader("From")));
        if (recipients.isEmpty()) {
            reply(request, 200, "OK", source);
            return;
        }
        Set<String> reached = new LinkedHashSet<>();
        for (String recipient : recipients) {
            InetSocketAddress address = contactOf(recipient);
            if (address != null) {
                forward(request, recipient, address);
                reached.add(recipient);
            }
        }
        if (reached.isEmpty()) {
            reply(request, 404, "Not Found", source);
        } else if (groupId != null) {
            reply(request, 200, "OK", source, "X-iTelSwitchPlusAdditionalToList: " + String.join(";", reached));
        } else {
            reply(request, 200, "OK", source);
        }
    }

    /** Keeps the members that the "Members:" line of a group update's body names. */
    private void rememberMembers(String groupId, SipMessage request) {
        String status = String.valueOf(request.getHeader("X-Status"));
        if (!"UPDATE".equals(request.getMethod()) || !status.startsWith("group-")) {
            return;
        }
        for (String line : request.getBody().split("\r?\n")) {
            if (line.regionMatches(true, 0, "Members:", 0, 8)) {
                Set<String> members = new LinkedHashSet<>();
                for (String number : line.substring(8).split("[;,]")) {
                    if (!number.trim().isEmpty()) {
                        members.add(number.trim());
                    }
                }
                if (!members.isEmpty()) {
                    groups.put(groupId, members);
                }
            }
        }
    }

    /**
     * INVITE, ACK, BYE, CANCEL: on to the recipient; its responses come back through here. A new
     * call (an INVITE without To tag) to a user with a forwarding number goes to that number, and
     * so do the caller's later requests of that call.
     */
    private void relayCall(SipMessage request, InetSocketAddress source) {
        String recipient = SipMessage.userOf(request.getRequestUri());
        String callId = request.getHeader("Call-ID");
        String[] forwarded = forwardedCalls.get(callId);
        if (forwarded != null && forwarded[0].equals(recipient)) {
            recipient = forwarded[1];
        } else if ("INVITE".equals(request.getMethod()) && !TAG.matcher(String.valueOf(request.getHeader("To"))).find()
                && recipient != null && forwarding.containsKey(recipient)) {
            forwardedCalls.put(callId, new String[]{recipient, forwarding.get(recipient)});
            recipient = forwarding.get(recipient);
        }
        InetSocketAddress address = recipient == null ? null : contactOf(recipient);
        boolean ack = "ACK".equals(request.getMethod());
        if (address == null) {
            if (!ack && recipient != null && users.containsKey(recipient)) {
                reply(request, 480, "Temporarily Unavailable", source);
            } else if (!ack) {
                reply(request, 404, "Not Found", source);
            }
            return;
        }
        String branch = forward(request, recipient, address);
        if (!ack) {
            callRelays.put(branch, source);
        }
    }

    /**
     * The call-forwarding codes of the sender: *22*<number>*1# sets its forwarding number, *22*0#
     * clears it, *22*2# asks it (the number is the body of the 200 OK).
     */
    private void callForwarding(SipMessage request, InetSocketAddress source) {
        String user = SipMessage.userOf(request.getHeader("From"));
        String code = SipMessage.userOf(request.getRequestUri());
        Matcher set = FORWARDING_SET.matcher(code);
        if (user == null) {
            reply(request, 400, "Bad Request", source);
        } else if (set.matches()) {
            forwarding.put(user, set.group(1));
            reply(request, 200, "OK", source);
        } else if (code.equals("*22*0#")) {
            forwarding.remove(user);
            reply(request, 200, "OK", source);
        } else if (code.equals("*22*2#")) {
            String number = forwarding.get(user);
            SipMessage response = request.createResponse(200, "OK", tagOf(request.getHeader("To")));
            send(response.setBody("text/plain", number == null ? "" : number), source);
        } else {
            reply(request, 404, "Not Found", source);
        }
    }

    /**
     * REFER: the transfer target is in the request URI and Refer-To, the party being transferred
     * in To; the REFER goes on to that party, and the sender gets 202 Accepted (404 when the party
     * is not registered).
     */
    private void refer(SipMessage request, InetSocketAddress source) {
        String party = SipMessage.userOf(request.getHeader("To"));
        InetSocketAddress address = party == null ? null : contactOf(party);
        if (address == null) {
            reply(request, 404, "Not Found", source);
            return;
        }
        forward(request, party, address);
        reply(request, 202, "Accepted", source);
    }

    /** Passes a response to a relayed call request back to its sender; drops any other. */
    private void relayResponse(SipMessage response) {
        InetSocketAddress back = callRelays.get(SipMessage.branchOf(response.getHeader("Via")));
        if (back == null) {
            return;
        }
        for (int i = 0; i < response.headerLines.size(); i++) {
            if (response.headerLines.get(i).toLowerCase(Locale.ROOT).startsWith("via")) {
                response.headerLines.remove(i);
                break;
            }
        }
        send(response, back);
    }

    /**
     * Sends a copy of request to address with Max-Forwards one less and the server's Via on top;
     * returns the branch of that Via.
     */
    private String forward(SipMessage request, String recipient, InetSocketAddress address) {
        byte[] data = request.toBytes();
        SipMessage copy = SipMessage.parse(data, data.length);
        String maxForwards = copy.getHeader("Max-Forwards");
        if (maxForwards != null && maxForwards.matches("\\d+")) {
            copy.setHeader("Max-Forwards", String.valueOf(Integer.parseInt(maxForwards) - 1));
        }
        String cseq = String.valueOf(copy.getHeader("CSeq")).trim().split("\\s+")[0];
        String branch = "z9hG4bK" + SipMessage.md5Hex(SipMessage.branchOf(copy.getHeader("Via")) + "|"
                + copy.getHeader("Call-ID") + "|" + cseq + "|" + recipient).substring(0, 16);
        copy.headerLines.add(0, "Via: SIP/2.0/UDP " + host + ":" + getPort() + ";branch=" + branch);
        send(copy, address);
        return branch;
    }

    /** The registered contact address of user, or null when not (or no longer) registered. */
    private InetSocketAddress contactOf(String user) {
        Binding binding = bindings.get(user);
        return binding == null || binding.expiresAt <= System.currentTimeMillis() ? null : binding.address;
    }

    /** Fills in received and rport on the top Via when it asks for rport (RFC 3581). */
    private static void stampVia(SipMessage request, InetSocketAddress source) {
        for (int i = 0; i < request.headerLines.size(); i++) {
            String line = request.headerLines.get(i);
            if (line.substring(0, line.indexOf(':')).trim().equalsIgnoreCase("Via")) {
                request.headerLines.set(i, line.replaceFirst(";\\s*rport(?=\\s*(;|,|$))",
                        ";received=" + source.getAddress().getHostAddress() + ";rport=" + source.getPort()));
                return;
            }
        }
    }

    private void reply(SipMessage request, int code, String reason, InetSocketAddress to, String... headers) {
        reply(request, code, reason, tagOf(request.getHeader("To")), to, headers);
    }

    private void reply(SipMessage request, int code, String reason, String tag, InetSocketAddress to,
            String... headers) {
        SipMessage response = request.createResponse(code, reason, tag);
        for (String header : headers) {
            response.addHeader(header);
        }
        send(response.addHeader("Content-Length: 0"), to);
    }

    private void send(SipMessage message, InetSocketAddress to) {
        byte[] data = message.toBytes();
        try {
            socket.send(new DatagramPacket(data, data.length, to));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The To tag already given, or a new one. */
    private static String tagOf(String to) {
        Matcher tag = TAG.matcher(to == null ? "" : to);
        return tag.find() ? tag.group(1) : SipMessage.randomHex(4);
    }

    /** The expires parameter of contact, else the Expires header, else the default. */
    private static int expiresOf(String contact, String expiresHeader) {
        Matcher expires = EXPIRES.matcher(contact == null ? "" : contact);
        if (expires.find()) {
            return Integer.parseInt(expires.group(1));
        }
        if (expiresHeader != null && expiresHeader.trim().matches("\\d+")) {
            return Integer.parseInt(expiresHeader.trim());
        }
        return DEFAULT_EXPIRES;
    }

    /** The name=value pairs of a "Digest ..." Authorization value, or null for another scheme. */
    private static Map<String, String> digestParams(String authorization) {
        if (!authorization.regionMatches(true, 0, "Digest ", 0, 7)) {
            return null;
        }
        Map<String, String> params = new HashMap<>();
        Matcher param = DIGEST_PARAM.matcher(authorization.substring(7));
        while (param.find()) {
            params.put(param.group(1).toLowerCase(Locale.ROOT), param.group(2) != null ? param.group(2) : param.group(3));
        }
        return params;
    }
}
