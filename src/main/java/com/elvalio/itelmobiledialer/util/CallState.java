/*
 * Lists the stages a SIP call passes through, from READY through the provisional responses to
 * _200_OK, plus INCOMING.
 */
package com.elvalio.itelmobiledialer.util;

/**
 * Where the current SIP call stands. The numbered states are named after the SIP response that
 * brings the call there.
 */
public enum CallState {
    READY,
    INITIATING,
    INVITE,
    TRYING,
    _180_RING,
    _183_PROGRESS,
    _200_OK,
    INCOMING
}
