/*
 * Holds what one block request needs between sends: the number and the status that ends the
 * retries.
 */
package com.elvalio.itelmobiledialer.processor.blocklist;

/**
 * The number of the block request in progress and the server's status for it, -1 while no
 * status has arrived (BlockRetryTask resends until then).
 */
public final class BlockContactState {
    int status = -1;
    String number;
}
