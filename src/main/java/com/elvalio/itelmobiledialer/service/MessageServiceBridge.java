/*
 * One process-wide instance made when the class loads; sipProvider is volatile so a value set on
 * the service's thread is seen by whichever thread passes requests on, and it is null until set.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DebugLogger;

/**
 * The running SIPProvider for the message requests DialerService passes on, with their trace
 * logger. DialerService sets sipProvider when it makes the provider.
 */
public final class MessageServiceBridge {

    private static final MessageServiceBridge instance = new MessageServiceBridge();

    public volatile SIPProvider sipProvider;
    public final DebugLogger logger = new DebugLogger("MessageServiceBridge");

    public static MessageServiceBridge getInstance() {
        return instance;
    }
}
