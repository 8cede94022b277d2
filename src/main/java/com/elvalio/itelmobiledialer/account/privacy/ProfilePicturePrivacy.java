/*
 * Answers a server privacy callback by sending the user's profile-picture privacy level over the
 * signaling connection. handleSetPrivacyCallback walks the incoming type-length-value attributes
 * looking for a password nonce. Once it has one, it reads PROFILE_PICTURE_PRIVACY from
 * AccountPreferences and builds packets with buildPrivacyPacket, each carrying a password value
 * derived from that nonce, the user number and the stored password. Levels 0 and 2 send one
 * packet; level 1 sends the contact list in batches of 50. AccountPreferences must already be set
 * up for the current user.
 */
package com.elvalio.itelmobiledialer.account.privacy;

import android.util.Log;

import com.elvalio.itelmobiledialer.account.AccountPreferences;
import com.elvalio.itelmobiledialer.signaling.SignalingConnection;
import com.elvalio.itelmobiledialer.storage.MemoryCache;
import com.elvalio.itelmobiledialer.storage.UserSession;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.util.ArrayList;

public final class ProfilePicturePrivacy {
    /**
     * Writes a 4-byte header and then attributes, each a 2-byte type, a 2-byte length and the
     * value, into buf and returns the total byte count. Only the low length byte carries the size,
     * so each value must be under 256 bytes, and buf must hold the whole packet; callers pass 1000
     * bytes.
     */
    private static int buildPrivacyPacket(byte buf[], String nonce,
                                          ArrayList<String> users, boolean show) {
        int i;
        int pos;
        ByteArray password;
        byte bytes[];
        ByteArray passwordWithSalt;
        // bytes 2-3 hold the packet length, filled in at the end
        buf[0] = 0;
        buf[1] = 112;
        buf[4] = 0;
        buf[5] = 1; // attribute type 1
        bytes = UserSession.getUserNumber().getBytes();
        buf[6] = 0;
        buf[7] = (byte) bytes.length; // length
        // The username value starts at offset 8, after the 4-byte packet header and the 4-byte
        // attribute header.
        pos = 8;
        for (i = 0; i < bytes.length; i++)
            buf[pos++] = bytes[i]; // value: username
        buf[pos++] = 0;
        buf[pos++] = 5; // type: password_nonce(05)
        bytes = nonce.getBytes();
        buf[pos++] = 0;
        buf[pos++] = (byte) bytes.length; // length
        for (i = 0; i < bytes.length; i++)
            // password_nonce
            buf[pos++] = bytes[i];

        buf[pos++] = 0;
        buf[pos++] = 2; // type: password
        password = new ByteArray(100);
        passwordWithSalt = new ByteArray(100);
        // The order nonce, user number, password is what ByteArrayUtil.encode turns into the
        // password value; its length must fit one byte.
        passwordWithSalt.append(nonce).append(UserSession.getUserNumber())
                .append(UserSession.getPassword());
        ByteArrayUtil.encode(password, passwordWithSalt);
        byte passwordBytes[] = password.getBytes();
        buf[pos++] = 0;
        buf[pos++] = (byte) passwordBytes.length;
        for (i = 0; i < passwordBytes.length; i++)
            buf[pos++] = passwordBytes[i];

        buf[pos++] = 0;
        buf[pos++] = -90; // type: privacy_quid
        buf[pos++] = 0;
        buf[pos++] = 2; // length: 2 octets
        // The privacy value is two bytes: a 0 and then 1 (show) or 0 (do not show).
        buf[pos++] = 0;

        if (show) { // if true show to each,<value> = 1
            buf[pos++] = 1;
        } else {
            buf[pos++] = 0; // if false, do not show to each
        }

        // Each listed user gets its own phone-ID attribute; a null list yields a single phone-ID
        // attribute with value "-1" instead.
        if (users != null) {
            for (String user : users) {
                buf[pos++] = 0;
                buf[pos++] = -96; // type: phoneID of single user
                byte userBytes[] = user.getBytes();

                buf[pos++] = 0;
                buf[pos++] = (byte) userBytes.length; // length

                for (int j = 0; j < userBytes.length; j++) {
                    buf[pos++] = userBytes[j];
                }
            }
        } else {
            buf[pos++] = 0;
            buf[pos++] = -96; // type: phoneID of single user
            byte userBytes[] = "-1".getBytes();

            buf[pos++] = 0;
            buf[pos++] = (byte) userBytes.length; // length

            for (int j = 0; j < userBytes.length; j++) {
                buf[pos++] = userBytes[j];
            }
        }

        // The total length, header included, is written big-endian; for example pos 300 gives
        // buf[2] = 1 and buf[3] = 44.
        buf[2] = (byte) ((pos >> 8) & 0xff);
        buf[3] = (byte) (pos & 0xff);
        return pos;
    }

    /**
     * Bytes 2-3 of data give a big-endian length, clamped to the array size; data shorter than 4
     * bytes is ignored.
     */
    public static void handleSetPrivacyCallback(byte[] data) {
        String nonce = null;
        int index = 2;

        if (data == null || data.length < 4) {
            return;
        }
        int attrLen = (data[index++] & 0xff) << 8;
        attrLen |= (data[index++] & 0xff);
        if (attrLen > data.length) {
            attrLen = data.length;
        }

        // Attributes start right after the 4-byte header.
        index = 4;

        // attributes follow as type (2 bytes), length (2 bytes), value
        while (index + 4 <= attrLen) {
            int type = (data[index++] & 0xff) << 8;
            type |= (data[index++] & 0xff);
            Log.d("ProfilePicturePrivacy",
                    "processSetProfileStatusPrivacyCallBack: attributeType = "
                            + type);

            int length = (data[index++] & 0xff) << 8;
            length |= (data[index++] & 0xff);
            // A declared length that would run past attrLen ends parsing, and no later attribute
            // is read.
            if (length > attrLen - index) {
                break;
            }

            switch (type) {
                case (0x0005):
                    // A zero-length nonce is ignored; if several nonces arrive, the last one wins.
                    if (length > 0) { // password_nonce
                        ByteArray nonceByteArray = new ByteArray(data, index,
                                length);
                        Log.d("ProfilePicturePrivacy",
                                "processSetProfileStatusPrivacyCallBack: PASSWORD_NONCE: "
                                        + nonceByteArray.toString());
                        nonce = nonceByteArray.toString();
                        index += length;
                    }
                    break;

                case (0x0003):
                    // The request value is only logged and has no effect on what is sent.
                    if (length >= 2) {   // request
                        int requestValue = ((data[index++] & 0xff) << 8) | (data[index++] & 0xff);
                        Log.d("ProfilePicturePrivacy", "processSetProfileStatusPrivacyCallBack: request STATUS: "
                                + requestValue);
                    }
                    break;
                default:
                    // Unknown attribute types are skipped by their declared length.
                    index += length;
                    break;
            }
        }
        // Without a nonce nothing is sent, since every packet needs it for its password value.
        if (nonce != null) {

            int privacy = AccountPreferences.getInt("PROFILE_PICTURE_PRIVACY");
            Log.d("ProfilePicturePrivacy", "changePrivacy: profile picture privacy = " + privacy + " nonce = " + nonce);
            if (privacy == 0) {
                byte buf[] = new byte[1000];
                int len = buildPrivacyPacket(buf, nonce, null, true);
                SignalingConnection.getInstance().send(buf, len);
            } else if (privacy == 1) {
                ArrayList<String> list = new ArrayList<String>(
                        MemoryCache.contactSubscriberLookupKeys.keySet());
                Log.d("ProfilePicturePrivacy", "processSetProfileStatusPrivacyCallBack: subscribers list size = "
                        + list.size());
                // Level 1 splits the contacts into groups of 50, for example 120 contacts give
                // packets with 50, 50 and 20 phone IDs; an empty contact set sends nothing.
                for (int i = 0; i < list.size(); i += 50) {
                    Log.d("ProfilePicturePrivacy", "processSetProfileStatusPrivacyCallBack: outer loop i = " + i);
                    ArrayList<String> phoneIdList = new ArrayList<String>();
                    // The bound check stops the last batch at the end of the list.
                    for (int j = 0; j < 50; j++) {
                        if (i + j < list.size()) {
                            Log.d("ProfilePicturePrivacy", "processSetProfileStatusPrivacyCallBack: inner loop j=" + j);
                            phoneIdList.add(list.get(i + j));

                        }
                    }
                    byte buf[] = new byte[1000];
                    int len = buildPrivacyPacket(buf, nonce, phoneIdList, true);
                    SignalingConnection.getInstance().send(buf, len);
                }
            } else if (privacy == 2) {
                // Level 2 sends the "-1" target with show false; any level other than 0, 1 or 2
                // sends nothing.
                byte buf[] = new byte[1000];
                int len = buildPrivacyPacket(buf, nonce, null, false);
                SignalingConnection.getInstance().send(buf, len);
            }
        }
    }


}
