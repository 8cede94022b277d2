/*
 * A plain holder with public, mutable fields and no behaviour; the code that fills it decides
 * which of the three are set.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

/**
 * Keys stored for a buddy (public key and seed) or a group (those two and the group private
 * key). A field is null when no key is stored.
 */
public final class EncryptionKeys {

	public String buddyPublicKey;
	public String buddySeed;
	public String groupPrivateKey;

}
