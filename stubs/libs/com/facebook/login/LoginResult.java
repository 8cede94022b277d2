// Stand-in for the Facebook SDK's LoginResult (com.facebook.login.LoginResult), which no registry
// serves here. Made by login.widget.LoginButton when it signs the local account in.
package com.facebook.login;

import com.facebook.AccessToken;

/** What a successful login gives. */
public final class LoginResult {

    private final AccessToken accessToken;

    /**
     * Takes only the token; the Facebook SDK's LoginResult also holds the recently granted and
     * denied permissions.
     */
    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
