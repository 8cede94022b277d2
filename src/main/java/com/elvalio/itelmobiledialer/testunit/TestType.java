/*
 * Names the counters TestReport keeps, one per loader or broadcast path.
 */
package com.elvalio.itelmobiledialer.testunit;

/**
 * The code paths whose hits TestReport counts: the contact list's loaders and the broadcasts that
 * restart them.
 */
public enum TestType {
    SUBSCRIBER_LOADER,
    BROADCAST_CHANGE_LOADER_salam,
    BROADCAST_CHANGE_LOADER,
    APP_CONTACTS_LOADER,
    ALL_CONTACTS_LOADER,
    FAVORITES_CONTACT_LOADER
}
