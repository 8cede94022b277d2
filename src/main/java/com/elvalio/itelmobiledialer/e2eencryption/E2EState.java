/*
 * Shared static state: the last nonce, public key and seed received, plus each target's retry
 * thread.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import java.util.HashMap;

public final class E2EState {

	public static String pendingNonce = null;
	public static String pendingPublicKey = null;
	public static String pendingSeed = null;

	public static HashMap<String, Thread> pendingRequests = new HashMap <String, Thread> ();

}
