/*
 * Checks ByteArray both as a builder and as a reader. As a builder it appends text, numbers,
 * characters and other ByteArrays into a request. As a reader it finds a key in a received SIP
 * response and copies the text after it up to the line's \r. The reading tests share one 503
 * response as input, and each copies into a fresh output with a stated limit.
 */
package com.elvalio.itelmobiledialer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * SIP requests are built in a ByteArray, and headers are read out of received SIP messages with
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class ByteArrayTest {

    private static final String BUSY_RESPONSE = "SIP/2.0 503 Service Unavailable\r\n"
            + "Via: SIP/2.0/UDP 10.0.0.5:5060;rport=5060;branch=z9hG4bK4509123\r\n"
            + "From: <sip:996555123456@sip.example.org>;tag=1113344\r\n"
            + "To: <sip:996700111222@sip.example.org>;tag=as6a1b\r\n"
            + "Call-ID: 1700000000000996700111222@10.0.0.5\r\n"
            + "CSeq: 2 INVITE\r\n"
            + "Reason: SIP;cause=503;text=\"Service Unavailable\"\r\n"
            + "Content-Length: 0\r\n\r\n";

    @Test
    public void appendBuildsARequestFromTextNumbersAndOtherBuffers() {
        ByteArray branch = new ByteArray(50).append("z9hG4bK").append(4509L);
        // It starts with room for only 10 bytes, far fewer than the request needs, so the appends
        // must grow the buffer.
        ByteArray request = new ByteArray(10);
        request.append("INFO sip:").append("*22*").append(2).append('#').append("@sip.example.org")
                .append(" SIP/2.0\r\n").append("Via: SIP/2.0/UDP 10.0.0.5:").append(5060)
                .append(";branch=").append(branch).append("\r\n");

        String expected = "INFO sip:*22*2#@sip.example.org SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 10.0.0.5:5060;branch=z9hG4bK4509\r\n";
        assertEquals(expected, request.toString());
        // The text is all ASCII, so the byte count in length equals the character count.
        assertEquals(expected.length(), request.length);
    }

    @Test
    public void iTelStrstrGivesWhereAHeaderStartsOrMinusOne() {
        ByteArray message = new ByteArray(BUSY_RESPONSE);

        assertEquals(BUSY_RESPONSE.indexOf("Reason: SIP"), message.iTelStrstr("Reason: SIP"));
        // A header that is absent from the message gives -1, as String.indexOf would.
        assertEquals(-1, message.iTelStrstr("Retry-After:"));
    }

    @Test
    public void getStrValueUptoSlashRCopiesWhatFollowsTheKeyUpToTheLineEnd() {
        ByteArray message = new ByteArray(BUSY_RESPONSE);
        ByteArray reason = new ByteArray(300);
        ByteArray cut = new ByteArray(300);

        message.getStrValueUptoSlashR("text=", reason, 300);
        // A limit of 8 keeps the opening quote and the 7 letters of Service.
        message.getStrValueUptoSlashR("text=", cut, 8);

        assertEquals("\"Service Unavailable\"", reason.toString());
        assertEquals("\"Service", cut.toString());
    }

    @Test
    public void getStrUptoSlashRCopiesTheWholeHeaderLineOrNothing() {
        ByteArray message = new ByteArray(BUSY_RESPONSE);
        ByteArray header = new ByteArray(150);

        // The search is case-sensitive: Call-Id: misses Call-ID:, so the output stays empty, and
        // the same output then takes the real match.
        message.getStrUptoSlashR(new ByteArray("Call-Id:"), header, 150);
        assertTrue(header.isEmpty());
        message.getStrUptoSlashR(new ByteArray("Call-ID:"), header, 150);

        // The copied line keeps its key and stops before the \r\n.
        assertEquals("Call-ID: 1700000000000996700111222@10.0.0.5", header.toString());
    }
}
