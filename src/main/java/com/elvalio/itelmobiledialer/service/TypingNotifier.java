/*
 * Sends a "typing" SIP UPDATE for a chat to the switch, limited to at most one send every 900 ms.
 * The limit uses lastTypingTime on the provider, so it covers every target, not each chat
 * separately. run() checks the limit, advances typingCSeq, builds the headers, and adds X-GroupID
 * for a group chat. The message is written straight to the socket, and only while the provider is
 * registered.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

final class TypingNotifier implements Runnable
{
    final String fromNumber;
    final String targetNumber;
    final boolean isGroup;
    final DialerService dialerService;

    TypingNotifier(DialerService service, String from, String target, boolean group)
    {
    	dialerService = service;
        fromNumber = from;
        targetNumber = target;
        isGroup = group;
    }

    public final void run()
    {
        if(dialerService.sipProvider != null)
        {
            SIPProvider provider = dialerService.sipProvider;
            // Every message gets a new Call-ID made of the target, the current time and
            // getUniqueSuffix, so typing updates are not grouped into one dialog.
            String callId = (new StringBuilder()).append(targetNumber).append(System.currentTimeMillis()).append(NetworkUtil.getUniqueSuffix()).toString();
            long now = System.currentTimeMillis();
            // typing notifications are sent at most once per 900 ms
            if(now - provider.lastTypingTime < 900L)
            {
                return;
            }
            // The time is saved only when a send goes ahead. For example, calls at 0, 500 and 1000
            // ms send at 0 and at 1000.
            provider.lastTypingTime = now;
            // The counter is pre-incremented, so the header below shows the new value.
            provider.typingCSeq++;
            ByteArray inMsg = new ByteArray(1500);
            inMsg.append("UPDATE sip:").append(targetNumber).append("@");
            SIPProvider.appendSwitchHost(inMsg);
            inMsg.append(" SIP/2.0\r\n");
            inMsg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(':').append(provider.localPort).append(";rport;branch=").append("andrd-d4bKWMS21584");
            SIPProvider.appendRandom(inMsg);
            inMsg.append("\r\n");
            inMsg.append("From: ").append("<sip:").append(fromNumber).append("@");
            SIPProvider.appendSwitchHost(inMsg);
            inMsg.append(">;tag=").append("111");
            SIPProvider.appendRandom(inMsg);
            inMsg.append("\r\n");
            inMsg.append("To: <sip:").append(targetNumber);
            inMsg.append("@");
            SIPProvider.appendSwitchHost(inMsg);
            inMsg.append(">\r\n");
            inMsg.append("Call-ID: ").append(callId).append("\r\n");
            inMsg.append("CSeq: ").append(provider.typingCSeq).append(" UPDATE\r\n");
            // The Timestamp header uses the same instant as the rate check.
            inMsg.append("Timestamp: ").append(now).append("\r\n");
            inMsg.append("Contact: ");
            inMsg.append("<sip:");
            inMsg.append(fromNumber);
            inMsg.append("@");
            inMsg.append(provider.localIp);
            inMsg.append(":");
            inMsg.append(provider.localPort);
            // The Contact gives the sender at the local IP and port, with expires set to 60.
            inMsg.append(">;expires=").append(60).append("\r\n");
            inMsg.append("Max-Forwards: 70\r\n");
            inMsg.append("Event: IM\r\n");
            inMsg.append("X-Status: typing\r\n");
            if(isGroup)
                inMsg.append("X-GroupID: ").append(targetNumber).append("\r\n");
            inMsg.append("Content-Length: ").append(0).append("\r\n");
            // When not registered, the message is dropped, but the time and CSeq have already
            // advanced, so the next call within 900 ms is still held back.
            if(SIPProvider.registered)
                provider.send(provider.socket, inMsg);
        }
    }
}
