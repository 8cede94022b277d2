package com.elvalio.itelmobiledialer.signalling;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operatorserver.SipMessage;

/**
 * A second SIP user for the tests, on its own UDP socket on 127.0.0.1: it registers with the
 * operator server's switch (answering the digest challenge), answers every request it receives
 * with 200 OK and keeps it for assertions, and sends MESSAGE and UPDATE requests to a number.
 * Requests are addressed as the app addresses them, number@switchHost:switchPort.
 */
public final class TestSipUser implements Closeable {

    private static final long TIMEOUT_MS = 5000;

    private final String number;
    private final String password;
    private final String switchHost;
    private final InetSocketAddress switchAddress;
    private final DatagramSocket socket;
    private final String localAddress;
    private final String fromTag = SipMessage.randomHex(4);
    private final Thread receiver;
    private final List<SipMessage> received = new ArrayList<>();
    private final List<SipMessage> unclaimed = new ArrayList<>();
    private final BlockingQueue<SipMessage> responses = new LinkedBlockingQueue<>();
    private int cseq;

    /** A user with this number and password, for the switch at 127.0.0.1:switchPort. */
    public TestSipUser(String number, String password, int switchPort) throws IOException {
        this.number = number;
        this.password = password;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        switchAddress = new InetSocketAddress(loopback, switchPort);
        switchHost = loopback.getHostAddress() + ":" + switchPort;
        socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        localAddress = loopback.getHostAddress() + ":" + socket.getLocalPort();
        receiver = new Thread(this::receive, "TestSipUser " + number);
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Registers for 60 seconds: REGISTER, and on a 401 the same REGISTER again with the digest
     * of the challenge. Returns the final status code (200, or 403 for a wrong password).
     */
    public int register() throws IOException {
        String callId = SipMessage.randomHex(8) + "@127.0.0.1";
        SipMessage answer = sendAndWait(registerRequest(callId, null));
        if (answer.getStatusCode() == 401) {
            String challenge = answer.getHeader("WWW-Authenticate");
            String realm = param(challenge, "realm");
            String nonce = param(challenge, "nonce");
            String uri = "sip:" + switchHost;
            String response = SipMessage.digestResponse(number, realm, password, "REGISTER", uri, nonce);
            answer = sendAndWait(registerRequest(callId, "Digest username=\"" + number + "\", realm=\"" + realm
                    + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5"));
        }
        return answer.getStatusCode();
    }

    /** Sends text (text/plain) in a MESSAGE to number, with any extra header lines; returns the status code. */
    public int sendMessage(String to, String text, String... headers) throws IOException {
        SipMessage request = newRequest("MESSAGE", to, SipMessage.randomHex(8) + "@127.0.0.1", headers);
        return sendAndWait(request.setBody("text/plain", text)).getStatusCode();
    }

    /**
     * Sends an UPDATE to number with the given header lines (e.g. "Event: IM", "X-Status: typing"
     * as TypingNotifier does); returns the status code.
     */
    public int sendUpdate(String to, String... headers) throws IOException {
        SipMessage request = newRequest("UPDATE", to, SipMessage.randomHex(8) + "@127.0.0.1", headers);
        return sendAndWait(request.addHeader("Content-Length: 0")).getStatusCode();
    }

    /**
     * The next received request of this method not returned before, waiting up to five seconds
     * for it; null when none comes.
     */
    public SipMessage awaitRequest(String method) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (received) {
            while (true) {
                for (SipMessage request : unclaimed) {
                    if (request.getMethod().equals(method)) {
                        unclaimed.remove(request);
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Every request received so far, in order. */
    public List<SipMessage> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        socket.close();
        try {
            receiver.join(2000);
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
        return request.addHeader("Content-Length: 0");
    }

    private SipMessage newRequest(String method, String to, String callId, String... headers) {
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
        byte[] data = request.toBytes();
        socket.send(new DatagramPacket(data, data.length, switchAddress));
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            for (long left = TIMEOUT_MS; left > 0; left = end - System.currentTimeMillis()) {
                SipMessage response = responses.poll(left, TimeUnit.MILLISECONDS);
                if (response != null && response.getStatusCode() >= 200
                        && response.getHeader("Call-ID").equals(request.getHeader("Call-ID"))
                        && response.getHeader("CSeq").equals(request.getHeader("CSeq"))) {
                    return response;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new SocketTimeoutException("no final response to " + request.getMethod() + " from the switch");
    }

    private void receive() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                SipMessage message = SipMessage.parse(packet.getData(), packet.getLength());
                if (message == null) {
                    continue;
                }
                if (!message.isRequest()) {
                    responses.add(message);
                    continue;
                }
                if (!message.getMethod().equals("ACK")) {
                    byte[] ok = message.createResponse(200, "OK", fromTag).addHeader("Content-Length: 0").toBytes();
                    socket.send(new DatagramPacket(ok, ok.length, packet.getSocketAddress()));
                }
                synchronized (received) {
                    received.add(message);
                    unclaimed.add(message);
                    received.notifyAll();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The value of name="value" (or name=value) in a WWW-Authenticate header. */
    private static String param(String header, String name) {
        Matcher value = Pattern.compile(name + "\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        if (!value.find()) {
            return null;
        }
        return value.group(1) != null ? value.group(1) : value.group(2);
    }
}
