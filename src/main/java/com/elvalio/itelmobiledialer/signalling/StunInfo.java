/*
 * Holds the switch address, the signalling transport choices, the RTP options and the service
 * flags as one serializable object, so the whole set is written and read back in one piece.
 * Default Java serialization carries most fields. writeObject and readObject carry the transient
 * IVR_EXTENSION through its string copy and replace a null signupNumbers list on load.
 * isSwitchAddressInvalid is the single check that a usable host and port are present.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the app knows about its switch and the services the operator allows: the switch's host
 * and port (from the operator server's switch reply), the transport and RTP options sent with
 * calls, and the IM / VoIP / call-through flags. SIPProvider keeps one, SignupManager and
 * SIPProvider write it to the app file STUN_INFO.txt and the provider reads it back at start.
 */
public final class StunInfo implements Serializable {

    /**
     * A fixed id keeps objects already saved to the file readable by this class.
     */
    private static final long serialVersionUID = 1L;

    /** Host of the SIP switch; "" until the operator server has named it. */
    public String SWITCH_IP = "";
    /**
     * Stays 0 until a switch is known, and isSwitchAddressInvalid counts 0 as no address.
     */
    public int SWITCH_PORT = 0;

    /** Calls go out through the carrier (ACTION_CALL) instead of VoIP. */
    public boolean CALLTHROUGH = false;
    public boolean VOIP = true;
    /** Chat is enabled for this user (sign-up reply attribute IM_ENABLE). */
    public boolean IM = true;
    public boolean useTLSforSignaling = false;
    public boolean useTCPforSignaling = false;

    /** Number dialled for the operator's voice menu; empty when the operator has none. */
    public transient ByteArray IVR_EXTENSION = new ByteArray(0);
    /** IVR_EXTENSION's text, the form in which it is saved. */
    private String ivrExtension = "";

    /** Numbers that answer sign-up requests; while there are any the sign-up packet omits the phone. */
    public ArrayList<String> signupNumbers = new ArrayList<String>();

    // RTP options announced to the switch after the headers when byteSaver is on.
    public int byteSaver = 0;
    public boolean allowIMEISend = false;
    public boolean useTCPforRTP = false;
    public boolean randomOutgoingPacket = false;
    public int duplicateOutgoingPacket = 0;
    public int useXorRTP = 0;
    public int useOneByteSequence = 0;
    public int sendDummyBigFrame = 0;
    public int enableSocialBypass = 0;
    /** RTP header length agreed with the switch; 0 for the standard header. */
    private int rtpHeaderLength = 0;

    public int getRtpHeaderLength() {
        return rtpHeaderLength;
    }

    /** True while no usable switch address is known: no host, or a port outside 1..65535. */
    public boolean isSwitchAddressInvalid() {
        // Example: host "" or "  " is invalid whatever the port, and a host with port 65536 or 0
        // is also invalid, while a host with port 5060 passes.
        return SWITCH_IP == null || SWITCH_IP.trim().isEmpty() || SWITCH_PORT <= 0 || SWITCH_PORT > 65535;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // IVR_EXTENSION is transient and is skipped by default serialization, so its text is
        // copied into the saved string field before the fields are written.
        ivrExtension = IVR_EXTENSION == null ? "" : IVR_EXTENSION.toString();
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilds the ByteArray from the saved text, with "" standing in for null, so
        // IVR_EXTENSION is never null after loading.
        IVR_EXTENSION = new ByteArray(ivrExtension == null ? "" : ivrExtension);
        // A stream without the list leaves the field null, so it is replaced with an empty list
        // that callers can add to.
        if (signupNumbers == null) {
            signupNumbers = new ArrayList<String>();
        }
    }
}
