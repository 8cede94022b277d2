/*
 * Lists the presence states a contact can show, Unknown included.
 */
package com.elvalio.itelmobiledialer.model;

/**
 * A contact's presence. Unknown is for a number with no subscriber row.
 */
public enum PresenceStatus {
    Online,
    Away,
    Busy,
    Offline,
    Unknown
}
