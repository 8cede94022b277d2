// Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager), which no
// registry serves here. No login ever succeeds here, so there is never a login to end.
package com.facebook.login;

/** The app's Facebook login. */
public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Ends the current login; there never is one. */
    public void logOut() {
    }
}
