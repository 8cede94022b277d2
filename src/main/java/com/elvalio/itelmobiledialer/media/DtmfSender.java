package com.elvalio.itelmobiledialer.media;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The call's outgoing audio: mutes the microphone and sends key presses (DTMF) to the other
 * party as telephone events.
 */
public class DtmfSender {

    /** True while the microphone is muted: the call sends silence. */
    public volatile boolean muted = false;

    /** Key presses waiting to go out with the call's audio, as RFC 4733 event codes. */
    final ConcurrentLinkedQueue<Integer> pendingEvents = new ConcurrentLinkedQueue<>();

    /** Sends a key press: 0-9 for the digits, 10 for '*' and 11 for '#'. */
    public void sendDtmf(int event) {
        pendingEvents.add(event);
    }
}
