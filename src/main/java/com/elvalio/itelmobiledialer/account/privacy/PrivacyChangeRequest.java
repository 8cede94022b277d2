/*
 * Builds one binary packet by hand and sends it over the shared SignalingConnection. The only link
 * to the reply's handling is the value stored in AccountPreferences before sending.
 */
package com.elvalio.itelmobiledialer.account.privacy;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.signaling.SignalingConnection;
import com.elvalio.itelmobiledialer.storage.UserSession;

/**
 * The first step of a privacy change: asks the operator server for a nonce with request 112
 * carrying only the user. The server's 113 reply makes ProfilePicturePrivacy and/or
 * ProfileStatusPrivacy send the choice stored in AccountPreferences, as
 * KEY_SENDING_CHANGE_REQUEST_FOR says.
 */
public final class PrivacyChangeRequest {

    /**
     * Stores what the change is for (0 the profile picture, 1 the status, anything else both) in
     * KEY_SENDING_CHANGE_REQUEST_FOR and sends the request.
     */
    public static void send(int requestFor) {
        // Stored before the packet is sent, so it is in place when the 113 reply is handled.
        AccountPreferences.putInt("KEY_SENDING_CHANGE_REQUEST_FOR", requestFor);

        // The fixed 100-byte buffer holds the 8 bytes of headers plus a number of up to 92 bytes.
        byte buf[] = new byte[100];
        int pos = 0;
        // bytes 2-3 hold the packet length, filled in at the end
        buf[pos++] = 0;
        // Byte 0 is zero and byte 1 is the packet type, 112.
        buf[pos++] = 112;
        // Skips the two length bytes.
        pos += 2;
        buf[pos++] = 0;
        buf[pos++] = 1; // attribute type 1: username
        byte user[] = UserSession.getUserNumber().getBytes();
        buf[pos++] = 0;
        // The attribute length is one byte after a zero high byte: a 12-digit number writes 0, 12.
        buf[pos++] = (byte) user.length;
        for (int i = 0; i < user.length; i++)
            buf[pos++] = user[i];

        // The length is the total number of bytes written, high byte first. A 12-byte number gives
        // pos 20, so bytes 2 and 3 are 0x00 and 0x14.
        buf[2] = (byte) ((pos >> 8) & 0xff);
        buf[3] = (byte) (pos & 0xff);
        // Only the first pos bytes of the buffer are sent.
        SignalingConnection.getInstance().send(buf, pos);
    }
}
