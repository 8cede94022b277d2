package com.elvalio.itelmobiledialer.util;

/**
 * Labels of the clips put on the clipboard.
 */
public final class ClipLabels {

    /** Label of copied chat messages. */
    public static final String messages = "Messages";
}
