/*
 * Both directions share start, which keys XSalsa20 and spends its first 32 keystream bytes on the
 * Poly1305 key, so message bytes are enciphered from keystream offset 32 on. Sealing enciphers
 * first and then authenticates the cipher text. Opening authenticates the cipher text first and
 * deciphers only when the tag matches, so a changed box gives null without producing plain bytes.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import android.util.Base64;

import org.bouncycastle.crypto.engines.XSalsa20Engine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

/**
 * Seals and opens end-to-end encrypted message texts: NaCl's secretbox (XSalsa20 and Poly1305). A box is
 * the 16-byte authenticator followed by the cipher text, as crypto_secretbox_easy makes it; boxes,
 * keys and nonces travel as Base64 text.
 */
public final class End2EndEncryption {

	/**
	 * The Poly1305 tag length; the tag fills the first 16 bytes of every box.
	 */
	private static final int MAC_SIZE = 16;

	/**
	 * The plain bytes of cipher (the Base64 text of a box) sealed with key (32 bytes) and nonce
	 * (24 bytes), both Base64; null when the box does not open with them.
	 */
	public static byte[] decrypt(byte[] cipher, String key, String nonce)
	{
		byte[] box = Base64.decode(cipher, Base64.DEFAULT);
		// A box shorter than the tag cannot hold one. An empty plain text makes a box of exactly
		// 16 bytes, which passes here and opens to an empty array.
		if (box.length < MAC_SIZE) {
			return null;
		}

		XSalsa20Engine stream = new XSalsa20Engine();
		Poly1305 mac = start(stream, false, key, nonce);
		mac.update(box, MAC_SIZE, box.length - MAC_SIZE);
		byte[] tag = new byte[MAC_SIZE];
		mac.doFinal(tag, 0);
		// The computed tag is compared with the box's first 16 bytes in constant time.
		if (!Arrays.constantTimeAreEqual(MAC_SIZE, tag, 0, box, 0)) {
			return null;
		}

		byte[] plain = new byte[box.length - MAC_SIZE];
		// The stream is already 32 bytes in from start, the same offset encrypt used, so the
		// keystream lines up.
		stream.processBytes(box, MAC_SIZE, plain.length, plain, 0);
		return plain;
	}

	/**
	 * The Base64 text of the box that seals plain with key (32 bytes) and nonce (24 bytes), both
	 * Base64, as crypto_secretbox_easy makes it; decrypt opens it with the same key and nonce.
	 */
	public static String encrypt(byte[] plain, String key, String nonce)
	{
		XSalsa20Engine stream = new XSalsa20Engine();
		Poly1305 mac = start(stream, true, key, nonce);
		// A 5-byte text makes a 21-byte box: the tag at 0 to 15 and the cipher text at 16 to 20.
		byte[] box = new byte[MAC_SIZE + plain.length];
		stream.processBytes(plain, 0, plain.length, box, MAC_SIZE);
		mac.update(box, MAC_SIZE, plain.length);
		// The tag is written into the front slot left free above.
		mac.doFinal(box, 0);
		// NO_WRAP keeps the box on one line, and decrypt's DEFAULT decoding reads it back.
		return Base64.encodeToString(box, Base64.NO_WRAP);
	}

	/** Starts stream with key and nonce; its first 32 bytes are the one-time key of the Poly1305 returned. */
	private static Poly1305 start(XSalsa20Engine stream, boolean sealing, String key, String nonce)
	{
		stream.init(sealing, new ParametersWithIV(new KeyParameter(Base64.decode(key, Base64.DEFAULT)),
				Base64.decode(nonce, Base64.DEFAULT)));
		byte[] macKey = new byte[32];
		// Enciphering 32 zero bytes gives the raw keystream, which becomes the one-time MAC key
		// and moves the stream past those bytes.
		stream.processBytes(macKey, 0, macKey.length, macKey, 0);
		Poly1305 mac = new Poly1305();
		mac.init(new KeyParameter(macKey));
		return mac;
	}
}
