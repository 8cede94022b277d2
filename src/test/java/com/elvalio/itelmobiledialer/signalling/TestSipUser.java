/*
 * Plays a second SIP endpoint against the switch. Two daemon threads read the SIP and RTP sockets,
 * while methods on the test thread build requests, send them and block on the lists those threads
 * fill. Responses go to responses and are matched to their request by Call-ID and CSeq; requests
 * go to received and unclaimed. Each list is guarded by its own monitor, and the reader wakes any
 * waiters. Calls sit in a concurrent map by Call-ID, so the reader can answer resends and
 * re-INVITEs while the test answers, rejects or hangs up. REGISTER sends this socket's address as
 * Contact, which is how the switch can reach the user.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operatorserver.SipMessage;

/**
 * A second SIP user for the tests, on its own UDP socket on 127.0.0.1: it registers with the
 * operator server's switch (answering the digest challenge), answers every request it receives
 * with 200 OK and keeps it for assertions, and sends MESSAGE and UPDATE requests to a number.
 * Requests are addressed as the app addresses them, number@switchHost:switchPort.
 * <p>
 * Calls: a new INVITE is answered 180 Ringing and waits for the test to answer or reject it; a
 * re-INVITE of a call (hold, audio/video switch) is answered 200 OK at once with this side's
 * SDP, its direction mirrored. It places calls too (INVITE with an SDP naming its RTP port, ACK
 * for the answer), cancels them and hangs up.
 * <p>
 * Media: it has an RTP socket of its own (answer(call) names it; a file offer, m=application, is
 * answered with a file stream), keeps every RTP packet that reaches it, and sends PCMU audio to
 * the address a call's SDP names.
 */
public final class TestSipUser implements Closeable {

    /**
     * Twenty seconds, the wait used by awaitRequest, awaitPacket, sendAndWait and
     * awaitProvisional; awaitAnswer takes its own.
     */
    private static final long TIMEOUT_MS = 20000;

    private final String number;
    private final String password;
    /**
     * Text "host:port" used inside SIP URIs, while switchAddress is the datagram target for every
     * send.
     */
    private final String switchHost;
    private final InetSocketAddress switchAddress;
    /**
     * Bound to port 0 on loopback, so the system picks a free port and several users can run side
     * by side.
     */
    private final DatagramSocket socket;
    private final DatagramSocket rtpSocket;
    /**
     * The SIP socket's "host:port", put in Via and Contact so that responses and requests come
     * back to this socket.
     */
    private final String localAddress;
    /**
     * Fixed for this user: the From tag of both REGISTERs and the To tag of every 200 OK the
     * reader sends for a non-INVITE request.
     */
    private final String fromTag = SipMessage.randomHex(4);
    private final Thread receiver;
    private final Thread rtpReceiver;
    /** RTP packets received and not yet looked at by awaitPacket. */
    private final List<byte[]> packets = new ArrayList<>();
    /**
     * received keeps every request for getReceived, while unclaimed holds the ones awaitRequest
     * has not yet taken; both are guarded by received's monitor.
     */
    private final List<SipMessage> received = new ArrayList<>();
    private final List<SipMessage> unclaimed = new ArrayList<>();
    /** Responses received and not yet waited for. */
    private final List<SipMessage> responses = new ArrayList<>();
    /** Calls by Call-ID, placed or received. */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    /**
     * Raised for every new request on the test thread, so Call-ID plus CSeq names one request,
     * which is what awaitResponse matches on; the reader thread never touches it.
     */
    private int cseq;
    /**
     * Runs on across sendAudio calls and across calls, and the RTP timestamp is derived from it.
     */
    private int rtpSequence;

    /** One call of this user: its dialogue and the RTP port this side's SDP names. */
    public static final class Call {
        public final String callId;
        /** The other party's number. */
        public final String peer;
        /**
         * This side's dialogue tag: the From tag of a placed call, and the To tag of the responses
         * to a received one.
         */
        final String localTag = SipMessage.randomHex(4);
        /**
         * Null until awaitAnswer or answer sets it; hangUp puts it in the To header.
         */
        String remoteTag;
        /**
         * The port this side's SDP names, reused when a re-INVITE is answered.
         */
        int rtpPort;
        /** The call's INVITE: the one received, or the one sent. */
        SipMessage invite;
        /** The answer to a received INVITE, sent again when the INVITE is. */
        SipMessage lastResponse;
        /** The other side's last session description. */
        public String remoteSdp = "";

        Call(String callId, String peer) {
            this.callId = callId;
            this.peer = peer;
        }
    }

    /** A user with this number and password, for the switch at 127.0.0.1:switchPort. */
    public TestSipUser(String number, String password, int switchPort) throws IOException {
        this.number = number;
        this.password = password;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        switchAddress = new InetSocketAddress(loopback, switchPort);
        switchHost = loopback.getHostAddress() + ":" + switchPort;
        socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        rtpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        localAddress = loopback.getHostAddress() + ":" + socket.getLocalPort();
        // Daemon threads, so a test that never calls close does not keep the JVM running.
        receiver = new Thread(this::receive, "TestSipUser " + number);
        receiver.setDaemon(true);
        receiver.start();
        rtpReceiver = new Thread(this::receiveRtp, "TestSipUser RTP " + number);
        rtpReceiver.setDaemon(true);
        rtpReceiver.start();
    }

    /**
     * Registers for 60 seconds: REGISTER, and on a 401 the same REGISTER again with the digest
     * of the challenge. Returns the final status code (200, or 403 for a wrong password).
     */
    public int register() throws IOException {
        // Both REGISTERs share this Call-ID, while cseq rises between them; a fresh user sends
        // CSeq 1, and after a 401 it sends CSeq 2.
        String callId = SipMessage.randomHex(8) + "@127.0.0.1";
        SipMessage answer = sendAndWait(registerRequest(callId, null));
        // Only one retry: a second 401, or any other code, is returned as it is.
        if (answer.getStatusCode() == 401) {
            String challenge = answer.getHeader("WWW-Authenticate");
            String realm = param(challenge, "realm");
            String nonce = param(challenge, "nonce");
            // The digest covers this URI, which is the REGISTER's Request-URI, and the same string
            // goes into the Authorization header.
            String uri = "sip:" + switchHost;
            String response = SipMessage.digestResponse(number, realm, password, "REGISTER", uri, nonce);
            answer = sendAndWait(registerRequest(callId, "Digest username=\"" + number + "\", realm=\"" + realm
                    + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5"));
        }
        return answer.getStatusCode();
    }

    /** Sends text (text/plain) in a MESSAGE to number, with any extra header lines; returns the status code. */
    public int sendMessage(String to, String text, String... headers) throws IOException {
        // A fresh Call-ID per message, so each MESSAGE is its own transaction and its response
        // cannot be mixed up with another.
        SipMessage request = newRequest("MESSAGE", to, SipMessage.randomHex(8) + "@127.0.0.1", headers);
        return sendAndWait(request.setBody("text/plain", text)).getStatusCode();
    }

    /**
     * Sends an UPDATE to number with the given header lines (e.g. "Event: IM", "X-Status: typing"
     * as TypingNotifier does); returns the status code.
     */
    public int sendUpdate(String to, String... headers) throws IOException {
        SipMessage request = newRequest("UPDATE", to, SipMessage.randomHex(8) + "@127.0.0.1", headers);
        // No body, so the length header is added by hand; the body-carrying variants rely on
        // setBody.
        return sendAndWait(request.addHeader("Content-Length: 0")).getStatusCode();
    }

    /**
     * Sends an UPDATE to number with a text/plain body (e.g. a group update's "Name: ..." lines, as
     * MessageSender writes them) and the given header lines; returns the status code.
     */
    public int sendUpdateWithBody(String to, String body, String... headers) throws IOException {
        SipMessage request = newRequest("UPDATE", to, SipMessage.randomHex(8) + "@127.0.0.1", headers);
        return sendAndWait(request.setBody("text/plain", body)).getStatusCode();
    }

    /**
     * Sends an UPDATE to number in the dialogue callId (e.g. the seen receipt of the message
     * callId: "Event: IM", "X-Status: seen"), with the given header lines; returns the status code.
     */
    public int sendUpdateFor(String to, String callId, String... headers) throws IOException {
        // Reusing the message's Call-ID is what ties the UPDATE to that message.
        SipMessage request = newRequest("UPDATE", to, callId, headers);
        return sendAndWait(request.addHeader("Content-Length: 0")).getStatusCode();
    }

    /**
     * Sends the seen receipt of the message callId to number: an UPDATE under that Call-ID with
     * "Event: IM" and "X-Status: seen", as DialerService sends it for a message shown; returns
     * the status code.
     */
    public int sendSeen(String to, String callId) throws IOException {
        return sendUpdateFor(to, callId, "Event: IM", "X-Status: seen");
    }

    /**
     * Subscribes for 60 seconds to the presence of number; returns the status code. The switch's
     * NOTIFYs with number's published state come with awaitRequest("NOTIFY").
     */
    public int subscribe(String to) throws IOException {
        SipMessage request = newRequest("SUBSCRIBE", to, SipMessage.randomHex(8) + "@127.0.0.1",
                "Event: presence", "Expires: 60");
        return sendAndWait(request.addHeader("Content-Length: 0")).getStatusCode();
    }

    /** Publishes status (e.g. "available") for 60 seconds, as the app publishes its presence; returns the status code. */
    public int publish(String status) throws IOException {
        // PUBLISH is addressed to this user's own number.
        SipMessage request = newRequest("PUBLISH", number, SipMessage.randomHex(8) + "@127.0.0.1",
                "Event: presence", "Expires: 60");
        return sendAndWait(request.setBody("text/plain", "Status: " + status + "\r\n")).getStatusCode();
    }

    /**
     * The next received request of this method not returned before, waiting up to twenty seconds
     * for it; null when none comes.
     */
    public SipMessage awaitRequest(String method) throws InterruptedException {
        // The deadline is fixed once, so wake-ups for requests of other methods never restart the
        // twenty seconds.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (received) {
            while (true) {
                for (SipMessage request : unclaimed) {
                    if (request.getMethod().equals(method)) {
                        // The return follows the removal at once, so iteration never goes on over
                        // the changed list.
                        unclaimed.remove(request);
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                // wait gives up the monitor so the reader thread can add requests; each addition
                // wakes this loop, which scans the list again.
                received.wait(left);
            }
        }
    }

    /** Every request received so far, in order. */
    public List<SipMessage> getReceived() {
        synchronized (received) {
            // A copy taken under the lock, so the caller can iterate while the reader keeps
            // appending.
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        // Closing the sockets makes the blocked receive calls throw, which ends both reader
        // threads; the joins are bounded at two seconds each.
        socket.close();
        rtpSocket.close();
        try {
            receiver.join(2000);
            rtpReceiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private SipMessage registerRequest(String callId, String authorization) {
        SipMessage request = SipMessage.request("REGISTER sip:" + switchHost + " SIP/2.0")
                .addHeader("Via: SIP/2.0/UDP " + localAddress + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: <sip:" + number + "@" + switchHost + ">;tag=" + fromTag)
                .addHeader("To: <sip:" + number + "@" + switchHost + ">")
                .addHeader("Call-ID: " + callId)
                .addHeader("CSeq: " + (++cseq) + " REGISTER")
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">;expires=60")
                .addHeader("Expires: 60");
        if (authorization != null) {
            request.addHeader("Authorization: " + authorization);
        }
        // The length header goes last, after any Authorization.
        return request.addHeader("Content-Length: 0");
    }

    private SipMessage newRequest(String method, String to, String callId, String... headers) {
        // Every request gets a new random From tag and branch; callers must add a body or
        // Content-Length themselves.
        SipMessage request = SipMessage.request(method + " sip:" + to + "@" + switchHost + " SIP/2.0")
                .addHeader("Via: SIP/2.0/UDP " + localAddress + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: <sip:" + number + "@" + switchHost + ">;tag=" + SipMessage.randomHex(4))
                .addHeader("To: <sip:" + to + "@" + switchHost + ">")
                .addHeader("Call-ID: " + callId)
                .addHeader("CSeq: " + (++cseq) + " " + method)
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">");
        for (String header : headers) {
            request.addHeader(header);
        }
        return request;
    }

    /** Sends request to the switch and waits for its final response (the same Call-ID and CSeq). */
    private SipMessage sendAndWait(SipMessage request) throws IOException {
        send(request);
        // minCode 200 skips provisional responses such as 100 Trying.
        return awaitResponse(request, 200, TIMEOUT_MS);
    }

    private void send(SipMessage message) throws IOException {
        byte[] data = message.toBytes();
        socket.send(new DatagramPacket(data, data.length, switchAddress));
    }

    /**
     * Waits for a response to request (the same Call-ID and CSeq) whose code is at least minCode
     * and takes it; the other responses stay for later waits.
     */
    private SipMessage awaitResponse(SipMessage request, int minCode, long timeout) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (responses) {
            try {
                while (true) {
                    for (SipMessage response : responses) {
                        // Responses to other requests, and codes below minCode, stay in the list
                        // for later waits; among matches the earliest arrival wins.
                        if (response.getStatusCode() >= minCode
                                && response.getHeader("Call-ID").equals(request.getHeader("Call-ID"))
                                && response.getHeader("CSeq").equals(request.getHeader("CSeq"))) {
                            responses.remove(response);
                            return response;
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    responses.wait(left);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A timeout is thrown as SocketTimeoutException, an IOException, so callers handle one
        // exception type.
        throw new SocketTimeoutException("no response to " + request.getMethod() + " from the switch");
    }

    // ------------------------------------------------------------------ calls

    /** Calls number: an INVITE whose SDP offers audio on rtpPort. Its answer comes with awaitAnswer. */
    public Call call(String to, int rtpPort) throws IOException {
        Call call = new Call(SipMessage.randomHex(8) + "@127.0.0.1", to);
        call.rtpPort = rtpPort;
        SipMessage request = SipMessage.request("INVITE sip:" + to + "@" + switchHost + " SIP/2.0")
                .addHeader("Via: SIP/2.0/UDP " + localAddress + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: <sip:" + number + "@" + switchHost + ">;tag=" + call.localTag)
                .addHeader("To: <sip:" + to + "@" + switchHost + ">")
                .addHeader("Call-ID: " + call.callId)
                .addHeader("CSeq: " + (++cseq) + " INVITE")
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">")
                .setBody("application/sdp", sdp("", rtpPort, "sendrecv"));
        // Kept so awaitAnswer, cancel and awaitProvisional can match its Call-ID and CSeq and copy
        // its headers.
        call.invite = request;
        calls.put(call.callId, call);
        // Returns without waiting; the answer waits in responses until awaitAnswer takes it.
        send(request);
        return call;
    }

    /**
     * Waits for the final answer to the call's INVITE (up to timeout ms), ACKs it and returns it;
     * a 2xx keeps the other side's tag and SDP for the requests of the call.
     */
    public SipMessage awaitAnswer(Call call, long timeout) throws IOException {
        // minCode 200 passes over 180 and 183, which stay for awaitProvisional.
        SipMessage answer = awaitResponse(call.invite, 200, timeout);
        SipMessage ack = SipMessage.request("ACK sip:" + call.peer + "@" + switchHost + " SIP/2.0");
        // As SIP requires, the ACK of a 2xx is a new transaction with a new branch, while the ACK
        // of an error answer reuses the INVITE's Via and belongs to the INVITE transaction.
        if (answer.getStatusCode() < 300) {
            call.remoteTag = tagOf(answer.getHeader("To"));
            // sendAudio later reads the audio address from this description.
            call.remoteSdp = answer.getBody();
            ack.addHeader("Via: SIP/2.0/UDP " + localAddress + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8));
        } else {
            ack.addHeader("Via: " + call.invite.getHeader("Via"));
        }
        send(ack.addHeader("Max-Forwards: 70")
                .addHeader("From: " + call.invite.getHeader("From"))
                .addHeader("To: " + answer.getHeader("To"))
                .addHeader("Call-ID: " + call.callId)
                .addHeader("CSeq: " + call.invite.getHeader("CSeq").split(" ")[0] + " ACK")
                .addHeader("Content-Length: 0"));
        return answer;
    }

    /** Waits for a provisional response of this code (e.g. 180) to the call's INVITE; true when it came. */
    public boolean awaitProvisional(Call call, int code) throws IOException {
        // Takes the first response at or above code: true only when it is exactly that code, false
        // if a 200 came first, and a SocketTimeoutException when nothing comes.
        return awaitResponse(call.invite, code, TIMEOUT_MS).getStatusCode() == code;
    }

    /** Cancels the call while it rings; returns the status of the CANCEL. */
    public int cancel(Call call) throws IOException {
        // CANCEL copies the INVITE's Via, From, To and CSeq number so the switch can match it to
        // the INVITE; the To has no tag yet.
        SipMessage request = SipMessage.request("CANCEL sip:" + call.peer + "@" + switchHost + " SIP/2.0")
                .addHeader("Via: " + call.invite.getHeader("Via"))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: " + call.invite.getHeader("From"))
                .addHeader("To: " + call.invite.getHeader("To"))
                .addHeader("Call-ID: " + call.callId)
                .addHeader("CSeq: " + call.invite.getHeader("CSeq").split(" ")[0] + " CANCEL")
                .addHeader("Content-Length: 0");
        // Waits only for the CANCEL's own response (CSeq "n CANCEL"); the INVITE's final answer
        // stays in responses.
        return sendAndWait(request).getStatusCode();
    }

    /** Waits for a new call to this user (an INVITE outside any call); null when none comes. */
    public Call awaitCall() throws InterruptedException {
        SipMessage invite;
        while ((invite = awaitRequest("INVITE")) != null) {
            // INVITEs with a To tag are re-INVITEs of known calls; they are consumed from
            // unclaimed and skipped.
            if (tagOf(invite.getHeader("To")) == null) {
                // The reader thread has already stored the call in answerInvite before recording
                // the request, so this lookup finds it.
                return calls.get(invite.getHeader("Call-ID"));
            }
        }
        return null;
    }

    /** Answers the ringing call 200 OK, with an SDP naming rtpPort (audio, or the offered file stream). */
    public void answer(Call call, int rtpPort) throws IOException {
        call.rtpPort = rtpPort;
        // The caller's From tag becomes the remote tag for requests in this dialogue.
        call.remoteTag = tagOf(call.invite.getHeader("From"));
        call.remoteSdp = call.invite.getBody();
        // Replaces the 180, so any later resend of the INVITE is answered with this 200.
        call.lastResponse = call.invite.createResponse(200, "OK", call.localTag)
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">")
                .setBody("application/sdp", sdp(call.remoteSdp, rtpPort, "sendrecv"));
        send(call.lastResponse);
    }

    /** Answers the ringing call with this user's RTP socket, whose packets awaitPacket gives. */
    public void answer(Call call) throws IOException {
        // This socket's port makes the other side's RTP reach receiveRtp, where awaitPacket and
        // awaitFile see it.
        answer(call, rtpSocket.getLocalPort());
    }

    /** Refuses the ringing call with code (486 Busy Here, 603 Decline ...). */
    public void reject(Call call, int code, String reason) throws IOException {
        // Stored so that a resend of the INVITE gets the same refusal again.
        call.lastResponse = call.invite.createResponse(code, reason, call.localTag).addHeader("Content-Length: 0");
        send(call.lastResponse);
    }

    /** Hangs up the call (BYE); returns the status the other side answers. */
    public int hangUp(Call call) throws IOException {
        // A new CSeq from the shared counter; the To carries the remote tag so the switch can
        // match the dialogue.
        SipMessage request = SipMessage.request("BYE sip:" + call.peer + "@" + switchHost + " SIP/2.0")
                .addHeader("Via: SIP/2.0/UDP " + localAddress + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: <sip:" + number + "@" + switchHost + ">;tag=" + call.localTag)
                .addHeader("To: <sip:" + call.peer + "@" + switchHost + ">;tag=" + call.remoteTag)
                .addHeader("Call-ID: " + call.callId)
                .addHeader("CSeq: " + (++cseq) + " BYE")
                .addHeader("Content-Length: 0");
        return sendAndWait(request).getStatusCode();
    }

    /** True when invite is a resend of the INVITE of a call that rings or was answered here. */
    private boolean isResent(SipMessage invite) {
        Call call = calls.get(invite.getHeader("Call-ID"));
        // A resend has the same Call-ID and CSeq as the stored INVITE, no To tag, and an answer
        // already sent here; a placed call never sets lastResponse, so its INVITEs never count.
        return call != null && call.lastResponse != null && tagOf(invite.getHeader("To")) == null
                && invite.getHeader("CSeq").equals(call.invite.getHeader("CSeq"));
    }

    /**
     * The answer to a received INVITE: a new call rings (180, kept until the test answers it); a
     * re-INVITE of a call gets 200 OK with this side's SDP, sendonly answered recvonly and
     * inactive inactive.
     */
    private SipMessage answerInvite(SipMessage invite) {
        Call call = calls.get(invite.getHeader("Call-ID"));
        // An unknown Call-ID, or an INVITE with no To tag that is not a resend, starts a new call
        // that replaces any entry under that Call-ID.
        if (call == null || tagOf(invite.getHeader("To")) == null) {
            call = new Call(invite.getHeader("Call-ID"), SipMessage.userOf(invite.getHeader("From")));
            call.invite = invite;
            calls.put(call.callId, call);
            call.lastResponse = invite.createResponse(180, "Ringing", call.localTag).addHeader("Content-Length: 0");
            return call.lastResponse;
        }
        String offer = invite.getBody();
        call.remoteSdp = offer;
        // Hold offered as a=sendonly is answered recvonly, a=inactive is answered inactive, and
        // anything else sendrecv; sendonly is checked first.
        String direction = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=inactive") ? "inactive" : "sendrecv";
        return invite.createResponse(200, "OK", call.localTag)
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">")
                .setBody("application/sdp", sdp(offer, call.rtpPort, direction));
    }

    /**
     * This side's session description in answer to offer ("" when it offers): audio on rtpPort,
     * PCMU/PCMA and telephone events; for a file offer (m=application) the file stream, received.
     */
    private static String sdp(String offer, int rtpPort, String direction) {
        return "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + (offer.contains("m=application")
                ? "m=application " + rtpPort + " RTP/AVP 96\r\na=recvonly\r\n"
                : "m=audio " + rtpPort + " RTP/AVP 0 8 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n");
    }

    /** The tag parameter of a From or To value, or null. */
    private static String tagOf(String value) {
        // A null value is searched as an empty string and gives null; for "<sip:1@h>;tag=ab12" the
        // result is "ab12", the tag ending at ';', '>' or whitespace.
        Matcher tag = Pattern.compile(";\\s*tag=([^;>\\s]+)").matcher(value == null ? "" : value);
        return tag.find() ? tag.group(1) : null;
    }

    private void receive() {
        // One buffer of 65535 bytes, the UDP maximum, reused for every datagram; parse is given
        // only the received length.
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                SipMessage message = SipMessage.parse(packet.getData(), packet.getLength());
                // Datagrams that do not parse are dropped without any reply.
                if (message == null) {
                    continue;
                }
                if (!message.isRequest()) {
                    synchronized (responses) {
                        responses.add(message);
                        responses.notifyAll();
                    }
                    continue;
                }
                // A resend gets the stored answer again and is not recorded, so awaitRequest and
                // awaitCall never see the same call twice.
                if (message.getMethod().equals("INVITE") && isResent(message)) {
                    byte[] answer = calls.get(message.getHeader("Call-ID")).lastResponse.toBytes();
                    // Replies go to the datagram's source address, not to any address in the Via.
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    continue;
                } else if (message.getMethod().equals("INVITE")) {
                    byte[] answer = answerInvite(message).toBytes();
                    socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                } else if (!message.getMethod().equals("ACK")) {
                    byte[] ok = message.createResponse(200, "OK", fromTag).addHeader("Content-Length: 0").toBytes();
                    socket.send(new DatagramPacket(ok, ok.length, packet.getSocketAddress()));
                }
                synchronized (received) {
                    received.add(message);
                    unclaimed.add(message);
                    received.notifyAll();
                }
            } catch (IOException e) {
                // Any IOException ends the thread: the one close causes, and also a failed send of
                // a reply.
                return;
            }
        }
    }

    // ------------------------------------------------------------------ media

    /**
     * Sends count PCMU packets of 20 ms, each byte of their payload value, to the audio address
     * of the call's SDP from the other side.
     */
    public void sendAudio(Call call, byte value, int count) throws IOException {
        // Takes the first c= line and the first m=audio port of the other side's description.
        Matcher host = Pattern.compile("c=IN IP4 (\\S+)").matcher(call.remoteSdp);
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(call.remoteSdp);
        if (!host.find() || !port.find()) {
            throw new IOException("no audio address in " + call.remoteSdp);
        }
        InetSocketAddress to = new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
        // A 12-byte RTP header plus 160 payload bytes: at 8000 samples a second and one PCMU byte
        // per sample, that is 20 ms.
        byte[] packet = new byte[12 + 160];
        Arrays.fill(packet, 12, packet.length, value);
        // 0x80 sets RTP version 2 with no padding, extension or CSRCs; byte 1 stays 0, so payload
        // type 0 (PCMU) with the marker clear, and the SSRC bytes stay zero.
        packet[0] = (byte) 0x80;
        for (int i = 0; i < count; i++) {
            // The low 16 bits of the sequence, in network order.
            packet[2] = (byte) (rtpSequence >> 8);
            packet[3] = (byte) rtpSequence;
            // The timestamp advances 160 per packet: sequence 3 gives 480.
            long timestamp = 160L * rtpSequence++;
            for (int b = 0; b < 4; b++) {
                // Big-endian: b = 0 writes the top byte (shift 24) and b = 3 the lowest.
                packet[4 + b] = (byte) (timestamp >> (24 - 8 * b));
            }
            rtpSocket.send(new DatagramPacket(packet, packet.length, to));
        }
    }

    /**
     * The first RTP packet received (now or within twenty seconds) that condition accepts, or null.
     * Packets received before it are dropped.
     */
    public byte[] awaitPacket(Predicate<byte[]> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (packets) {
            while (true) {
                while (!packets.isEmpty()) {
                    // Each packet is removed as it is tested, so a rejected packet is gone for
                    // later calls as well.
                    byte[] packet = packets.remove(0);
                    if (condition.test(packet)) {
                        return packet;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                packets.wait(left);
            }
        }
    }

    /**
     * The file the RTP packets of payload type 96 carry, in sequence order, once the packet with
     * the marker bit has come; null when it does not come within twenty seconds.
     */
    public byte[] awaitFile() throws InterruptedException {
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        // The predicate gathers every type-96 payload as it goes, not just the last one, and stops
        // at the packet with the marker set.
        byte[] last = awaitPacket(packet -> {
            if (payloadType(packet) == 96) {
                // Keyed by sequence number, so the TreeMap puts chunks in order and a repeated
                // packet overwrites its earlier copy.
                chunks.put(sequenceOf(packet), Arrays.copyOfRange(packet, 12, packet.length));
            }
            return payloadType(packet) == 96 && (packet[1] & 0x80) != 0;
        });
        if (last == null) {
            return null;
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (byte[] chunk : chunks.values()) {
            file.write(chunk, 0, chunk.length);
        }
        return file.toByteArray();
    }

    /** The payload type of an RTP packet. */
    public static int payloadType(byte[] packet) {
        // The low seven bits of byte 1; byte 0xE0 gives type 96 with the marker bit set.
        return packet[1] & 0x7F;
    }

    /** The sequence number of an RTP packet. */
    private static int sequenceOf(byte[] packet) {
        // Bytes 2 and 3 read big-endian; 0x01 and 0x02 give 258.
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    private void receiveRtp() {
        // DatagramSocket cuts a datagram longer than these 2048 bytes to the buffer's size.
        byte[] buffer = new byte[2048];
        while (!rtpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                rtpSocket.receive(packet);
                synchronized (packets) {
                    // Copied to the received length because the buffer is reused for the next
                    // datagram.
                    packets.add(Arrays.copyOf(packet.getData(), packet.getLength()));
                    packets.notifyAll();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The value of name="value" (or name=value) in a WWW-Authenticate header. */
    private static String param(String header, String name) {
        // Group 1 holds a quoted value and group 2 an unquoted one ending at a comma or
        // whitespace; for realm="x", nonce=abc the nonce is "abc".
        Matcher value = Pattern.compile(name + "\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        if (!value.find()) {
            // A missing parameter gives null, which the caller puts into the Authorization header
            // as it is.
            return null;
        }
        return value.group(1) != null ? value.group(1) : value.group(2);
    }
}
