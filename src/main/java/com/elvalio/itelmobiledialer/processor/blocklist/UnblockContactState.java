/*
 * Holds what one unblock request needs between sends: its number and the status that ends the
 * retries.
 */
package com.elvalio.itelmobiledialer.processor.blocklist;

/**
 * The number of the unblock request in progress and the server's status for it, -1 while no
 * status has arrived (UnblockRetryTask resends until then).
 */
public final class UnblockContactState {
    String number;
    int status = -1;
}
