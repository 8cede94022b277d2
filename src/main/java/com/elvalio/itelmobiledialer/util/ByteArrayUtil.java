/*
 * Hashes a buffer's content with MD5 and writes the digest as hex text onto another buffer.
 */
package com.elvalio.itelmobiledialer.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest used to prove the credentials in signup, block-list, history and key packets.
 */
public final class ByteArrayUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Appends to out the MD5 digest of in's content as 32 lower-case hex characters. The callers
     * pass the nonce, user name and password (or session key) run together as in.
     */
    public static void encode(ByteArray out, ByteArray in) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this failure is rethrown
            // unchecked instead of being passed to callers.
            throw new IllegalStateException(e);
        }
        md5.update(in.arr, in.offset, in.length);
        for (byte b : md5.digest()) {
            // The high nibble goes first, then the low one, so the byte 0x3c gives "3c". Masking
            // with 0xF undoes the sign extension of negative bytes.
            out.append(HEX[(b >> 4) & 0xF]);
            out.append(HEX[b & 0xF]);
        }
    }
}
