// Stand-in for the Facebook SDK's LoginManager (com.facebook.login.LoginManager), which no
// registry serves here. Each login signs the local account in afresh (login.widget.LoginButton)
// and nothing of it is kept, so there is no login to end.
package com.facebook.login;

/** The app's Facebook login. */
public final class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Ends the current login; none is kept. */
    public void logOut() {
    }
}
