/*
 * Tells the switch which number was dialed by sending a text/plain SIP INFO addressed to the
 * user's own SIP URI. The request goes out once, through provider.sendPacket to switchAddress, and
 * is not handed to the retransmission thread. The Call-ID is built from provider.callId, and the
 * CSeq comes from the provider's infoCSeq counter.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class DialedNumberInfoSender implements Runnable
{
    final String dialedNumber;
    final DialerService dialerService;

    DialedNumberInfoSender(DialerService service, String dialedNumber)
    {
    	dialerService = service;
        this.dialedNumber = dialedNumber;
    }

    public final void run()
    {
        SIPProvider provider = dialerService.sipProvider;
        // The body is built in its own buffer before the headers are finished, so its byte count
        // is known when Content-Length is written.
        ByteArray body = new ByteArray(100 + dialedNumber.length());
        ByteArray message = new ByteArray(1400 + dialedNumber.length());
        message.append("INFO sip:");
        message.append(provider.userName);
        message.append("@");
        message.append(SIPProvider.getStunInfo().SWITCH_IP);
        message.append(":");
        message.append(SIPProvider.getStunInfo().SWITCH_PORT);
        message.append(" SIP/2.0\r\n");
        message.append("Via: SIP/2.0/UDP ");
        message.append(provider.localIp);
        message.append(":");
        message.append(provider.localPort);
        message.append(";rport;branch=");
        message.append("andrd-G4bKPj");
        SIPProvider.appendRandom(message);
        message.append("\r\n");
        message.append("Max-Forwards: ");
        message.append(70);
        message.append("\r\n");
        message.append("From: ");
        message.append("<sip:");
        message.append(provider.userName);
        message.append("@");
        SIPProvider.appendSwitchHost(message);
        message.append(">;tag=");
        message.append("111");
        SIPProvider.appendRandom(message);
        message.append("\r\n");
        message.append("To: <sip:");
        message.append(provider.userName);
        message.append("@");
        SIPProvider.appendSwitchHost(message);
        message.append(">\r\n");
        message.append("Call-ID: ");
        // The Call-ID is provider.callId followed by appendRandom output and "@" plus the local
        // IP.
        message.append(provider.callId);
        SIPProvider.appendRandom(message);
        message.append("@");
        message.append(provider.localIp);
        message.append("\r\n");
        message.append("CSeq: ");
        // infoCSeq is post-incremented, so each dialed-number INFO gets the next sequence number.
        message.append(provider.infoCSeq++);
        message.append(" INFO");
        message.append("\r\n");
        message.append("Content-Type: text/plain");
        message.append("\r\n");
        message.append("Content-Length:");
        body.append("iTelSwitchPlus:DialedNumber: ");
        body.append(dialedNumber);
        // Content-Length is the body's byte length. For example, the 29-character prefix plus
        // "5551234" gives 36.
        message.append(body.length);
        // The blank line ends the headers, and the body follows it.
        message.append("\r\n\r\n");
        message.append(body);
        message.append("\r\n");
        // A single sendPacket call sends the request to the switch address once.
        provider.sendPacket(provider.socket, message, provider.switchAddress);
    }
}
