// Stand-in for the Facebook SDK's AccessToken (com.facebook.AccessToken), which no registry
// serves here. No login ever succeeds here, so no token is ever made.
package com.facebook;

/** The token of a Facebook login. */
public final class AccessToken {

    private AccessToken() {
    }
}
