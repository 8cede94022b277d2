/*
 * Transfers the current call. On its own thread, it assembles a REFER request in a ByteArray from
 * the SIP provider's session fields and passes it to the provider's retransmission thread, tagged
 * with the REFER state. Nothing is built unless the service has a provider and that provider holds
 * a callMessage; the Call-ID and Max-Forwards lines are copied from that message. The run changes
 * shared provider state: it sets regenerateBranch, replaces the branch value and increments cseq.
 * As a result, each REFER carries a new branch and a higher sequence number than the request
 * before it. When the STUN info enables it, one extra line of flags follows the blank line that
 * ends the headers.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Builds a SIP REFER request for the current call and hands it to the retransmission thread.
 */
final class SipReferThread extends Thread {
    
    private final String target;
    private final DialerService service;
    
    SipReferThread(final DialerService service, final String target) {
        super();
        this.service = service;
        this.target = target;
    }
    
    @Override
    public final void run() {
        if (service.sipProvider != null) {
            SIPProvider sipProvider = service.sipProvider;
            ByteArray targetBytes = new ByteArray(target);
            if (sipProvider.callMessage != null) {
                // With the flag set true here, the branch check further down always takes the
                // regenerate path for a REFER.
                sipProvider.regenerateBranch = true;
                String referTarget = targetBytes.toString();
                ByteArray request = new ByteArray(2000);
                // Scratch buffer of 150 bytes, reused for each header copied from callMessage. It
                // is reset before each reuse, so no text from an earlier header leaks into the
                // next.
                ByteArray header = new ByteArray(150);
                request.append("REFER sip:");
                request.append(referTarget);
                request.append('@');
                // The Request-URI is sip:target@ followed by the switch host. The same host is
                // used for From, To, Refer-To and Referred-By.
                SIPProvider.appendSwitchHost(request);
                request.append(" SIP/2.0\r\n");
                request.append("Via: SIP/2.0/UDP ");
                request.append(sipProvider.localIp);
                request.append(':');
                request.append(sipProvider.localPort);
                request.append(";rport;branch=");
                if (sipProvider.regenerateBranch) {
                    // The branch restarts from the fixed prefix, and appendRandom then extends it,
                    // so it never carries over the branch of an earlier request.
                    sipProvider.branch.copy("z9hG4bK4509".getBytes());
                    SIPProvider.appendRandom(sipProvider.branch);
                }
                request.append(sipProvider.branch).append("\r\n");
                request.append("From: <sip:");
                request.append(sipProvider.userName);
                request.append("@");
                SIPProvider.appendSwitchHost(request);
                request.append(">");
                request.append(";tag=");
                request.append(sipProvider.fromTag);
                request.append("\r\n");
                request.append("To: <sip:");
                request.append(sipProvider.remoteUser);
                request.append("@");
                SIPProvider.appendSwitchHost(request);
                request.append(">;tag=");
                request.append(sipProvider.toTag);
                header.reset();
                request.append("\r\n");
                // Copies the stored call message's Call-ID text up to the carriage return, at most
                // 150 bytes, so the REFER names the same call. The copied text is appended as is;
                // if the first spelling finds nothing, the Call-Id spelling is tried.
                sipProvider.callMessage.getStrUptoSlashR(new ByteArray("Call-ID:"), header, 150);
                if (header.isEmpty()) {
                    sipProvider.callMessage.getStrUptoSlashR(new ByteArray("Call-Id:"), header, 150);
                }
                request.append(header).append("\r\n");
                header.reset();
                request.append("Refer-To: <sip:");
                request.append(referTarget);
                request.append('@');
                SIPProvider.appendSwitchHost(request);
                request.append(">").append("\r\n");
                request.append("Referred-By: <sip:");
                request.append(sipProvider.userName);
                request.append('@');
                SIPProvider.appendSwitchHost(request);
                request.append(">").append("\r\n");
                // cseq is a counter shared with the provider. It is incremented before being
                // written, so a REFER after CSeq 3 goes out as CSeq 4.
                sipProvider.cseq++;
                request.append("CSeq: ");
                request.append(sipProvider.cseq);
                request.append(" REFER\r\n");
                sipProvider.callMessage.getStrUptoSlashR(new ByteArray("Max-Forwards:"), header, 150);
                // Max-Forwards is added only when the call message has one; otherwise the request
                // has no such header.
                if (!header.isEmpty()) {
                    request.append(header).append("\r\n");
                }
                header.reset();
                // The headers end with the blank line after Content-Type. Expires is fixed at 240
                // and Content-Length at 0.
                request.append("Contact: ").append(sipProvider.displayName).append(" <sip:").append(sipProvider.userName).append('@').append(sipProvider.localIp).append(':').append(sipProvider.localPort).append(">\r\n").append("Expires: 240\r\n").append("User-Agent: ").append(sipProvider.userAgent).append("\r\n").append("Content-Length: 0").append("\r\n").append("Content-Type: application/sdp").append("\r\n\r\n");
                // Only with byteSaver above zero is a flag line added after the headers. The flags
                // are appended back to back with no separator between them, and the line ends with
                // one CRLF.
                if (SIPProvider.getStunInfo().byteSaver > 0) {
                    if (SIPProvider.getStunInfo().allowIMEISend && !sipProvider.imei.isEmpty()) {
                        request.append("IMEI=");
                        request.append(sipProvider.imei);
                    }
                    if (SIPProvider.getStunInfo().useTCPforRTP) {
                        request.append("RTP_Prot:1");
                    }
                    if (SIPProvider.getStunInfo().randomOutgoingPacket) {
                        request.append("RTP_Rand:1");
                    }
                    if (SIPProvider.getStunInfo().duplicateOutgoingPacket != 0) {
                        request.append("RTP_Dup:1");
                    }
                    if (SIPProvider.getStunInfo().useXorRTP != 0) {
                        request.append("RTP_XOR:1");
                    }
                    if (SIPProvider.getStunInfo().useOneByteSequence != 0) {
                        request.append("RTP_ONE_BYTE_SEQ:1");
                    }
                    if (SIPProvider.getStunInfo().sendDummyBigFrame != 0) {
                        request.append("RTP_DMY_BIG_FRM:").append(SIPProvider.getStunInfo().sendDummyBigFrame);
                    }
                    if (SIPProvider.getStunInfo().getRtpHeaderLength() > 0) {
                        request.append("RTP_HDR_LEN:").append(SIPProvider.getStunInfo().getRtpHeaderLength());
                    }
                    if (SIPProvider.getStunInfo().enableSocialBypass == 1) {
                        request.append("RTP_SOCIAL:1");
                    }
                    request.append("\r\n");
                }
                // Delivery and any resending are left to the retransmission thread; this thread
                // ends once the request is handed over.
                sipProvider.retransmissionThread.send(request, InCallRetransmissionThread.State.REFER);
            }
        }
    }
}
