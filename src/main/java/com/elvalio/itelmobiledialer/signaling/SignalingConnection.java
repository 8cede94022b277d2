/*
 * A holder made once when the class loads; code without access to DialerService reaches the
 * provider through getInstance, and every send is dropped until sipProvider is set and the
 * provider knows the server's address.
 */
package com.elvalio.itelmobiledialer.signaling;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;

/**
 * The running SIPProvider, for code that only needs to send a TLV request to the operator
 * server. DialerService sets sipProvider when it makes the provider.
 */
public final class SignalingConnection {

    private static final SignalingConnection instance = new SignalingConnection();

    public volatile SIPProvider sipProvider;

    public static SignalingConnection getInstance() {
        return instance;
    }

    /** Sends the first len bytes of buf to the operator server; dropped while there is no provider. */
    public void send(byte[] buf, int len) {
        // Read once into a local, so a concurrent change of the volatile field between the check
        // and the send cannot cause a NullPointerException.
        SIPProvider provider = sipProvider;
        if (provider != null && provider.serverAddress != null) {
            // Only the first len bytes go out, and always to serverAddress, never to the switch.
            DatagramPacket packet = new DatagramPacket(buf, len);
            packet.setSocketAddress(provider.serverAddress);
            // sendPacket copies those bytes, so buf may be reused as soon as this returns; on the
            // main thread the send itself runs later on the provider's sender thread.
            provider.sendPacket(packet);
        }
    }
}
