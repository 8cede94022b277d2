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
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import operatorserver.SipMessage;

/**
 * A second user for the media tests that takes calls and files: on its own SIP socket on
 * 127.0.0.1 it registers with the operator server's switch and answers each INVITE with 200 OK
 * and an SDP naming its RTP socket (m=audio with PCMU and telephone events for a call,
 * m=application for a file), or with the status refuseWith set; other requests get 200 OK. It
 * keeps every RTP packet that reaches its RTP socket, and sends PCMU audio to the address the
 * app's SDP names.
 */
public final class TestRtpPeer implements Closeable {

    private static final long TIMEOUT_MS = 10000;

    private final String number;
    private final String password;
    private final String switchHost;
    private final InetSocketAddress switchAddress;
    private final DatagramSocket sipSocket;
    private final DatagramSocket rtpSocket;
    private final String localAddress;
    private final String tag = SipMessage.randomHex(4);
    private final Thread sipReceiver;
    private final Thread rtpReceiver;
    private final BlockingQueue<SipMessage> responses = new LinkedBlockingQueue<>();
    private final BlockingQueue<SipMessage> invites = new LinkedBlockingQueue<>();
    private final List<byte[]> packets = new ArrayList<>();
    private volatile int refusal;
    private int sequence;

    /** A user with this number and password, for the switch at 127.0.0.1:switchPort. */
    public TestRtpPeer(String number, String password, int switchPort) throws IOException {
        this.number = number;
        this.password = password;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        switchAddress = new InetSocketAddress(loopback, switchPort);
        switchHost = loopback.getHostAddress() + ":" + switchPort;
        sipSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        rtpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        localAddress = loopback.getHostAddress() + ":" + sipSocket.getLocalPort();
        sipReceiver = new Thread(this::receiveSip, "TestRtpPeer SIP " + number);
        sipReceiver.setDaemon(true);
        sipReceiver.start();
        rtpReceiver = new Thread(this::receiveRtp, "TestRtpPeer RTP " + number);
        rtpReceiver.setDaemon(true);
        rtpReceiver.start();
    }

    /** Registers for 60 seconds, answering the digest challenge; returns the final status code. */
    public int register() throws IOException {
        String callId = SipMessage.randomHex(8) + "@127.0.0.1";
        SipMessage answer = sendAndWait(registerRequest(callId, 1, null));
        if (answer.getStatusCode() == 401) {
            String challenge = answer.getHeader("WWW-Authenticate");
            String realm = param(challenge, "realm");
            String nonce = param(challenge, "nonce");
            String uri = "sip:" + switchHost;
            String response = SipMessage.digestResponse(number, realm, password, "REGISTER", uri, nonce);
            answer = sendAndWait(registerRequest(callId, 2, "Digest username=\"" + number + "\", realm=\"" + realm
                    + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5"));
        }
        return answer.getStatusCode();
    }

    /** From now on INVITEs are answered with code instead of 200 OK. */
    public void refuseWith(int code) {
        refusal = code;
    }

    /** The next INVITE received, waiting up to ten seconds; null when none comes. */
    public SipMessage awaitInvite() throws InterruptedException {
        return invites.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends count PCMU packets of 20 ms, each byte of their payload value, to the audio address
     * of invite's SDP.
     */
    public void sendAudio(SipMessage invite, byte value, int count) throws IOException {
        Matcher host = Pattern.compile("c=IN IP4 (\\S+)").matcher(invite.getBody());
        Matcher port = Pattern.compile("m=audio (\\d+)").matcher(invite.getBody());
        if (!host.find() || !port.find()) {
            throw new IOException("no audio address in " + invite.getBody());
        }
        InetSocketAddress to = new InetSocketAddress(host.group(1), Integer.parseInt(port.group(1)));
        byte[] packet = new byte[12 + 160];
        Arrays.fill(packet, 12, packet.length, value);
        packet[0] = (byte) 0x80;
        for (int i = 0; i < count; i++) {
            packet[2] = (byte) (sequence >> 8);
            packet[3] = (byte) sequence;
            long timestamp = 160L * sequence++;
            for (int b = 0; b < 4; b++) {
                packet[4 + b] = (byte) (timestamp >> (24 - 8 * b));
            }
            rtpSocket.send(new DatagramPacket(packet, packet.length, to));
        }
    }

    /**
     * The first RTP packet received (now or within ten seconds) that condition accepts, or null.
     * Packets received before it are dropped.
     */
    public byte[] awaitPacket(Predicate<byte[]> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        synchronized (packets) {
            while (true) {
                while (!packets.isEmpty()) {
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
     * the marker bit has come; null when it does not come within ten seconds.
     */
    public byte[] awaitFile() throws InterruptedException {
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        byte[] last = awaitPacket(packet -> {
            if (payloadType(packet) == 96) {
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
        return packet[1] & 0x7F;
    }

    /** The sequence number of an RTP packet. */
    public static int sequenceOf(byte[] packet) {
        return ((packet[2] & 0xFF) << 8) | (packet[3] & 0xFF);
    }

    @Override
    public void close() {
        sipSocket.close();
        rtpSocket.close();
        try {
            sipReceiver.join(2000);
            rtpReceiver.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private SipMessage registerRequest(String callId, int cseq, String authorization) {
        SipMessage request = SipMessage.request("REGISTER sip:" + switchHost + " SIP/2.0")
                .addHeader("Via: SIP/2.0/UDP " + localAddress + ";rport;branch=z9hG4bK" + SipMessage.randomHex(8))
                .addHeader("Max-Forwards: 70")
                .addHeader("From: <sip:" + number + "@" + switchHost + ">;tag=" + tag)
                .addHeader("To: <sip:" + number + "@" + switchHost + ">")
                .addHeader("Call-ID: " + callId)
                .addHeader("CSeq: " + cseq + " REGISTER")
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">;expires=60")
                .addHeader("Expires: 60");
        if (authorization != null) {
            request.addHeader("Authorization: " + authorization);
        }
        return request.addHeader("Content-Length: 0");
    }

    private SipMessage sendAndWait(SipMessage request) throws IOException {
        byte[] data = request.toBytes();
        sipSocket.send(new DatagramPacket(data, data.length, switchAddress));
        try {
            SipMessage response = responses.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (response != null) {
                return response;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        throw new SocketTimeoutException("no answer to " + request.getMethod() + " from the switch");
    }

    /** Answers an INVITE with refusal, or with 200 OK and the SDP of this side's RTP socket. */
    private SipMessage answerInvite(SipMessage invite) {
        if (refusal != 0) {
            return invite.createResponse(refusal, "Refused", tag).addHeader("Content-Length: 0");
        }
        String media = invite.getBody().contains("m=application")
                ? "m=application " + rtpSocket.getLocalPort() + " RTP/AVP 96\r\na=recvonly\r\n"
                : "m=audio " + rtpSocket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
        return invite.createResponse(200, "OK", tag)
                .addHeader("Contact: <sip:" + number + "@" + localAddress + ">")
                .setBody("application/sdp", "v=0\r\no=" + number + " 0 0 IN IP4 127.0.0.1\r\ns=peer\r\n"
                        + "c=IN IP4 127.0.0.1\r\nt=0 0\r\n" + media);
    }

    private void receiveSip() {
        byte[] buffer = new byte[65535];
        while (!sipSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                sipSocket.receive(packet);
                SipMessage message = SipMessage.parse(packet.getData(), packet.getLength());
                if (message == null) {
                    continue;
                }
                if (!message.isRequest()) {
                    responses.add(message);
                    continue;
                }
                SipMessage answer;
                if (message.getMethod().equals("ACK")) {
                    continue;
                } else if (message.getMethod().equals("INVITE")) {
                    answer = answerInvite(message);
                    invites.add(message);
                } else {
                    answer = message.createResponse(200, "OK", tag).addHeader("Content-Length: 0");
                }
                byte[] data = answer.toBytes();
                sipSocket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receiveRtp() {
        byte[] buffer = new byte[2048];
        while (!rtpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                rtpSocket.receive(packet);
                synchronized (packets) {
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
        Matcher value = Pattern.compile(name + "\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        if (!value.find()) {
            return null;
        }
        return value.group(1) != null ? value.group(1) : value.group(2);
    }
}
