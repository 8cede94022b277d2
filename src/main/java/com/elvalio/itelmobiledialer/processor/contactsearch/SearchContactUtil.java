/*
 * Holds, for one search, the packet count, one flag per packet, the highest sequence seen, the
 * number of packets received, and the entries gathered. All fields are public and are changed by
 * SignupManager.
 */
package com.elvalio.itelmobiledialer.processor.contactsearch;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * State of one directory search, whose results can span several reply packets. The first reply
 * sets totalPackets and receivedPackets (one flag per sequence number, from 1); SignupManager
 * collects the entries in contacts and asks again for packets still missing. It travels whole in
 * the "update_search_result" extra, so it is Serializable.
 */
public final class SearchContactUtil implements Serializable {

    /** True once a reply has given the packet count. */
    public boolean initialized;
    /**
     * Set by the first reply; receivedPackets then has this many slots.
     */
    public int totalPackets;
    /** receivedPackets[seq - 1] is true once packet seq has arrived; null until initialized. */
    public boolean[] receivedPackets;
    /** Guards the packet bookkeeping; an empty array so the state stays serializable. */
    public final Object lock = new Object[0];
    /** The highest sequence number seen. */
    public int lastSequence;
    /**
     * The number of packets received, apart from lastSequence, which holds only the highest number
     * seen.
     */
    public int receivedCount;
    /**
     * Filled by SignupManager with the entries from every packet of the search.
     */
    public final ArrayList<ContactEntry> contacts = new ArrayList<>();
}
