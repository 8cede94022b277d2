/*
 * Runs the two-step phone or email verification exchange over the SIP provider's UDP link. Static
 * builders lay out request packets as type-length-value attributes behind a 4-byte header whose
 * bytes 2-3 hold the total length. handleResponse parses each server reply: a reply with a nonce
 * leads to a signed request built from the shared state, and a reply with a status ends the
 * exchange and broadcasts the result locally. A StatusFetcher thread polls again every two seconds
 * while no status has arrived, and handleResponse stops it by setting its finished flag and
 * interrupting it. The SignupState object holds step, target, code, requestType, nonce, status and
 * done for both sides.
 */
package com.elvalio.itelmobiledialer.processor.signup;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteArrayUtil;

import java.net.DatagramPacket;

public final class SignupManager {
	Context context;

	SIPProvider sipProvider;
	private Thread thread;
	private SignupManager.StatusFetcher fetcher;
	/**
	 * Shared between handleResponse and the fetcher thread: step 1 selects the first request and
	 * step 2 the verify request, and done keeps the result from being broadcast more than once.
	 */
	SignupState state;

	/**
	 * Writes the step 1 request into bytes and returns its total length. The packet holds the
	 * header, then the user number as attribute 1, the nonce as 5, the encoded hash as 2, and the
	 * target as 39 when requestType is 0 or 38 otherwise. Each attribute is two type bytes, a
	 * length whose high byte is written as 0, and the value. The caller's buffer must fit all of
	 * them.
	 */
	private static int buildRequestPacket(byte[] bytes, String nonce,
			String target, int requestType) {
		int pos = 0;
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 45;
		// Skips the two length bytes, which are filled in at the end once pos is known.
		pos += 2;

		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 1;

		byte[] value = DialerService.getUserNumber().getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) value.length;
		for (int i = 0; i < value.length; i++) {
			bytes[pos++] = value[i];
		}

		// nonce
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 5;
		byte[] nonceBytes = nonce.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) nonceBytes.length;
		for (int i = 0; i < nonceBytes.length; i++) {
			bytes[pos++] = nonceBytes[i];
		}

		// hash
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 2;

		ByteArray hash = new ByteArray(100);
		ByteArray hashInput = new ByteArray(100);
		// The hash input is nonce, user number and password concatenated in that order, and
		// whatever ByteArrayUtil.encode produces from it is sent as attribute 2.
		hashInput.append(nonce).append(DialerService
				.getUserNumber()).append(DialerService.getPassword());
		ByteArrayUtil.encode(hash, hashInput);

		byte[] hashBytes = hash.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) hashBytes.length;
		for (int i = 0; i < hashBytes.length; i++) {
			bytes[pos++] = hashBytes[i];
		}

		// phone or email to verify
		if (requestType == 0) {
			bytes[pos++] = (byte) 0;
			bytes[pos++] = (byte) 39;
		} else {
			bytes[pos++] = (byte) 0;
			bytes[pos++] = (byte) 38;
		}
		value = target.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) value.length;
		for (int i = 0; i < value.length; i++) {
			bytes[pos++] = value[i];
		}

		// Stores the final length big-endian, and that length includes the header itself; e.g. pos
		// 300 gives bytes 0x01 and 0x2C.
		bytes[2] = (byte) ((pos >> 8) & 0xff);
		bytes[3] = (byte) (pos & 0xff);

		return pos;
	}

	/**
	 * Same layout as buildRequestPacket with a verification code attribute appended at the end.
	 * StatusFetcher also calls it during step 2, passing the stored nonce.
	 */
	public static int buildVerifyRequestPacket(byte[] bytes, String nonce,
			String target, String code, int requestType) {
		int pos = 0;
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 47;
		pos += 2;

		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 1;

		byte[] value = DialerService.getUserNumber().getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) value.length;
		for (int i = 0; i < value.length; i++) {
			bytes[pos++] = value[i];
		}

		// nonce
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 5;
		byte[] nonceBytes = nonce.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) nonceBytes.length;
		for (int i = 0; i < nonceBytes.length; i++) {
			bytes[pos++] = nonceBytes[i];
		}

		// hash
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) 2;

		ByteArray hash = new ByteArray(100);
		ByteArray hashInput = new ByteArray(100);
		hashInput.append(nonce).append(DialerService.getUserNumber())
				.append(DialerService.getPassword());
		ByteArrayUtil.encode(hash, hashInput);

		byte[] hashBytes = hash.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) hashBytes.length;
		for (int i = 0; i < hashBytes.length; i++) {
			bytes[pos++] = hashBytes[i];
		}

		// phone or email to verify
		if (requestType == 0) {
			bytes[pos++] = (byte) 0;
			bytes[pos++] = (byte) 39;
		} else {
			bytes[pos++] = (byte) 0;
			bytes[pos++] = (byte) 38;
		}
		value = target.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) value.length;
		for (int i = 0; i < value.length; i++) {
			bytes[pos++] = value[i];
		}

		// verification code
		if (requestType == 0) {
			// The code goes under attribute 41 for requestType 0 and 40 otherwise, matching the
			// 39/38 choice made for the target.
			bytes[pos++] = (byte) 0;
			bytes[pos++] = (byte) 41;
		} else {
			bytes[pos++] = (byte) 0;
			bytes[pos++] = (byte) 40;
		}
		value = code.getBytes();
		bytes[pos++] = (byte) 0;
		bytes[pos++] = (byte) value.length;
		for (int i = 0; i < value.length; i++) {
			bytes[pos++] = value[i];
		}

		bytes[2] = (byte) ((pos >> 8) & 0xff);
		bytes[3] = (byte) (pos & 0xff);
		return pos;
	}

	/**
	 * Parses one server reply and acts on it. A nonce with no status triggers a signed request for
	 * the current step. A status of 1 or 0 with no nonce stops polling and broadcasts the result
	 * once. Any other mix, including a reply carrying both a nonce and a status, only updates the
	 * state fields it carries.
	 */
	public final void handleResponse(byte[] buf) {
		// packet length is held in bytes 2-3, attributes start at byte 4
		int pos = 4;
		if (buf == null || buf.length < 4) {
			return;
		}
		// Parsing stops at the declared length or the real buffer end, whichever is smaller; e.g.
		// header bytes 0x00 0x0A on a 20-byte buffer limit parsing to the first 10 bytes.
		int packetLength = ((buf[2] & 255) << 8) | (buf[3] & 255);
		int end = Math.min(packetLength, buf.length);
		String nonce = null;
		int verificationStatus = -1;

		// each attribute: 2-byte type, 2-byte length, value
		while (pos + 4 <= end) {
			// Reads the 2-byte type and the 2-byte length big-endian, masking with 255 so that
			// bytes above 127 are not sign-extended.
			int src = buf[pos++];
			int type = (src & 255) << 8 | (buf[pos++] & 255);
			int valueLength = buf[pos++];
			valueLength = ((valueLength & 255) << 8) | (buf[pos++] & 255);
			// A value that would run past end stops parsing, and attributes read before it stay
			// applied.
			if (valueLength > end - pos) {
				break;
			}
			if (type == 5 && valueLength > 0) {
				ByteArray temp = new ByteArray(buf, pos, valueLength);
				pos += valueLength;
				Log.v("SignupManager", "PASSWORD_NONCE: " + temp.toString());
				nonce = temp.toString();

				state.nonce = nonce;
			} else if (type == 3 && valueLength > 0) {
				// The status value is read as exactly two big-endian bytes, so at least two must
				// remain.
				if (end - pos < 2) {
					break;
				}
				verificationStatus = buf[pos++];
				verificationStatus = (((verificationStatus & 255) << 8) | (buf[pos++] & 255));

				// Recording the status here also makes StatusFetcher stop polling on its next
				// wake-up.
				state.verificationStatus = verificationStatus;

				Log.v("SignupManager", "Verification STATUS: " + verificationStatus);
			} else pos += valueLength;
		}

		// The server answered with a challenge, so the code replies with the request for the
		// current step, signed with this nonce.
		if (nonce != null && verificationStatus == -1) {
			byte[] bytes = new byte[1000];
			int size = state.step == 2 ? buildVerifyRequestPacket(bytes, nonce, state.target, state.code, state.requestType)
					: buildRequestPacket(bytes, nonce, state.target, state.requestType);
			DatagramPacket dp = new DatagramPacket(bytes, size);
			dp.setSocketAddress(this.sipProvider.serverAddress);
			this.sipProvider.sendPacket(dp);
		} else if (nonce == null && verificationStatus == 1) {
			// finished is set before the interrupt to tell the fetcher the exchange ended with a
			// status, so it does not broadcast NETWORK_PROBLEM_ACTION.
			fetcher.finished = true;
			this.thread.interrupt();

			// done keeps a duplicate status reply from causing a second broadcast, and it is set
			// afterwards whether or not a broadcast was sent.
			if (!state.done) {
				if (state.step == 1) {
					Intent intent = new Intent(
							"PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");

					if (state.requestType == 0) {
						intent.putExtra("PHONE_TO_VERIFY", state.target);
					} else {
						intent.putExtra("EMAIL_TO_VERIFY", state.target);
					}

					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS",
							state.verificationStatus);
					// Only this branch, status 1 in step 1, passes the stored nonce on to
					// receivers.
					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_NONCE",
							state.nonce);
					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE",
							state.requestType);

					LocalBroadcastManager.getInstance(
							((DialerService) context).getApplicationContext()).sendBroadcast(
							intent);
				} else if (state.step == 2) {
					Intent intent = new Intent(
							"PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");

					if (state.requestType == 0) {
						intent.putExtra("PHONE_TO_VERIFY", state.target);
					} else {
						intent.putExtra("EMAIL_TO_VERIFY", state.target);
					}

					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS",
							state.verificationStatus);
					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE",
							state.requestType);

					LocalBroadcastManager.getInstance(
							((DialerService) context).getApplicationContext()).sendBroadcast(
							intent);
				}
			}

			state.done = true;
		} else if (nonce == null && verificationStatus == 0) {
			// Status 0 takes the same stop-and-broadcast path as status 1 but adds no nonce extra.
			fetcher.finished = true;
			this.thread.interrupt();

			if (!state.done) {
				if (state.step == 1) {
					Intent intent = new Intent(
							"PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS_ACTION");
					if (state.requestType == 0) {
						intent.putExtra("PHONE_TO_VERIFY", state.target);
					} else {
						intent.putExtra("EMAIL_TO_VERIFY", state.target);
					}

					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_FIRST_STATUS",
							state.verificationStatus);
					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE",
							state.requestType);

					LocalBroadcastManager.getInstance(
							((DialerService) context).getApplicationContext()).sendBroadcast(
							intent);
				} else if (state.step == 2) {
					Intent intent = new Intent(
							"PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS_ACTION");

					if (state.requestType == 0) {
						intent.putExtra("PHONE_TO_VERIFY", state.target);
					} else {
						intent.putExtra("EMAIL_TO_VERIFY", state.target);
					}

					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_SECOND_STATUS",
							state.verificationStatus);
					intent.putExtra("PHONE_OR_EMAIL_VERIFICATION_REQUEST_TYPE",
							state.requestType);

					LocalBroadcastManager.getInstance(
							((DialerService) context).getApplicationContext()).sendBroadcast(
							intent);
				}
			}

			state.done = true;
		}
	}

	/**
	 * Background poller tied to its owner's state. While no status has arrived, it sends a request
	 * again up to five times, two seconds apart. It then reports a network problem unless
	 * handleResponse marked it finished.
	 */
	private final class StatusFetcher implements Runnable {
		public boolean finished;
		SignupManager owner;

		@Override
		public final void run() {
			boolean more = true;
			int counter = 0;

			// counter grows only when a request is actually sent, so there are at most five extra
			// sends. A status that is already present ends the loop instead.
			while (more && counter < 5) {
				try {
					Thread.sleep(2000L);

					if (this.owner.state.verificationStatus == -1) {
						counter++;

						if (this.owner.state.step == 1) {
							Log.v("SignupManager", "FetchMissingPhoneVerificationStatus type 1");
							// The step 1 poll carries only the user number attribute, with no
							// nonce, hash or target.
							int pos = 0;
							byte[] bytes = new byte[1000];
							bytes[pos++] = (byte) 0;
							bytes[pos++] = (byte) 45;
							pos += 2;

							bytes[pos++] = (byte) 0;
							bytes[pos++] = (byte) 1;

							byte[] userBytes = DialerService.getUserNumber().getBytes();
							bytes[pos++] = (byte) 0;
							bytes[pos++] = (byte) userBytes.length;
							for (int i = 0; i < userBytes.length; i++) {
								bytes[pos++] = userBytes[i];
							}

							bytes[2] = (byte) ((pos >> 8) & 0xff);
							bytes[3] = (byte) (pos & 0xff);

							DatagramPacket dp = new DatagramPacket(bytes, pos);
							dp.setSocketAddress(this.owner.sipProvider.serverAddress);
							this.owner.sipProvider.sendPacket(dp);
						} else if (this.owner.state.step == 2) {
							Log.v("SignupManager", "FetchMissingPhoneVerificationStatus type 2");

							byte[] bytes = new byte[1000];
							// Step 2 reuses the nonce that handleResponse saved, so it relies on
							// an earlier challenge having arrived.
							int size = buildVerifyRequestPacket(bytes, this.owner.state.nonce,
									this.owner.state.target, this.owner.state.code,
									this.owner.state.requestType);
							DatagramPacket dp = new DatagramPacket(bytes, size);
							dp.setSocketAddress(this.owner.sipProvider.serverAddress);
							this.owner.sipProvider.sendPacket(dp);
						}
					} else {
						more = false;
					}
				} catch (InterruptedException e) {
					// An interrupt, such as the one from handleResponse, ends polling at once.
					e.printStackTrace();

					more = false;
				}
			}

			// Reached after five unanswered attempts, after an interrupt, or once any status is
			// recorded. A status other than 0 or 1 also arrives here with finished still false, so
			// it too leads to the broadcast.
			if (finished == false) {
				Intent intent = new Intent("NETWORK_PROBLEM_ACTION");

				LocalBroadcastManager.getInstance(
						((DialerService) this.owner.context).getApplicationContext()).sendBroadcast(intent);
			}
		}
	}
}
