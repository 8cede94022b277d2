// Stand-in for the operator's SIP message reader: one SIP request or response as text, read
// leniently (CRLF or LF line ends, header names in any case, a missing blank line after the
// headers), as the app's service/* senders and signalling.SIPProvider write them.
package operatorserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One SIP message: its start line, its header lines in order ("Name: value") and the bytes
 * after the blank line. The text is kept as ISO-8859-1 so that toBytes() gives the body back
 * byte for byte; getBody() decodes it as UTF-8. Shared by SipServer and the tests' SIP client.
 */
public final class SipMessage {

    private static final Pattern USER = Pattern.compile("sips?:([^@;>\\s]+)@");
    private static final Pattern BRANCH = Pattern.compile(";\\s*branch=([^;,\\s]+)");
    private static final SecureRandom RANDOM = new SecureRandom();

    String startLine;
    final List<String> headerLines = new ArrayList<>();
    String body = "";

    private SipMessage() {
    }

    /** Reads data[0..length) as a SIP message; null when it has no SIP start line. */
    public static SipMessage parse(byte[] data, int length) {
        String text = new String(data, 0, length, StandardCharsets.ISO_8859_1);
        int headEnd = text.indexOf("\r\n\r\n");
        int bodyStart = headEnd + 4;
        if (headEnd < 0) {
            headEnd = text.indexOf("\n\n");
            bodyStart = headEnd + 2;
        }
        if (headEnd < 0) {
            // no blank line (e.g. TypingNotifier ends after Content-Length): all headers
            headEnd = text.length();
            bodyStart = text.length();
        }
        String[] lines = text.substring(0, headEnd).split("\r?\n");
        SipMessage message = new SipMessage();
        message.startLine = lines[0].trim();
        if (!message.startLine.startsWith("SIP/2.0 ") && !message.startLine.endsWith(" SIP/2.0")) {
            return null;
        }
        for (int i = 1; i < lines.length; i++) {
            if (lines[i].indexOf(':') > 0) {
                message.headerLines.add(lines[i].trim());
            }
        }
        message.body = text.substring(bodyStart);
        return message;
    }

    /** A request with the given start line, e.g. "MESSAGE sip:996...@127.0.0.1:5060 SIP/2.0". */
    public static SipMessage request(String startLine) {
        SipMessage message = new SipMessage();
        message.startLine = startLine;
        return message;
    }

    /**
     * The final (or provisional) response to this request: its Via lines, From, To (with toTag
     * added when the To has no tag yet), Call-ID and CSeq, and no body.
     */
    public SipMessage createResponse(int code, String reason, String toTag) {
        SipMessage response = new SipMessage();
        response.startLine = "SIP/2.0 " + code + " " + reason;
        for (String via : getHeaders("Via")) {
            response.headerLines.add("Via: " + via);
        }
        response.headerLines.add("From: " + getHeader("From"));
        String to = getHeader("To");
        response.headerLines.add("To: " + (to.toLowerCase(Locale.ROOT).contains(";tag=") ? to : to + ";tag=" + toTag));
        response.headerLines.add("Call-ID: " + getHeader("Call-ID"));
        response.headerLines.add("CSeq: " + getHeader("CSeq"));
        return response;
    }

    /** Adds a header line ("Name: value") after the present ones. */
    public SipMessage addHeader(String line) {
        headerLines.add(line);
        return this;
    }

    /** Sets the body to text (UTF-8) and writes its Content-Type and Content-Length. */
    public SipMessage setBody(String contentType, String text) {
        body = new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
        if (contentType != null) {
            headerLines.add("Content-Type: " + contentType);
        }
        headerLines.add("Content-Length: " + body.length());
        return this;
    }

    public boolean isRequest() {
        return !startLine.startsWith("SIP/2.0 ");
    }

    /** The request's method, or for a response the method its CSeq names. */
    public String getMethod() {
        if (isRequest()) {
            return startLine.substring(0, startLine.indexOf(' '));
        }
        String cseq = getHeader("CSeq");
        return cseq == null ? "" : cseq.substring(cseq.lastIndexOf(' ') + 1);
    }

    /** The request URI, e.g. "sip:996555000111@127.0.0.1:5060". */
    public String getRequestUri() {
        return startLine.substring(startLine.indexOf(' ') + 1, startLine.lastIndexOf(' '));
    }

    /** A response's status code. */
    public int getStatusCode() {
        return Integer.parseInt(startLine.split(" ")[1]);
    }

    /** The value of the first header with this name (any case), or null. */
    public String getHeader(String name) {
        List<String> values = getHeaders(name);
        return values.isEmpty() ? null : values.get(0);
    }

    /** The values of every header with this name (any case), in order. */
    public List<String> getHeaders(String name) {
        List<String> values = new ArrayList<>();
        for (String line : headerLines) {
            int colon = line.indexOf(':');
            if (line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                values.add(line.substring(colon + 1).trim());
            }
        }
        return values;
    }

    /** Replaces the value of the first header with this name, or adds the header. */
    void setHeader(String name, String value) {
        for (int i = 0; i < headerLines.size(); i++) {
            String line = headerLines.get(i);
            if (line.substring(0, line.indexOf(':')).trim().equalsIgnoreCase(name)) {
                headerLines.set(i, name + ": " + value);
                return;
            }
        }
        headerLines.add(name + ": " + value);
    }

    /** The body as UTF-8 text, cut to Content-Length when that is shorter. */
    public String getBody() {
        String text = body;
        String length = getHeader("Content-Length");
        if (length != null) {
            try {
                int n = Integer.parseInt(length);
                if (n < text.length()) {
                    text = text.substring(0, n);
                }
            } catch (NumberFormatException e) {
                // lenient: keep the whole body
            }
        }
        return new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    /** The message as sent on the wire, CRLF line ends and a blank line before the body. */
    public byte[] toBytes() {
        StringBuilder text = new StringBuilder(startLine).append("\r\n");
        for (String line : headerLines) {
            text.append(line).append("\r\n");
        }
        text.append("\r\n").append(body);
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return new String(toBytes(), StandardCharsets.ISO_8859_1);
    }

    /** The user part of the first sip: URI in text (a URI or a From/To value), or null. */
    public static String userOf(String text) {
        if (text == null) {
            return null;
        }
        Matcher user = USER.matcher(text);
        return user.find() ? user.group(1) : null;
    }

    /** The branch parameter of a Via value, or null. */
    public static String branchOf(String via) {
        Matcher branch = via == null ? null : BRANCH.matcher(via);
        return branch != null && branch.find() ? branch.group(1) : null;
    }

    /**
     * The RFC 2617 digest response without qop: MD5(HA1:nonce:HA2), HA1 = MD5(user:realm:password),
     * HA2 = MD5(method:uri), in lower-case hex.
     */
    public static String digestResponse(String user, String realm, String password, String method, String uri,
            String nonce) {
        return md5Hex(md5Hex(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5Hex(method + ":" + uri));
    }

    static String md5Hex(String text) {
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

    /** Random lower-case hex digits, bytes * 2 of them, for tags, branches and nonces. */
    public static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
