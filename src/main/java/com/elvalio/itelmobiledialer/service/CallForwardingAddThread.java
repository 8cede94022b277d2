/*
 * Builds a SIP INFO request that asks the switch to add or change call forwarding to the given
 * number, then hands it to the provider's retransmission thread. run() first stops any INFO
 * retransmission in progress, resets the provider's forwarding response map and sets the request
 * kind. It then writes the request line and the Via, From, To, Call-ID, CSeq, Max-Forwards and
 * Content-Length headers in that order. The Call-ID is kept in forwardingCallId and the CSeq comes
 * from forwardingCSeq. The disable and query threads overwrite and advance these same fields.
 * Nothing happens when the service has no SIP provider.
 */
package com.elvalio.itelmobiledialer.service;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.HashMap;

final class CallForwardingAddThread extends Thread
{
    final String code;
    final DialerService dialerService;

    CallForwardingAddThread(DialerService service, String code)
    {
        super();
        dialerService = service;
        this.code = code;
    }

    public final void run()
    {
        if(dialerService.sipProvider != null)
        {
            SIPProvider provider = dialerService.sipProvider;
            {
            	ByteArray forwardNumber = new ByteArray(code);
            	Log.v("callForwarding", "sendCallForwardingAddOrChangeMessage");
                // Cancelling INFO first stops an earlier forwarding request from still being
                // retransmitted alongside this one.
                provider.retransmissionThread.cancel(InCallRetransmissionThread.State.INFO);
                // A new map drops any responses collected for a previous forwarding request.
                provider.forwardingResponses = new HashMap<>();
                provider.forwardingRequest = SIPProvider.forwardingAddOrChange;
                ByteArray inMsg = new ByteArray(1400);
                inMsg.append("INFO sip:");
                String basicNumber = "*";
                // The request URI user part is the code text wrapped as "*22*<number>*1#"; for
                // example, code 5551234 gives "*22*5551234*1#". The To header below repeats the
                // same string.
                inMsg.append(basicNumber).append("22").append("*").append(forwardNumber).append("*");
                inMsg.append(1).append("#");
                inMsg.append("@");
                // The request URI takes its host and port from the STUN info's switch address,
                // while From and To use appendSwitchHost instead.
                inMsg.append(SIPProvider.getStunInfo().SWITCH_IP);
                inMsg.append(":");
                inMsg.append(SIPProvider.getStunInfo().SWITCH_PORT);
                inMsg.append(" SIP/2.0\r\n");
                inMsg.append("Via: SIP/2.0/UDP ");
                inMsg.append(provider.localIp);
                inMsg.append(":");
                inMsg.append(provider.localPort);
                inMsg.append(";branch=");
                ByteArray branchBytes = new ByteArray(50);
                // Each request gets a branch made of the fixed prefix plus whatever appendRandom
                // adds, so separate sends do not share a branch value.
                branchBytes.append("z9hG4bK21584".getBytes());
                SIPProvider.appendRandom(branchBytes);
                inMsg.append(branchBytes);
                inMsg.append("\r\n");
                inMsg.append("From: ");
                inMsg.append(provider.userName);
                inMsg.append(" <sip:");
                inMsg.append(provider.userName);
                inMsg.append("@");
                SIPProvider.appendSwitchHost(inMsg);
                inMsg.append(">;tag=");
                inMsg.append("111");
                SIPProvider.appendRandom(inMsg);
                inMsg.append("\r\n");
                inMsg.append("To: <sip:");
                inMsg.append(basicNumber).append("22").append("*").append(forwardNumber).append("*");
                inMsg.append(1).append("#");
                inMsg.append("@");
                SIPProvider.appendSwitchHost(inMsg);
                inMsg.append(">\r\n");
                inMsg.append("Call-ID: ");
                ByteArray callIdBytes = new ByteArray(150);
                // The Call-ID is the current time in milliseconds followed by the user name and
                // appendRandom output, built in its own buffer so it can also be kept as text.
                callIdBytes.append(("" + System.currentTimeMillis() + provider.userName).getBytes());
                SIPProvider.appendRandom(callIdBytes);
                inMsg.append(callIdBytes);
                // This overwrites the Call-ID left by any earlier forwarding request, because all
                // three forwarding threads use this field.
                provider.forwardingCallId = callIdBytes.toString();
                inMsg.append("\r\nCSeq: ");
                
                // Post-increment sends the current value and advances the shared counter. For
                // example, 4 is sent and 5 is left for the next add, disable or query.
                inMsg.append(provider.forwardingCSeq++);
                inMsg.append(" INFO\r\n");
                inMsg.append("Max-Forwards: 70").append("\r\n");
                // There is no body, so the length is the constant 0.
                inMsg.append("Content-Length: 0").append("\r\n");
                // The message goes through the retransmission thread under the INFO state, which
                // is the same state that later forwarding requests cancel.
                provider.retransmissionThread.send(inMsg, InCallRetransmissionThread.State.INFO);
            }
        }
    }
}
