// Stand-in for the Facebook SDK's LoginResult (com.facebook.login.LoginResult), which no registry
// serves here. No login ever succeeds here, so none is ever made.
package com.facebook.login;

import com.facebook.AccessToken;

/** What a successful login gives. */
public final class LoginResult {

    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
