/*
 * Plain holder with package access and no logic: one object carries a single verification through
 * both of its steps, and done guards against acting twice on the same reply.
 */
package com.elvalio.itelmobiledialer.processor.signup;

/**
 * Progress of one phone or e-mail verification: step 1 asks the server to send a code to target,
 * step 2 sends the code back. The nonce is the one the server's challenge gave.
 */
final class SignupState {
	String nonce;
	/** The status the server replied with, -1 while none has arrived. */
	int verificationStatus = -1;
	/** The phone number or e-mail address being verified. */
	String target;
	/** 0 for a phone number, anything else for an e-mail address. */
	int requestType;
	/**
	 * Which of the two steps described above this verification is in.
	 */
	int step;
	/** The code the user typed, sent in step 2. */
	String code;
	/** Set once the result has been broadcast, so a repeated reply is not broadcast again. */
	boolean done;
}
