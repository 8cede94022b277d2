// Stand-in for the Facebook SDK's FacebookException (com.facebook.FacebookException), which no
// registry serves here.
package com.facebook;

/** A Facebook request failed. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
