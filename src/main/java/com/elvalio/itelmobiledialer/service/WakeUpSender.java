/*
 * Sends a WakeUp SIP UPDATE to a contact or group through the switch, optionally naming extra
 * recipients. run() advances wakeUpCSeq and builds the request, adding X-GroupID for a group and a
 * semicolon-separated member list when members are given. It writes the message straight to the
 * provider's socket only while registered. Nothing happens when the service has no SIP provider.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.NetworkUtil;

final class WakeUpSender implements Runnable
{
    final String target;
    final String[] members;
    final boolean isGroup;
    final DialerService dialerService;

    WakeUpSender(DialerService service, String target, String[] members, boolean isGroup)
    {
    	dialerService = service;
        this.target = target;
        this.members = members;
        this.isGroup = isGroup;
    }

    public final void run()
    {
        if(dialerService.sipProvider != null)
        {
            SIPProvider provider = dialerService.sipProvider;
            long timestamp = System.currentTimeMillis();
            // The counter advances on every run, including runs where nothing is sent because the
            // provider is unregistered.
            provider.wakeUpCSeq++;
            ByteArray inMsg = new ByteArray(1500);  
            inMsg.append("UPDATE sip:").append(target).append("@");
            SIPProvider.appendSwitchHost(inMsg);
            inMsg.append(" SIP/2.0\r\n");
            // The branch is the fixed text "andrd-4bKWMS21584" followed by appendRandom output.
            inMsg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(':').append(provider.localPort).append(";rport;branch=").append("andrd-");
            inMsg.append("4bKWMS21584");
            SIPProvider.appendRandom(inMsg);
            inMsg.append("\r\n");
            inMsg.append("From: ").append("<sip:").append(provider.userName.toString()).append("@");
            SIPProvider.appendSwitchHost(inMsg);
            inMsg.append(">;tag=").append("111");
            SIPProvider.appendRandom(inMsg);
            inMsg.append("\r\n");
            inMsg.append("To: <sip:").append(target);
            inMsg.append("@");
            SIPProvider.appendSwitchHost(inMsg);
            inMsg.append(">\r\n");
            // The Call-ID is new for each message: current time, then target, then
            // getUniqueSuffix.
            inMsg.append("Call-ID: ").append((new StringBuilder()).append(System.currentTimeMillis()).append(target).append(NetworkUtil.getUniqueSuffix()).toString()).append("\r\n");
            inMsg.append("CSeq: ").append(provider.wakeUpCSeq).append(" UPDATE\r\n");
            inMsg.append("Timestamp: ").append(timestamp).append("\r\n");
            // The Contact puts the user name at the local IP and port, with expires set to 60.
            inMsg.append("Contact: ").append("<sip:").append(provider.userName.toString()).append("@").append(provider.localIp).append(':').append(provider.localPort).append(">;expires=").append(60).append("\r\n");
            inMsg.append("Max-Forwards: ").append(70).append("\r\n");
            inMsg.append("Event: WakeUp\r\n");
            if(isGroup)
                inMsg.append("X-GroupID: ").append(target).append("\r\n");
            // A null or empty array leaves out the additional-recipient header altogether.
            if(members != null && members.length > 0)
            {
                ByteArray memberList = new ByteArray(500);
                for(int j = 0; j < members.length; j++)
                    memberList.append(members[j]).append(";");
                // drop the trailing separator
                memberList.length--;
                inMsg.append("X-iTelSwitchPlusAdditionalToList: ").append(memberList).append("\r\n");
            }
            inMsg.append("Content-Length: ").append(0).append("\r\n");
            // The request is written to the socket only while the provider is registered.
            // Otherwise it is dropped.
            if(SIPProvider.registered)
                provider.send(provider.socket, inMsg);
        }
    }
}
