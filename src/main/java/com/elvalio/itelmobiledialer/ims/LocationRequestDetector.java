package com.elvalio.itelmobiledialer.ims;

/**
 * Tells which chat texts are special messages.
 */
public final class LocationRequestDetector {

    /**
     * Whether the text asks for the reader's location, as LocationRequestUtil.sendLocationRequest
     * writes it: "askLocation:{{{<request time in ms>}}}".
     */
    public static boolean isLocationRequest(String message) {
        return message.startsWith("askLocation:{{{") && message.endsWith("}}}");
    }
}
