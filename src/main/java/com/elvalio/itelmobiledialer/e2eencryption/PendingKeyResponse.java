/*
 * Tracks one key fetch and retries it in the background. KeyResponseHandler writes received values
 * into response. Meanwhile BuddyFetchTask or GroupFetchTask, each on its own thread, wakes every 5
 * seconds up to three times and resends whichever request is still unanswered. A task stops early
 * when the values arrive or when it is interrupted, and on exit it removes its entries from
 * E2EState.pendingRequests and KeyResponseHandler.
 */
package com.elvalio.itelmobiledialer.e2eencryption;

import java.net.DatagramPacket;

public final class PendingKeyResponse {

	/**
	 * The callers in E2EMessenger set exactly one of these two fields and leave the other null.
	 */
	public String subscriberNumber = null;
	public String groupId = null;

	ResponseData response;

	public PendingKeyResponse(String subscriberNumber, String groupId) {
		this.response = new ResponseData();
		this.subscriberNumber = subscriberNumber;
		this.groupId = groupId;
	}

	public final class BuddyFetchTask implements Runnable
	{
		public final void run() {
			boolean keepTrying = true;

			// Example timeline: at 5 s there is no nonce, so the nonce request is resent. At 10 s
			// there is a nonce but no keys, so a key request is sent. At 15 s the keys are still
			// missing, so another is sent, and then the loop ends.
			for (int i = 0; i < 3; ++i) {
				if (keepTrying == false)
					break;

				try {
					Thread.sleep(5000);

					if (response.nonce == null)
					{
						/* Try to send nonce request. */
						DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: response.nonce == null : " + subscriberNumber);

						byte[] buffer = new byte[1000];
						int length = E2EMessenger.writeBuddyNonceRequest(buffer, subscriberNumber);
						DatagramPacket packet = new DatagramPacket(buffer, length);
						packet.setSocketAddress(E2EMessenger.sipProvider.serverAddress);
						E2EMessenger.sipProvider.sendPacket(packet);
					}
					else if (response.buddyOrGroupPublicKey == null && response.buddyOrGroupSeed == null)
					{
						/* Try to send another public key request. */
						DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: response.buddyPublicKey == null && response.buddySeed == null : " + subscriberNumber);
						// Retries only while both key and seed are null; if either one is set, the
						// task stops.
						byte[] buffer = new byte[1000];
						int length = E2EMessenger.writeBuddyKeyRequest(buffer, response.nonce, subscriberNumber);
						DatagramPacket packet = new DatagramPacket(buffer, length);
						packet.setSocketAddress(E2EMessenger.sipProvider.serverAddress);
						E2EMessenger.sipProvider.sendPacket(packet);
					}
					else
					{
						DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: else");
						keepTrying = false;
						break;
					}
				} catch (Exception e) {
					// An interrupt from KeyResponseHandler during sleep lands here, and so does a
					// failed send; both stop the retries.
					DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForSubscriber: InterruptedException");
					e.printStackTrace();
					keepTrying = false;
					break;
				}
			}

			// Runs on every exit. If the handler already removed the entries, these calls find
			// nothing. A reply that comes after this still updates the database but no longer
			// fills response.
			if (E2EState.pendingRequests.containsKey(subscriberNumber)) {
				E2EState.pendingRequests.remove(subscriberNumber);
			}

			KeyResponseHandler.removePendingResponse(subscriberNumber);
		}
	}

	public final class GroupFetchTask implements Runnable
	{
		public final void run() {
			boolean keepTrying = true;

			for (int i = 0; i < 3; ++i) {
				if (keepTrying == false)
					break;

				try {
					Thread.sleep(5000);

					if (response.nonce == null)
					{
						/* Try to send nonce request. */
						DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: response.nonce == null : " + groupId);

						byte[] buffer = new byte[1000];
						int length = E2EMessenger.writeGroupNonceRequest(buffer, groupId);
						DatagramPacket packet = new DatagramPacket(buffer, length);
						packet.setSocketAddress(E2EMessenger.sipProvider.serverAddress);
						E2EMessenger.sipProvider.sendPacket(packet);
					}
					else if (response.buddyOrGroupPublicKey == null && response.buddyOrGroupSeed == null && response.groupPrivateKey == null)
					{
						/* Try to send another public key request. */
						DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: response.groupPublicKey == null && response.groupSeed == null && response.groupPrivateKey == null: " + groupId);
						// Resent only while all three key values are null.
						byte[] buffer = new byte[1000];
						int length = E2EMessenger.writeGroupKeyRequest(buffer, response.nonce, groupId);
						DatagramPacket packet = new DatagramPacket(buffer, length);
						packet.setSocketAddress(E2EMessenger.sipProvider.serverAddress);
						E2EMessenger.sipProvider.sendPacket(packet);
					}
					else
					{
						DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: else");
						keepTrying = false;
						break;
					}
				} catch (InterruptedException e) {
					// Reached when KeyResponseHandler interrupts the thread after storing group
					// keys.
					DebugLogger.log("E2EPublicKeyResponse", "FetchMissingDataRunnableForGroup: InterruptedException");
					e.printStackTrace();
					keepTrying = false;
					break;
				}
			}

			if (E2EState.pendingRequests.containsKey(groupId)) {
				E2EState.pendingRequests.remove(groupId);
			}

			KeyResponseHandler.removePendingResponse(groupId);
		}
	}

	/**
	 * KeyResponseHandler fills these from replies and the fetch tasks read them. For a subscriber,
	 * groupPrivateKey stays null.
	 */
	final class ResponseData {
		public String nonce = null;
		public String buddyOrGroupPublicKey = null;
		public String buddyOrGroupSeed = null;
		public String groupPrivateKey = null;
	};
}
